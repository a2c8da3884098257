/*
 * Lets the user search ticker symbols as they type and returns the picked one to the caller. Each
 * text change runs doSearch, which records the text in lastSearch and starts a TickerSearcher
 * thread that queries the search service. That thread posts the "res" array to the updater Handler
 * only if its text still equals lastSearch. The Handler swaps the array into items and refreshes
 * the list. A tap either hands the symbol back when srcView is "alerts", or adds the stock to the
 * current list and saves it, then finishes.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.UrlReader;

import java.io.InputStream;

import util.json.JSONArray;
import util.json.JSONObject;

public class TickSearchActivity extends Activity {

    /**
     * Current results, each an object with "symbol" and "name". The Handler replaces the whole
     * array rather than editing it, and it starts empty so the list begins blank.
     */
    JSONArray items = new JSONArray();
    Handler updater;
    String srcView;
    String listName;
    boolean allowDup = false;
    /**
     * Marked volatile because search threads read it while the main thread writes it on each
     * keystroke.
     */
    volatile String lastSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tick_search);
        listName = DataModel.getDataModel().getCurList().name;
        srcView = getIntent().getStringExtra("srcView");
        // Extras here are strings, so only the exact text "true" turns on allowDup.
        if ("true".equals(getIntent().getStringExtra("allowDup"))) {
            allowDup = true;
        }

        EditText txt = (EditText) findViewById(R.id.searchBox);
        setListAction();
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doSearch(s.toString());
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_tick_search, menu);
        return true;
    }

    public void setListAction() {
        final ListView tableView = (ListView) findViewById(R.id.resultView);
        // The backing array is empty; getCount and getView read the shared items array instead. So
        // after items is replaced, calling notifyDataSetChanged is enough to redraw.
        ArrayAdapter<String> stockList = new ArrayAdapter<String>(this,
                R.layout.basic_list_item, R.id.txtWatchListItem, new String[]{}) {
            @Override
            public String getItem(int i) {
                return "";
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getCount() {
                return items.length();
            }

            @Override
            public View getView(final int teamPosition, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates only when none exists.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) this
                            .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_stock_search_res, parent, false);
                }
                JSONObject o = items.getJSONObject(teamPosition);
                TextView market = (TextView) convertView.findViewById(R.id.tick);
                TextView company = (TextView) convertView.findViewById(R.id.companyName);
                market.setText(o.getString("symbol"));
                company.setText(o.getString("name"));
                return convertView;
            }
        };
        if (tableView != null) {
            tableView.setAdapter(stockList);
            final Activity activity = this;
            tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject o = items.getJSONObject(position);
                    String tick = o.getString("symbol");
                    String name = o.getString("name");
                    // In the alerts flow, which TradeActivity uses, the symbol goes back to the
                    // caller in a "tick" extra and nothing is stored. From anywhere else, the
                    // stock is added to the current list and the model is saved before a plain OK
                    // result.
                    if ("alerts".equals(srcView)) {
                        Intent intent = new Intent(activity, AlertsAddActivity.class);
                        intent.putExtra("tick", tick);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        DataModel.getDataModel().getCurListById().addStock(tick, name);
                        DataModel.save();
                        Intent intent = new Intent(activity, StockListActivity.class);
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            });
        }
    }


    public void doSearch(String val) {
        if (updater == null) {
            // Created on the first keystroke, on the main thread, so handleMessage runs there,
            // where items and the list view are updated.
            updater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    items = (JSONArray) msg.obj;
                    reloadTable();
                }
            };
        }
        lastSearch = val;
        // A new thread starts per keystroke, so several can be running at once; lastSearch decides
        // whose reply is shown.
        TickerSearcher t = new TickerSearcher(updater, val);
        t.start();
    }

    public void reloadTable() {
        ListView list = (ListView) findViewById(R.id.resultView);
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        adapter.notifyDataSetChanged();
    }

    class TickerSearcher extends  Thread{
        InputStream is;
        String txt;
        public TickerSearcher(Handler hd, String txt) {
            this.txt = txt;
        }
        @Override
        public void run() {
            // Empty text posts an empty array without any request, which clears the list.
            if (txt.length() == 0) {
                updater.sendMessage(updater.obtainMessage(0, new JSONArray()));
                return;
            }
            // Uri.encode escapes the typed text so spaces or & cannot break the query.
            String rt = "https://www.quotes-app.example/usage?cmd=searchTick&term="+Uri.encode(txt);
            String json = UrlReader.rest(rt);
            // A missing or empty reply, or one without "res", posts nothing, so the previous
            // results stay on screen.
            if (json == null || json.length() == 0) {
                return;
            }

            JSONObject jo = new JSONObject(json);
            if (!jo.has("res")) {
                return;
            }

            JSONArray res = jo.getJSONArray("res");
            Message msg = new Message();
            msg.obj = res;
            // only the results of the latest text are shown
            if (txt.equals(lastSearch)) updater.sendMessage(msg);
        }
    }
}
