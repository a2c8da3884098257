/*
 * Lists news articles from the current symbol's cached snapshot. The "news" array is read afresh
 * on every count and row request, not from the array passed to the constructor. Each row shows the
 * article's title and publication time.
 */
package com.dorlatra.stocktr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import data.Stock;

import util.json.JSONObject;

class NewsAdapter extends ArrayAdapter<String> {
    private final StockDetailFragment fragment;

    NewsAdapter(StockDetailFragment fragment, Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // With no snapshot or no "news" key the count is zero, so the list shows no rows.
        JSONObject jsonData = Stock.getStock(fragment.symbol).snapshot;
        if (jsonData == null || !jsonData.has("news")) {
            return 0;
        }
        return jsonData.getJSONArray("news").length();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused; only a null one is inflated from the item layout.
        if (view == null) {
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news_list_item, viewGroup, false);
        }
        TextView titleView = (TextView) view.findViewById(R.id.txtTitle);
        TextView timeView = (TextView) view.findViewById(R.id.txtTime);
        JSONObject snapshot = Stock.getStock(fragment.symbol).snapshot;
        if (snapshot != null && snapshot.has("news")) {
            JSONObject article = (JSONObject) snapshot.getJSONArray("news").get(position);
            titleView.setText(article.getString("title"));
            timeView.setText(article.getString("pubDate"));
        }
        return view;
    }

    @Override
    public String getItem(int position) {
        // Items are not taken from the adapter's array. Code that needs an article indexes the
        // snapshot's news array by position instead.
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
