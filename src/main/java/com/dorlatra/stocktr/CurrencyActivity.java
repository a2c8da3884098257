/*
 * Shows a live list of currency and metal pairs with bid, ask and spread, opens a chart for a
 * tapped pair and, when launched for trading with account info present, sends buy or sell orders.
 * onStart reads the launch extras to decide tradability, installs the list adapter, starts the
 * quote stream and adds the ads once. The stream posts to CurrencyUpdateHandler, which refreshes
 * either the whole list or one visible row. Orders go out through ServerRequest and the reply
 * comes back to handler, which shows the outcome as a message.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.DataStreamer;
import data.Stock;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import util.ServerRequest;
import util.Utils;
import util.json.JSONObject;

public class CurrencyActivity extends BaseActivity {
    /**
     * Row order and count come from this array; each entry is a six-letter pair followed by =X,
     * and trade rebuilds that same form from the ticker shown in a row.
     */
    static String[] currencies = new String[]{"AUDCAD=X","AUDCHF=X","AUDJPY=X","AUDNZD=X","AUDUSD=X","CADCHF=X","CADJPY=X","CHFJPY=X","EURAUD=X","EURCAD=X","EURCHF=X","EURGBP=X","EURJPY=X","EURNOK=X","EURNZD=X","EURSEK=X","EURUSD=X","GBPAUD=X","GBPCAD=X","GBPCHF=X","GBPJPY=X","GBPNZD=X","GBPUSD=X","NZDCAD=X","NZDCHF=X","NZDJPY=X","NZDUSD=X","USDCAD=X","USDCHF=X","USDCZK=X","USDDKK=X","USDJPY=X","USDMXN=X","USDNOK=X","USDSEK=X","XAGUSD=X","XAUUSD=X"};

    ArrayAdapter adapter;
    /**
     * Set only in onStart, when the launch carried a trade extra and DataModel.actInfo is present;
     * while it is false getView hides each row's trade section.
     */
    boolean tradable = false;
    Handler updater;

    /**
     * Receives the order reply posted by the ServerRequest that trade starts; msg.obj is the raw
     * response text, or null on a network failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the soft keyboard, which trade may have forced open, before the result is
            // shown.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            String res = (String)msg.obj;
            if (res == null) {
                Utils.showMsg("Network Error", Style.ALERT);
            }
            else {
                try {
                    JSONObject jo = new JSONObject(res);
                    // Status 0 means the order was executed; any other status shows the reply's
                    // error field, or Unknown error when that field is absent. Text that does not
                    // parse, or lacks a status, lands in the catch.
                    int status = jo.getInt("status");
                    if (status == 0) {
                        Utils.showMsg("Your order is executed successfully", Style.CONFIRM);
                    }
                    else {
                        String error = "Unknown error";
                        if (jo.has("error"))
                            error = jo.getString("error");
                        Utils.showMsg(error, Style.ALERT);
                    }

                }
                catch (Exception e) {
                    Utils.showMsg("Unknown Error", Style.ALERT);
                }
            }

        }
    };




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);
        // The stream handler has to exist before onStart calls startStream.
        updater = new CurrencyUpdateHandler(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        // A trade extra alone is not enough: without DataModel.actInfo the info line is hidden and
        // the rows stay read-only.
        if (extras != null && extras.getString("trade") != null) {
            TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
            JSONObject info = DataModel.actInfo;
            if (info != null) {
                setTitle(info.getString("name"));
                tradable = true;
                txtInfo.setText("1 lot = $100,000 value");
            }
            else {
                txtInfo.setVisibility(View.GONE);
            }
        }
        setListAction();
        startStream();
        // false adds a native content ad as a list header. true adds the web footer and returns
        // before any AdLoader is built. A later onStart keeps the ads the first one added.
        if (((ListView) findViewById(R.id.currency)).getFooterViewsCount() == 0) {
            loadAds(false);
            loadAds(true);
        }

    }

    private void loadAds(boolean bottom){
        final ListView listView = (ListView) findViewById(R.id.currency);

        if(bottom)  {
            final LayoutInflater mInflater2 = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final WebView footerWebView = (WebView) mInflater2.inflate( R.layout.adview, null, false);
            listView.addFooterView(footerWebView);
            footerWebView.loadUrl("https://www.quotes-portal.example/ads.html");
            footerWebView.getSettings().setDomStorageEnabled(true);
            footerWebView.getSettings().setJavaScriptEnabled(true);
            footerWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String str = request.getUrl().toString();
                    // The link is handed to an external viewer only when /aclk? starts after the
                    // first character and before index 50, i.e. near the front of the URL. An
                    // index of 30 opens externally, while -1 (absent), 0 or 60 return false and
                    // the WebView loads the link itself.
                    int n = str.indexOf("/aclk?");
                    // ad click links are opened in an external browser
                    if (str == null || n <= 0  || n >= 50)
                        return false;
                    Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    view.getContext().startActivity(i);
                    return true;
                }
            });

            return;
        }
        String unitId = bottom?"ca-app-pub-0000000000000000/1111111111":"ca-app-pub-0000000000000000/2222222222";
        // The loader gets one listener: app-install when bottom is true, content otherwise. Each
        // listener inflates its ad layout, fills it through AdsUtil and attaches it to the list,
        // as a footer when bottom is true and as a header otherwise.
        AdLoader.Builder builder = new AdLoader.Builder(this, unitId);
        AdLoader adLoader = (bottom ? builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        final LayoutInflater mInflater2 = (LayoutInflater)CurrencyActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        NativeAppInstallAdView adView = (NativeAppInstallAdView) mInflater2.inflate( R.layout.item_app_install_ad, null, false);
                        AdsUtil.populateInstallAd(adView, appInstallAd);
                        if (bottom) {
                            listView.addFooterView(adView);
                            return;
                        }
                        listView.addHeaderView(adView);
                    }
                }) : builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        final LayoutInflater mInflater2 = (LayoutInflater)CurrencyActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        NativeContentAdView adView = (NativeContentAdView) mInflater2.inflate( R.layout.item_content_add, null, false);
                        AdsUtil.populateContentAd(adView, contentAd);
                        if (bottom) {
                            listView.addFooterView(adView);
                            return;
                        }
                        listView.addHeaderView(adView);
                    }

                }))
                .build();

                // The request is asynchronous; the ad view is added later, from the listener,
                // after this method has returned.
                adLoader.loadAd(new AdRequest.Builder().build());

    }


    private void setListAction() {
        // The backing array has one null slot and getItem returns an empty string, so the
        // adapter's own data goes unused: getCount and getView read the currencies array and the
        // live Stock objects directly.
        adapter = new ArrayAdapter<String>(this ,R.layout.basic_list_item, R.id.txtWatchListItem, new String[1]) {
            @Override
            public int getCount() {
                return currencies.length;
            }

            @Override
            public String getItem(int position) {
                return "";
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = null;
                // Rows are recycled: a convertView is reused as it is, so the ticker, prices and
                // spread are all rewritten below.
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.list_currency_item, parent, false);
                }
                else {
                    view = convertView;
                }
                View tradeSection = view.findViewById(R.id.tradeSection);
                if (!tradable) {
                    tradeSection.setVisibility(View.GONE);
                }
                TextView txtTick = (TextView)view.findViewById(R.id.tick);
                String symbol = currencies[position];
                Stock qd = Stock.getStock(symbol);
                // EURUSD=X becomes EUR.USD: the first six characters are taken and a dot is
                // inserted after the third.
                String tick = symbol.substring(0, 6);
                tick = tick.substring(0, 3) + "." + tick.substring(3);
                txtTick.setText(tick);
                TextView txtBid = (TextView) view.findViewById(R.id.bidPrice);
                String color = "";
                // The part of the price from bidDiffInd onward is coloured green on a rise and red
                // on a fall, and gets an empty colour when unchanged. E.g. bidPrice 1.10525 with
                // bidDiffInd 5 shows 1.105 plain and 25 coloured.
                if (qd.bidDiff > 0)
                    color = "#037b12";
                else if (qd.bidDiff < 0)
                    color = "#a21603";
                String html = String.format("%s<font color='%s'>%s</font>", qd.bidPrice.substring(0, qd.bidDiffInd), color, qd.bidPrice.substring(qd.bidDiffInd));
                txtBid.setText(Html.fromHtml(html));
                TextView spread = (TextView) view.findViewById(R.id.spread);
                // Both prices must be non-empty to compute a spread; otherwise the field is
                // cleared.
                if (qd.askPrice.length()>0 && qd.bidPrice.length()>0) {
                    double diff = Double.parseDouble(qd.askPrice) - Double.parseDouble(qd.bidPrice);
                    // Ask minus bid is scaled by 100 for JPY and XAG tickers, by 10 for XAU and by
                    // 10000 for the rest. E.g. 1.10525 - 1.10510 = 0.00015, times 10000 gives 1.5;
                    // USD.JPY 110.27 - 110.25 = 0.02, times 100 gives 2.0.
                    double multiplier = tick.indexOf("JPY") >= 0 || tick.indexOf("XAG") >= 0?100:(tick.indexOf("XAU") >= 0? 10:10000);
                    spread.setText(String.format("%.1f", diff*multiplier));
                }
                else {
                    spread.setText("");
                }


                TextView txtAsk = (TextView) view.findViewById(R.id.askPrice);
                color = "";
                if (qd.askDiff > 0)
                    color = "#037b12";
                else if (qd.askDiff < 0)
                    color = "#a21603";
                html = String.format("%s<font color='%s'>%s</font>", qd.askPrice.substring(0, qd.askDiffInd), color, qd.askPrice.substring(qd.askDiffInd));
                txtAsk.setText(Html.fromHtml(html));
                return view;
            }
        };

        ListView lv = (ListView) findViewById(R.id.currency);
        lv.setAdapter(adapter);


        {
            final CurrencyActivity activity = this;

            // A tap opens AdvancedChartActivity2 for the pair at that position, passing the
            // service URL from DataModel.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent chartIntent = new Intent(activity, AdvancedChartActivity2.class);
                        chartIntent.putExtra("ticker", currencies[i]);
                        chartIntent.putExtra("serviceUrl", DataModel.getServiceUrl());

                        startActivity(chartIntent);

                }
            });
        }

    }

    public void trade(View v, String side) {
        // The buy or sell button sits two levels below the row, so two getParent calls reach the
        // row that holds the ticker and quantity fields.
        View p = (View)v.getParent();
        View parent = (View)p.getParent();
        TextView txtTickers = (TextView)parent.findViewById(R.id.tick);
        EditText txtQty = (EditText)parent.findViewById(R.id.curQuantity);
        String tick = txtTickers.getText().toString();
        // Turns the displayed EUR.USD back into the EURUSD=X symbol the rows were built from.
        tick = tick.replaceAll("\\.", "");
        tick = tick + "=X";
        // An empty quantity focuses the field and forces the keyboard open instead of sending
        // anything.
        if (txtQty.getText() == null || txtQty.getText().length() == 0) {
            txtQty.requestFocus();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            return;
        }
        JSONObject actInfo = DataModel.actInfo;
        // Without account info the order is dropped with no message.
        if (actInfo == null)
            return;
        ServerRequest req = new ServerRequest();
        // The order travels as JSON text appended to the query after data=, carrying the symbol,
        // quantity, side code and the account's aid.
        String url = DataModel.getServiceUrl() + "/service?cmd=openOrder&data=";
        JSONObject jo = new JSONObject();
        jo.put("symbol", tick);
        jo.put("quantity", txtQty.getText());
        jo.put("type", side);
        jo.put("product", "android");
        jo.put("aid", actInfo.getString("aid"));
        url += jo.toString();
        req.setUrl(url);
        req.setHandler(handler);
        req.start();
    }

    public void doBuy(View v) {
       // Side code 1 is sent for a buy and 2 for a sell.
       trade(v, "1");
    }
    public void doSell(View v) {
        trade(v, "2");
    }


    /**
     * Streaming runs from onStart, and again from onResume, until onPause stops it.
     */
    public void startStream() {
        DataModel dm = DataModel.getDataModel();
        DataStreamer.start(updater, dm.currencies);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the stream while the activity is not in front; onResume starts it again.
        DataStreamer.stopStream();
    }

    @Override
    public void onResume() {
        super.onResume();
        startStream();
    }

    class CurrencyUpdateHandler extends Handler {
        Context ctx;
        public CurrencyUpdateHandler(Context ctx) {
            this.ctx = ctx;

        }
        @Override
        public void handleMessage(Message msg) {
            try {
                String cmd = null;
                // A String message is a command: update redraws every row, and any other string is
                // ignored.
                if ((msg.obj instanceof String)) {
                    cmd = (String) msg.obj;
                    if (cmd.equals("update")) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Stock data = (Stock) msg.obj;
                if (data == null)
                    return;
                // A single-quote update redraws only its own row, and only while that row is
                // visible. The index in the stock list, after the list's headers, is the list
                // position. getView gets the existing child view, so it rewrites that row in place.
                int index = ((ArrayList)DataModel.getDataModel().currencies.getStockList()).indexOf(data.symbol);
                // Quotes whose symbol is not in the currency stock list are ignored.
                if (index < 0)
                    return;
                ListView lv = (ListView) findViewById(R.id.currency);
                index += lv.getHeaderViewsCount();
                int first = lv.getFirstVisiblePosition();
                int last = lv.getLastVisiblePosition();
                if (index >= first && index <= last) {
                    View view = lv.getChildAt(index - first);
                    lv.getAdapter().getView(index, view, lv);
                }
        } catch (Exception e) {
                // Any failure while redrawing a row is reported here instead of being thrown, so
                // later messages are still handled.
                ExceptionReport.report(e);
            }

        }
    }
}
