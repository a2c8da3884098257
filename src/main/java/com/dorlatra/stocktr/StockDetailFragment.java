/*
 * Shows one ticker's detail screen: quote fields, day and 52-week range bars, position values, an
 * embedded chart page, an earnings table and chart, a peer list and ad pages. onCreateView
 * inflates the layout and runs onCreate, which reads the "ticker" extra, wires the switch, web
 * views and chart spinner, and then calls loadData. loadData reuses a fresh snapshot; otherwise
 * loadNews starts a NewsUpdater thread whose result reaches setListActions through the newsUpdater
 * handler. setListActions builds the earnings and peer views and subscribes the symbol and its
 * peers to DataStreamer, whose updates land in quoteUpdate. The chart range index is persisted in
 * DataModel under "chartIndex", and loadChart reads it back from there.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.WeakStrongView;

import data.DataModel;
import data.DataStreamer;
import data.Stock;
import data.UrlReader;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.chartsy.main.data.Dataset;
import org.solnera.StockChartView;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * The handlers are built without an explicit Looper, so they deliver on the thread that constructs
 * the fragment.
 */
public class StockDetailFragment extends Fragment {
    /**
     * Set in onCreate and used by playfeedback for a short vibration.
     */
    Vibrator myVib;
    /**
     * Ticker from the activity's "ticker" extra. It keys every Stock.getStock lookup and snapshot
     * read in this class.
     */
    String symbol;
    /**
     * Index into loadChart's ranges array. It stays -1 until a saved "chartIndex" is read, and
     * advChart sends -1 as 0.
     */
    int curChart = -1;
    int range = -1;
    /**
     * True while a DownloadImageTask is fetching; it is set back to false after the bitmap is
     * applied.
     */
    boolean loading = false;
    /**
     * Created by the first loadNews call and reused after that. NewsUpdater threads post their
     * parsed snapshot to it.
     */
    Handler newsUpdater;
    private LinearSeries fPriceSeries;
    BarSeries fVolumeSeries;
    Dataset dataset;
    /**
     * The inflated layout. findViewById returns null until this is set.
     */
    View rootView;

    /**
     * Points at the most recently started fragment; onStart sets it.
     */
    public static StockDetailFragment instance = null;

    public StockDetailFragment() {
    }

    /**
     * Handles DataStreamer updates for the symbol and its peers. A String "update" refreshes the
     * whole peer list, this symbol's own Stock rebuilds the detail fields, and a peer Stock only
     * animates its row when that row is on screen.
     */
    private Handler quoteUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Activity activity = getActivity();
                // Messages can arrive after detach; without an activity there are no views to
                // touch.
                if (activity == null)
                    return;
                ListView peerView = (ListView) findViewById(R.id.relatedList);
                if (peerView == null)
                    return;
                Object obj = msg.obj;
                if (obj instanceof String) {
                    // Any other string is ignored.
                    if (((String) obj).equals("update")) {
                        ((ArrayAdapter) peerView.getAdapter()).notifyDataSetChanged();

                    }
                    return;
                }
                // Any non-string payload is cast to Stock. Another type throws, and the catch
                // below reports it.
                Stock stock = (Stock) msg.obj;
                if (stock == null)
                    return;
                if (stock.symbol.equals(symbol)) {
                    populateDetail();
                    return;
                }
                // A peer's index in the snapshot's peers array is its row position, which matches
                // the order the peer adapter uses. Symbols that are not in the array are skipped.
                int pos = getPeers().getArray().indexOf(stock.symbol);
                if (pos < 0)
                    return;

                int firstVisiblePosition = peerView.getFirstVisiblePosition();
                int lastVisiblePosition = peerView.getLastVisiblePosition();
                // Only on-screen rows exist as children, so the child index is offset by the first
                // visible position. For example, pos 7 with first visible 5 is child 2.
                if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
                    View view = peerView.getChildAt(pos - firstVisiblePosition);
                    // Rebinds the existing child so it shows the new values before the fade runs.
                    View rowView = peerView.getAdapter().getView(pos, view, peerView);
                    View change = rowView.findViewById(R.id.change);
                    if (change == null)
                        return;
                    // priceChange marks a fresh price move. It is cleared after animating, so one
                    // change fades only once.
                    if (stock.priceChange == false)
                        return;
                    change.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade));
                    stock.priceChange = false;
                }
            } catch (Exception e) {
                // Any failure is reported instead of propagating out of the main-thread handler.
                ExceptionReport.report(e);
            }
        }
    };

    /**
     * Escaped earnings JSON. populateEarning sets it, and the earnings page's onPageFinished
     * pushes it again.
     */
    String earnData = null;
    /**
     * Refreshes price, change and ask/bid for this symbol from Stock messages. A message for
     * another symbol can still trigger the one-time full fill below.
     */
    Handler updater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only Stock payloads are handled; null and other objects are ignored.
            if (msg.obj == null || !(msg.obj instanceof Stock))
                return;

            TextView lastPrice = (TextView) findViewById(R.id.valOpen);
            if (lastPrice == null) {
                return;
            }
            // An empty open field means the detail has not been filled yet, so it is filled once
            // before the incremental update.
            if (lastPrice.getText().length() < 1)
                populateDetail();

            Stock stock = (Stock) msg.obj;

            // Price, change and ask/bid are updated only for this fragment's own symbol.
            if (stock.symbol.equals(symbol)) {
                TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
                if (txtPrice == null) {
                    return;
                }
                // priceDiff picks the color of the changed digits: the up color when positive, the
                // down color when negative, none at zero.
                String colorstr = "";
                if (stock.priceDiff > 0) {
                    colorstr = StockListFragment.GREEN;
                } else if (stock.priceDiff < 0) {
                    colorstr = StockListFragment.RED;
                }

                // If priceDiffInd is out of range, substring throws and the empty catch keeps this
                // plain price.
                String lastPriceTxt = stock.last;
                try {
                    // For last "12.34" with priceDiffInd 3, this gives "12." followed by "34" in
                    // the chosen color.
                    lastPriceTxt = String.format("%s<font color='%s'>%s</font>", stock.last.substring(0, stock.priceDiffInd),
                            colorstr, stock.last.substring(stock.priceDiffInd));
                } catch (Exception e) {
                }

                txtPrice.setText(Html.fromHtml(lastPriceTxt));
                TextView txtPriceChange = (TextView) findViewById(R.id.txtPriceChange);
                if (txtPriceChange == null) {
                    return;
                }
                // Shows the value and the percent, for example "1.20 (0.8%)" from change "1.20"
                // and changePct "0.8%".
                txtPriceChange.setText(String.format("%s (%s)", stock.change, stock.changePct));
                // A zero change takes the second color, the same as a loss.
                if (stock.getChangeValue() > 0) {
                    txtPriceChange.setTextColor(Color.rgb(71, 139, 4));
                } else {
                    txtPriceChange.setTextColor(Color.rgb(183, 21, 21));
                }

                // The ask/bid block shows only when the stock has those values; otherwise GONE
                // removes its space.
                if (stock.hasAskBid()) {
                    findViewById(R.id.askBidView).setVisibility(View.VISIBLE);
                    TextView askTextView = (TextView) findViewById(R.id.askView);
                    if (askTextView == null) {
                        return;
                    }
                    askTextView.setText(String.format("%s x %s", stock.askPrice, stock.askSize));
                    TextView bidTextView = (TextView) findViewById(R.id.bidView);
                    if (bidTextView == null) {
                        return;
                    }
                    bidTextView.setText(String.format("%s x %s", stock.bidPrice, stock.bidSize));
                } else {
                    findViewById(R.id.askBidView).setVisibility(View.GONE);
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must be set before onCreate runs, because findViewById reads it.
        rootView = inflater.inflate(R.layout.stock_overview_fragment, container, false);
        onCreate();
        return rootView;
    }

    /**
     * Searches the fragment's own layout first and then the host activity, so views outside the
     * fragment can be reached by id. Returns null before inflation, or when neither has the id.
     */
    public View findViewById(int i) {
        if(rootView == null)
            return null;
        View view = rootView.findViewById(i);
        if(view == null && getActivity()!= null) {
            return getActivity().findViewById(i);
        }
        return view;
    }

    TableLayout eartable = null;

    /**
     * Switches the earnings display between the table and the web chart; checked shows the chart.
     * Until populateEarning builds a table there is nothing to toggle, so the call does nothing.
     */
    void onSwitchChecked(boolean isChecked) {
        WebView webView = (WebView) findViewById(R.id.earnChartView);
        if (eartable == null)
            return;

        if (isChecked) {
            eartable.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        } else {
            eartable.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from onCreateView, after rootView exists, not by the framework. It needs an
     * attached activity whose intent carries a "ticker" extra.
     */
    public void onCreate() {
        myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        symbol = getActivity().getIntent().getExtras().getString("ticker");
        // DataModel must exist before the saved chart index is read below.
        if (DataModel.getDataModel() == null)
            DataModel.init(getActivity());
        String indexStr = DataModel.getDataModel().getAttr("chartIndex");

        // A saved index sets the starting chart. An absent or empty value leaves curChart at -1.
        if (indexStr != null && indexStr.length() > 0)
            curChart = Integer.valueOf(indexStr);
        // The earnings switch toggles between the table and the chart through onSwitchChecked.
        Switch swt = (Switch) findViewById(R.id.swtEarn);
        swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchChecked(isChecked);
            }
        });
        final WebView earnWebView = (WebView) findViewById(R.id.earnChartView);
        earnWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page may finish loading before or after populateEarning has data. Pushing
                // earnData here covers the case where the data arrived first.
                if (earnData != null)
                    earnWebView.loadUrl("javascript:(function(){window.barChart.setData('" + earnData.toString() + "')})();");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        earnWebView.getSettings().setJavaScriptEnabled(true);
        // The symbol is appended as the whole query string of the earnings chart page.
        earnWebView.loadUrl("https://www.quoteshost.example/erchart.html?" + symbol);

        WebView commentView = (WebView) findViewById(R.id.commentView);
        commentView.loadUrl("https://www.quoteshost.example/bull.html?p=andorid&tick=" + symbol);
        commentView.getSettings().setDomStorageEnabled(true);
        commentView.getSettings().setJavaScriptEnabled(true);

        // chart
        Spinner spinner = (Spinner) findViewById(R.id.chartId);
        // Spinner positions are the same indexes that setChart saves and loadChart maps through
        // its ranges array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.chartids, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Each selection persists the index and reloads the chart page.
                setChart(pos);
                return;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });


        initChart();

        // large ad
        WebView adView = (WebView) findViewById(R.id.largeAdview);
        // Members get no large ad. Other users load the ad page with DOM storage and JavaScript
        // enabled.
        if (DataModel.isMember()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadUrl("https://www.quoteshost.example/ads2.html");
            adView.getSettings().setDomStorageEnabled(true);
            adView.getSettings().setJavaScriptEnabled(true);
            adView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Navigations to the quote server's host without a user gesture stay in the
                    // web view. Any tapped link, or a link to another host, opens externally
                    // through ACTION_VIEW.
                    if (!request.hasGesture() && url.indexOf("quoteshost.example") >= 0)
                        return false;
                    else {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, request.getUrl()));
                        return true;
                    }
                }

            });
        }


        // loadData runs last, so the spinner, switch and web views are already wired when data and
        // chart loading begin.
        loadData();

    }

    /**
     * The max button opens the advanced chart for the current range index.
     */
    protected void initChart() {
        findViewById(R.id.btnMax).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advChart();

            }
        });
    }

    /**
     * Called from the chart page through the jsFeedback bridge.
     */
    private void playfeedback() {
        myVib.vibrate(5);
    }

    /**
     * Refetches or reuses the cached snapshot, then loads the chart page in either case.
     */
    void loadData() {

        Stock stock = Stock.getStock(symbol);
        // a snapshot younger than five minutes is reused
        if (stock.snapshot == null || System.currentTimeMillis() - stock.snapshot.getLong("time") >= 5 * 60 * 1000) {
            // The fetch starts after a 50 ms delay and is skipped if the fragment has been
            // detached by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null)
                        return;
                    Stock.getStock(symbol);

                    loadNews();
                }
            }, 50);
        } else {
            // A fresh snapshot is already cached, so the lists are built from it right away.
            setListActions();
        }
        loadChart();

        Handler handler = new Handler() {
        };

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);

    }

    /**
     * Detail fields and ad pages are refreshed on every start, not only the first.
     */
    @Override
    public void onStart() {
        super.onStart();
        instance = this;
        populateDetail();
        loadAds();
    }

    WebView topAdv;

    /**
     * The top banner view is configured once and only reloaded on later starts. Members see it
     * hidden.
     */
    private void loadAds() {
        if (DataModel.isMember()) {
            WebView adview = (WebView) findViewById(R.id.native_content_ads);
            adview.setVisibility(View.GONE);
        } else {
            WebView adview = (WebView) findViewById(R.id.native_content_ads);
            adview.setVisibility(View.VISIBLE);
            // topAdv marks that settings and the client have been applied, so later calls just
            // reload the page.
            if (topAdv == null) {
                topAdv = (WebView) findViewById(R.id.native_content_ads);
                topAdv.loadUrl("https://www.quoteshost.example/topbanner2.html");
                topAdv.getSettings().setDomStorageEnabled(true);
                topAdv.getSettings().setJavaScriptEnabled(true);
                topAdv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (!request.hasGesture() && url.indexOf("quoteshost.example") >= 0)
                            return false;
                        else {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, request.getUrl()));
                            return true;
                        }
                    }

                });

            } else {
                topAdv.loadUrl("https://www.quoteshost.example/topbanner2.html");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadOnSwipe(int dir) {
        // There are six slots, and index 3 is a placeholder: stepping onto it moves one more step
        // in the same direction. Out-of-range values wrap around. From 2 with dir +1 the result is
        // 4, from 0 with dir -1 it is 5, and from 5 with dir +1 it is 0. Only the array's length
        // is used.
        int[] tabs = new int[]{R.id.button1d, R.id.button5d, R.id.button1m, -1, R.id.button6m, R.id.button1y,};
        curChart += dir;
        if (curChart == 3) {
            curChart += dir;
        }
        if (curChart < 0) {
            curChart = tabs.length - 1;
        } else if (curChart >= tabs.length) {
            curChart = 0;
        }

        setChart(curChart);
    }

    /**
     * Persists the index before loadChart runs, because loadChart reads the index back from
     * DataModel rather than from curChart.
     */
    public void setChart(int n) {
        curChart = n;
        DataModel.getDataModel().setAttr("chartIndex", "" + curChart);
        DataModel.save();
        loadChart();
    }

    public void loadChart() {
        // curChart indexes this array, for example 0 is "1d" and 5 is "1y", so it must stay within
        // 0 to 8.
        String[] ranges = new String[]{"1d", "5d", "1m", "3m", "6m", "1y", "2y", "5y", "max"};

        String indexStr = DataModel.getDataModel().getAttr("chartIndex");
        // The saved index overrides the field; with none saved the chart starts at 0.
        if (indexStr != null)
            curChart = Integer.valueOf(indexStr);
        else
            curChart = 0;
        WebView chartView = (WebView) findViewById(R.id.chartView);
        chartView.getSettings().setDomStorageEnabled(true);
        chartView.getSettings().setJavaScriptEnabled(true);

        String range = ranges[curChart];

        String chartComponents = "";
        // For members, the im=y parameter is added to the chart page URL.
        if (DataModel.isMember()) {
            chartComponents += "&im=y";
        }

        String url = String.format("https://www.quoteshost.example/chartdetail.html?hm=y&tick=%s&r=%s", symbol, range);
        // This is the URL that is loaded, with tick, range and the member parameter in its query.
        url = String.format("https://www.quoteshost.example/chartdetailc.html?tick=%s&r=%s&hm=y%s", symbol, range, chartComponents);

        // Exposes feedback, advChart and doUpgrade to the page's scripts as window.jsFeedback.
        // WebView calls these methods on its own bridge thread, not the main thread.
        chartView.addJavascriptInterface(
                new Object() {
                    @JavascriptInterface
                    public void feedback() {
                        playfeedback();
                    }

                    @JavascriptInterface
                    public void advChart() {
                        StockDetailFragment.this.advChart();
                    }

                    @JavascriptInterface
                    public void doUpgrade() {
                        // When user info exists, its userId is appended as a query parameter;
                        // otherwise the bare membership page opens.
                        JSONObject data = DataModel.getUserinfoMain();
                        String uid = null;

                        String url = "https://www.quoteshost.example/member.html";
                        if (data != null) {
                            uid = data.getString("userId");
                            url += "?userId=" + uid;
                        }

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    }

                }, "jsFeedback"
        );
        chartView.setWebChromeClient(new WebChromeClient());
        chartView.loadUrl(url);

        // Reads the index again and moves the spinner to match, with animation.
        indexStr = DataModel.getDataModel().getAttr("chartIndex");
        if (indexStr != null)
            curChart = Integer.valueOf(indexStr);
        Spinner chartSpinner = (Spinner) findViewById(R.id.chartId);
        if (chartSpinner != null)
            chartSpinner.setSelection(curChart, true);
    }

    /**
     * Fills every quote field from the cached Stock and sets the activity title. Returns at once
     * when detached.
     */
    public void populateDetail() {
        if (getActivity() == null)
            return;
        Stock stock = Stock.getStock(symbol);

        // The title shows the symbol in bold, followed by the company name.
        String htmlText = String.format("<b>%s</b> - %s", symbol, stock.name);

        getActivity().setTitle(Html.fromHtml(htmlText));

        TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtPrice.setText(stock.last);
        TextView txtPriceChange = (TextView) findViewById(R.id.txtPriceChange);
        txtPriceChange.setText(String.format("%s (%s)", stock.change, stock.changePct));
        if (stock.getChangeValue() > 0) {
            txtPriceChange.setTextColor(Color.rgb(71, 139, 4));
        } else {
            txtPriceChange.setTextColor(Color.rgb(183, 21, 21));
        }

        WeakStrongView dayRange, yearRange;
        dayRange = (WeakStrongView) findViewById(R.id.dayRange);
        yearRange = (WeakStrongView) findViewById(R.id.yearRange);

        // A range bar is set only when low, high and last all parse as floats. Any value that
        // fails to parse leaves that bar unchanged.
        try {
            float low = new Float(stock.low);
            float high = new Float(stock.high);
            float value = new Float(stock.last);
            dayRange.high = high;
            dayRange.value = value;
            dayRange.low = low;
            dayRange.invalidate();
        } catch (Exception e) {
        }
        try {
            float low = new Float(stock.low52wk);
            float high = new Float(stock.high52wk);
            float value = new Float(stock.last);
            yearRange.high = high;
            yearRange.value = value;
            yearRange.low = low;
            yearRange.invalidate();
        } catch (Exception e) {
        }

        TextView txtOpen = (TextView) findViewById(R.id.valOpen);
        txtOpen.setText(stock.open);
        TextView val52High = (TextView) findViewById(R.id.val52High);
        val52High.setText(stock.high52wk);
        TextView valHigh = (TextView) findViewById(R.id.valHigh);
        valHigh.setText(stock.high);

        TextView valLow = (TextView) findViewById(R.id.valLow);
        valLow.setText(stock.low);
        TextView val52Low = (TextView) findViewById(R.id.val52Low);
        val52Low.setText(stock.low52wk);
        TextView txtClose = (TextView) findViewById(R.id.valClose);
        txtClose.setText(stock.close);
        TextView valVol = (TextView) findViewById(R.id.valVol);
        valVol.setText(stock.volume);
        TextView txtAvgVol = (TextView) findViewById(R.id.valAvgVol);
        txtAvgVol.setText(stock.avgVolume);
        TextView valPe = (TextView) findViewById(R.id.valPe);
        valPe.setText(stock.pe);
        TextView valDiv = (TextView) findViewById(R.id.valDivYeild);
        // Dividend and yield share one field, separated by a slash.
        valDiv.setText(stock.div + "/" + stock.yield);
        TextView valEps = (TextView) findViewById(R.id.valEps);
        valEps.setText(stock.eps);
        TextView valMktCap = (TextView) findViewById(R.id.valMktCap);
        valMktCap.setText(stock.mktCap);

        // Position rows need the current list to contain this symbol. With no list or no entry the
        // method returns here, and the ask/bid block below is not reached.
        if (DataModel.getDataModel().getCurList() == null)
            return;
        Stock position = DataModel.getDataModel().getCurList().getStock(symbol);
        if (position == null)
            return;
        // A zero quantity hides both position rows.
        if (position.quantity == 0) {
            findViewById(R.id.tableRowPosition).setVisibility(View.GONE);
            findViewById(R.id.tableRowPositionChange).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tableRowPosition).setVisibility(View.VISIBLE);
            findViewById(R.id.tableRowPositionChange).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.valPosition)).setText(position.getHolding());
            ((TextView) findViewById(R.id.valMktValue)).setText(position.getMktValueStr());
            ((TextView) findViewById(R.id.valPl)).setText(position.getUPLStr());
            ((TextView) findViewById(R.id.valDayPl)).setText(position.getDayPLStr());
        }
        // Same ask/bid rule as in updater: show the block only when the stock has the values.
        if (stock.hasAskBid()) {
            findViewById(R.id.askBidView).setVisibility(View.VISIBLE);
            TextView askTextView = (TextView) findViewById(R.id.askView);
            askTextView.setText(String.format("%s x %s", stock.askPrice, stock.askSize));
            TextView bidTextView = (TextView) findViewById(R.id.bidView);
            bidTextView.setText(String.format("%s x %s", stock.bidPrice, stock.bidSize));
        } else {
            findViewById(R.id.askBidView).setVisibility(View.GONE);
        }
    }

    StockChartView getStockChartView() {
        return null;
    }

    private void populateChart() {
    }

    public void setNewsAdapter() {
    }

    /**
     * Fetches the snapshot for the symbol off the main thread and stamps it with the fetch time.
     * It then posts it to newsUpdater, which stores it on the Stock and binds the lists on the main
     * thread, where the peer list reads it. A reply without "data" leaves the old snapshot in place.
     */
    class NewsUpdater extends Thread {

        InputStream inputStream;

        public NewsUpdater() {
        }

        public void run() {
            try {
                String url = String.format("https://www.quoteshost.example/snapshot?cmd=info&tick=%s", symbol);

                String json = UrlReader.read(url, "");
                JSONObject jsonData = new JSONObject(json);
                if (!jsonData.has("data"))
                    return;
                jsonData = jsonData.getJSONObject("data");
                // loadData compares this timestamp against the snapshot's age limit.
                jsonData.put("time", System.currentTimeMillis());
                Message msg = new Message();
                msg.obj = jsonData;
                // Handing the object over through the handler moves the Stock update and the list
                // binding onto the handler's thread.
                newsUpdater.sendMessage(msg);
            } catch (Exception e) {
                // A network or parse failure is printed, and whatever snapshot was cached stays in
                // place.
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (Exception sq) {
                }
            }
        }
    }

    /**
     * The handler is built on the first call, on the calling thread's looper, and shared by later
     * fetches. Each call starts a new thread.
     */
    public void loadNews() {
        if (newsUpdater == null)
            newsUpdater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The snapshot is stored even when detached; only the list binding is skipped.
                    Stock.getStock(symbol).snapshot = (JSONObject) msg.obj;
                    if (getActivity() != null)
                        setListActions();
                }
            };
        NewsUpdater d = new NewsUpdater();
        d.start();
    }

    /**
     * Returns the snapshot's peers, or an empty array when there is no snapshot or no key, so
     * callers can always take its length and index into it.
     */
    private JSONArray getPeers() {
        JSONObject json = Stock.getStock(symbol).snapshot;
        if (json != null && json.has("peers")) {
            return (JSONArray) json.get("peers");
        }
        return new JSONArray();


    }

    /**
     * Builds an adapter whose count and rows come straight from getPeers, so the one-element
     * backing array is never read. A newer snapshot changes the list on its next redraw.
     */
    public void setPeersListAction() {
        ListView peerView = (ListView) findViewById(R.id.relatedList);
        Activity _this = getActivity();
        if (peerView == null)
            return;

        ArrayAdapter<String> peerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.basic_list_item, R.id.txtWatchListItem,
                new String[1]
        ) {
            ;

            @Override
            public String getItem(int position) {
                return "";
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                // The count follows the live peers array; for example, three peers give three
                // rows.
                return getPeers().length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String tick = getPeers().getString(position);
                Stock stock = Stock.getStock(tick);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mainView;
                if (convertView == null) {
                    mainView = inflater.inflate(R.layout.list_stock_item_new, parent, false);
                } else {
                    mainView = convertView;
                }
                final View section = mainView.findViewById(R.id.section);
                final View tableView = mainView.findViewById(R.id.content_body);
                // Symbols starting with '-' render as section headers instead of quote rows.
                if (stock.symbol.charAt(0) == '-') {
                    section.setVisibility(View.VISIBLE);
                    tableView.setVisibility(View.GONE);
                } else {
                    section.setVisibility(View.GONE);
                    tableView.setVisibility(View.VISIBLE);
                }
                View alertView;
                if ((alertView = mainView.findViewById(R.id.alertView)) != null)
                    alertView.setVisibility(View.GONE);


                RelativeLayout changeView = (RelativeLayout) mainView.findViewById(R.id.change);
                TextView tickView = (TextView) mainView.findViewById(R.id.tick);
                TextView companyView = (TextView) mainView.findViewById(R.id.companyName);
                TextView lastPriceView = (TextView) mainView.findViewById(R.id.lastPrice);
                TextView lastTimeView = (TextView) mainView.findViewById(R.id.lastTime);
                TextView changeValueView = (TextView) mainView.findViewById(R.id.changeValue);
                TextView changePctView = (TextView) mainView.findViewById(R.id.changePct);
                TextView extView = (TextView) mainView.findViewById(R.id.afterHourQuotes);

                // Outside US market hours, the extended-hours quote replaces the company name, but
                // only when all four extended fields are longer than one character.
                if (!Utils.isUSMktOpen() && (stock.extPrice.length() > 1 && stock.extChangePct.length() > 1 && stock.extChange.length() > 1 &&
                        stock.extTime.length() > 1)) {
                    extView.setVisibility(View.VISIBLE);
                    companyView.setVisibility(View.GONE);
                    lastTimeView.setVisibility(View.INVISIBLE);

                    String color = stock.extChange.startsWith("-") ? StockListFragment.RED : StockListFragment.GREEN;
                    // A percent sign is added unless one appears after the first character, so
                    // "1.2" becomes "1.2%".
                    String pctLabel = stock.extChangePct.indexOf('%') > 0 ? "" : "%";
                    extView.setText(
                            Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>",
                                    stock.getExtTime(),
                                    stock.extPrice, color, stock.extChange, stock.extChangePct, pctLabel)));

                } else {
                    companyView.setVisibility(View.VISIBLE);
                    lastTimeView.setVisibility(View.VISIBLE);
                    extView.setVisibility(View.GONE);
                }
                // The Stock is stored as the row's tag so the click listener can tell which peer
                // was tapped.
                mainView.setTag(stock);

                mainView.findViewById(R.id.positionView).setVisibility(View.GONE);
                if (tick.charAt(0) == '^') {
                    tick = tick.substring(1);
                } else if (tick.indexOf('=') > 0) {
                    tick = tick.substring(0, tick.indexOf('='));
                }
                tickView.setText(stock.getDisplayName());
                companyView.setText(stock.name);
                String colorstr = "";
                if (stock.priceDiff > 0) {
                    colorstr = StockListFragment.GREEN;
                } else if (stock.priceDiff < 0) {
                    colorstr = StockListFragment.RED;
                }

                String lastPriceTxt = null;
                try {
                    // Splits the price at priceDiffInd so the changed digits take the up or down
                    // color. An out-of-range index falls back to the whole price without the split
                    // color.
                    lastPriceTxt = String.format("<font color='#000000'>%s</font><font color='%s'>%s</font>", stock.last.substring(0, stock.priceDiffInd),
                            colorstr, stock.last.substring(stock.priceDiffInd));
                } catch (Exception e) {

                    lastPriceTxt = String.format("<font color='#000000'>%s</font>", stock.last);
                }

                lastPriceView.setText(Html.fromHtml(lastPriceTxt));
                lastTimeView.setText(stock.getTime());

                String prefix = "";
                {
                    // A change with no '+' or '-' gets a leading "+". For example, "0.50" with pct
                    // "0.4" shows as "+0.50" and "+0.4%".
                    int pos = stock.change.indexOf('+');
                    int negative = stock.change.indexOf('-');

                    if (pos >= 0 || negative >= 0) {

                    } else {
                        prefix = "+";
                    }
                }
                changeValueView.setText(prefix + stock.change);
                String pctLabel = stock.changePct.indexOf('%') > 0 ? "" : "%";
                changePctView.setText(prefix + stock.changePct + pctLabel);

                // The background shape follows the numeric change; zero uses the loss shape.
                if (stock.getChangeValue() > 0) {
                    changeView.setBackgroundResource(R.drawable.gshape);
                } else {
                    changeView.setBackgroundResource(R.drawable.rshape);
                }


                View askBidView = mainView.findViewById(R.id.askBidView);
                if (stock.hasAskBid()) {
                    askBidView.setVisibility(View.VISIBLE);

                    TextView askTextView = (TextView) mainView.findViewById(R.id.askView);
                    TextView bidTextView = (TextView) mainView.findViewById(R.id.bidView);
                    askTextView.setText(String.format("%s x %s", stock.askPrice, stock.askSize));
                    bidTextView.setText(String.format("%s x %s", stock.bidPrice, stock.bidSize));
                } else {
                    askBidView.setVisibility(View.GONE);
                }


                // Each Stock keeps a reference to the row most recently bound for it.
                stock.view = mainView;
                return mainView;
            }
        };

        if (peerView != null) {
            peerView.setAdapter(peerAdapter);
            Utils.reLayoutList(peerView, 60);

            peerView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Stock stock;

                            // Swipe-menu rows wrap the content view, so the tag is read from the
                            // inner view.
                            if (view instanceof SwipeMenuLayout) {
                                stock = (Stock) ((SwipeMenuLayout) view).getContentView().getTag();
                            } else {
                                stock = (Stock) view.getTag();
                            }
                            if (stock == null)
                                return;
                            // Option symbols do not open a detail screen.
                            if (stock.isOption)
                                return;
                            Intent in;
                            in = new Intent(_this, StockDetailView.class);

                            in = new Intent(_this, StockDetailActivity.class);
                            // Opens another detail screen for the tapped peer, using the same
                            // "ticker" extra this fragment reads.
                            in.putExtra("ticker", stock.symbol);

                            startActivity(in);
                        }
                    });
        }
    }

    /**
     * Requires a cached snapshot for the symbol. Both callers in this class invoke it only after a
     * non-null snapshot is stored.
     */
    public void setListActions() {

        populateEarning();
        setPeersListAction();
        setNewsAdapter();

        JSONObject data = Stock.getStock(symbol).snapshot;
        if (data.has("peers")) {
            JSONArray peers = data.getJSONArray("peers");
            if (peers.length() > 0) {
                // The peer array is joined, its quotes are removed, and the own symbol goes first.
                // For example, ["XYZ","QRS"] for ABC gives ABC,XYZ,QRS.
                String str = peers.join(",");
                String syms = symbol + "," + str.replaceAll("\"", "");
                // quoteUpdate then receives streaming updates for every symbol in this list.
                DataStreamer.sub(quoteUpdate, syms);
            }
        }
    }

    /**
     * Shows the earnings section only when the snapshot has at least two entries. It then pushes
     * the data to the chart page and appends a table with one row per entry.
     */
    private void populateEarning() {
        View header = findViewById(R.id.earningListHeaderView);
        View chart = findViewById(R.id.earnChartView);
        JSONObject snapshot = Stock.getStock(symbol).snapshot;
        // Without a snapshot or an earnings key, the header and chart are hidden and any existing
        // table is left as it is.
        if (snapshot == null || !snapshot.has("earnings")) {
            header.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
            return;
        }

        JSONArray data = snapshot.getJSONArray("earnings");

        WebView earnWebView = (WebView) findViewById(R.id.earnChartView);

        // Zero or one entry is too few, so the section stays hidden.
        if (data.length() < 2) {
            header.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
            return;
        }
        header.setVisibility(View.VISIBLE);
        chart.setVisibility(View.VISIBLE);
        // Backslashes are escaped before quotes so the JSON survives inside a single-quoted JS
        // string. Escaping quotes first would have their added backslashes doubled. For example,
        // it's becomes it\'s. The escaped data is kept for the page's own load to push again.
        earnData = data.toString().replace("\\", "\\\\").replace("'", "\\'");
        // Pushes the data now for a page that has already loaded; onPageFinished covers the other
        // order.
        earnWebView.loadUrl("javascript:(function(){window.barChart.setData('" + earnData + "')})();");

        LinearLayout ll = (LinearLayout) findViewById(R.id.earningListView);

        if (getActivity() == null) {
            return;
        }
        TableLayout tl = new TableLayout(getActivity());

        // Kept so onSwitchChecked can toggle it later. Each call appends a new table to the
        // layout.
        eartable = tl;

        // Initial visibility follows the switch's current state, using the same rule as
        // onSwitchChecked.
        if (((Switch) findViewById(R.id.swtEarn)).isChecked()) {
            tl.setVisibility(View.GONE);
            earnWebView.setVisibility(View.VISIBLE);
        } else {
            tl.setVisibility(View.VISIBLE);
            earnWebView.setVisibility(View.GONE);
        }

        TableRow tableRow = new TableRow(getActivity());
        tl.addView(tableRow);
        ll.addView(tl);

        {
            // The first entry's row shows the surprise without its percentage, unlike the rows in
            // the loop below.
            JSONObject o = data.getJSONObject(0);

            TextView name = new TextView(getActivity());
            name.setText(o.getString("date"));
            name.setPadding(20, 0, 0, 0);
            tableRow.addView(name);

            TextView tv = new TextView(getActivity());
            tv.setText(o.getString("estimate"));
            tableRow.addView(tv);

            tv = new TextView(getActivity());
            tv.setText(o.getString("reported"));
            tableRow.addView(tv);

            tv = new TextView(getActivity());
            tv.setText(o.getString("surprise"));
            tableRow.addView(tv);
        }
        // All four columns stretch to share the row width.
        tl.setColumnStretchable(0, true);
        tl.setColumnStretchable(1, true);
        tl.setColumnStretchable(2, true);
        tl.setColumnStretchable(3, true);

        for (int i = 1; i < data.length(); i++) {

            tableRow = new TableRow(getActivity());

            tl.addView(tableRow);

            JSONObject o = data.getJSONObject(i);

            TextView name = new TextView(getActivity());
            name.setPadding(20, 0, 0, 0);
            name.setText(o.getString("date"));
            tableRow.addView(name);

            TextView tv = new TextView(getActivity());
            tv.setText(o.getString("estimate"));
            tableRow.addView(tv);

            tv = new TextView(getActivity());
            tv.setText(o.getString("reported"));
            tableRow.addView(tv);
            tv = new TextView(getActivity());
            // Adds the percentage in parentheses; for example, surprise "0.05" with surprisePct
            // "4.2%" shows "0.05(4.2%)".
            tv.setText(String.format("%s(%s)", o.getString("surprise"), o.getString("surprisePct")));
            tableRow.addView(tv);
        }
        tl.requestLayout();
    }

    /**
     * For a list that is not editable, the user first picks a portfolio, whose name goes in the
     * "portfolio" extra. An editable current list opens the trade screen directly.
     */
    public void addTrade() {
        if (!DataModel.getDataModel().getCurList().editable) {
            Activity _this = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(_this);
            List<String> portfolios = DataModel.getDataModel().getPorfoliosList();
            // Portfolio names become the dialog items, in list order.
            String[] arr = portfolios.toArray(new String[portfolios.size()]);
            builder.setTitle("Select a portfolio:")
                    .setItems(arr, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent(_this, AddTradeActivity.class);
                            // which is looked up in a freshly fetched portfolio list, so it
                            // matches the shown names only while that list is unchanged.
                            in.putExtra("portfolio", DataModel.getDataModel().getPorfoliosList().get(which));
                            in.putExtra("ticker", symbol);
                            startActivityForResult(in, 1);
                        }
                    });
            builder.create().show();

        } else {
            Intent in = new Intent(getActivity(), AddTradeActivity.class);
            in.putExtra("ticker", symbol);
            startActivityForResult(in, 1);
        }
    }

    /**
     * The alert screen receives the ticker under "tick", not "ticker".
     */
    public void addAlert() {
        Intent in = new Intent(getActivity(), AlertsAddActivity.class);

        in.putExtra("tick", symbol);

        startActivityForResult(in, 1);
    }

    public void goHome() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the range index as a string; an unset index of -1 is sent as 0.
     */
    public void advChart() {
        Intent in = new Intent(getActivity(), AdvancedChartActivity2.class);
        in.putExtra("ticker", symbol);

        if (curChart == -1)
            curChart = 0;
        in.putExtra("range", "" + curChart);
        startActivityForResult(in, 1);
    }

    /**
     * Returns true for the four handled items and false for any other, which leaves those to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity _this = getActivity();
        switch (item.getItemId()) {
            case R.id.menuAddTrade:
                addTrade();
                return true;
            case R.id.menuAddAlert:
                addAlert();
                return true;
            case R.
                    id.menuHome:
                goHome();
                return true;
            case R.id.menuChart:
                advChart();
                return true;
        }
        return false;
    }


    /**
     * Downloads one image on a background thread and sets it on the given ImageView. A failed
     * download sets a null bitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // loading is set here on the background thread and cleared on the main thread in
            // onPostExecute.
            loading = true;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            loading = false;
        }
    }
}
