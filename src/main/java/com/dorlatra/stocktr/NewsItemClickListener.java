/*
 * Opens the tapped news article in RssViewActivity, passing the article's link from the symbol's
 * snapshot as the "url" extra.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import data.Stock;

import util.json.JSONObject;

class NewsItemClickListener implements AdapterView.OnItemClickListener {
    final StockDetailFragment fragment;
    final Activity activity;

    NewsItemClickListener(StockDetailFragment fragment, Activity activity) {
        super();
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        JSONObject jsonData = Stock.getStock(fragment.symbol).snapshot;
        if (jsonData == null || !jsonData.has("news")) {
            return;
        }

        // The position indexes the same snapshot news array that NewsAdapter lists, so a row
        // matches its article only while the snapshot is unchanged.
        JSONObject article = (JSONObject) jsonData.getJSONArray("news").get(position);
        Intent intent = new Intent(activity, RssViewActivity.class);
        intent.putExtra("url", article.getString("link"));
        fragment.startActivity(intent);
    }
}
