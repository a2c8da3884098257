/*
 * Shows one portfolio as a swipeable stock list and keeps its rows, summary block and index strip
 * up to date from a price stream. setPortfolio or onStart picks the portfolio, and onStart builds
 * the list through setListAction. It then streams quotes, loads alerts or leaves the futures list
 * to its own fetch, depending on which kind of portfolio it is. Stream messages arrive on
 * PriceUpdateHandler, which redraws all rows, toggles the stream icon, updates an index line or
 * redraws the single visible row for one symbol through updateRow. Futures and alerts are fetched
 * on background threads and come back through Handlers before any view is touched. Swipe actions
 * route to buy, sell or delete, and trades go through the linked-broker flow.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.DataStreamer;
import data.Portfolio;
import data.Stock;
import data.UrlBuilder;
import data.UrlReader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class StockListFragment extends BaseFragment {
    /**
     * Set from R.id.stocklist in setListAction, and also used by the ad listeners to add header
     * and footer views. Several paths cast it to SwipeMenuListView without checking, so the layout
     * must supply that type.
     */
    ListView listView;

    Portfolio portfolio;
    /**
     * Created lazily by the first loadAds(true) call and reused afterwards; null until then.
     */
    WebView bottomAdv = null;
    /**
     * Set by ContentAdListener on its first ad, so that later ads refill this view instead of
     * adding new headers.
     */
    NativeContentAdView topAdView;
    WebView topAdv = null;
    private String listName;
    ArrayAdapter<String> adapter;
    View adView;
    /**
     * Empty vertical layout that setListAction adds as a list header.
     */
    LinearLayout headerView;
    /**
     * symbol and action are set by buy or sell just before brokerTrade and read later by
     * tradeWithAccount, including from the account dialog callback, so they must not change until
     * the trade screen starts.
     */
    public String symbol;
    public String action;

    /**
     * The hex strings feed HTML font tags and the int constants feed setTextColor; each pair is
     * the same colour, e.g. 0x03,0x7b,0x12 is 3,123,18.
     */
    public static String GREEN="#037b12";
    public static String RED = "#a21603";
    public static int RED_COLOR = Color.rgb(162, 22, 3);
    public static int GREEN_COLOR = Color.rgb(3, 123, 18);

    /**
     * Only the shared futures portfolio triggers a fetch here; any other portfolio is drawn when
     * onStart runs setListAction.
     */
    public void setPortfolio(Portfolio p) {
        this.portfolio = p;
        if (p == DataModel.getDataModel().future) {
            loadFutures();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stock_list, container, false);
        // The updater must exist before onStart calls startStream, which hands it to
        // DataStreamer.start.
        updater = new PriceUpdateHandler(getActivity());
        ImageView streamicon = (ImageView) findViewById(R.id.streamicon);
        streamicon.setAlpha(150);
        return rootView;
    }

    /**
     * Scales by screen density and adds 0.5 so that the caller's int cast rounds to the nearest
     * pixel; e.g. 90 dp at density 2.0 gives 180.5, which casts to 180.
     */
    public static float dp2px(int dp, Context ctx) {
        return dp * (ctx.getResources().getDisplayMetrics().density) + 0.5f;
    }

    public void buy(Stock s) {
        this.symbol = s.getSymbol();
        action = "BUY";
        brokerTrade();
    }

    public void sell(Stock s) {
        this.symbol = s.getSymbol();
        action = "SELL";
        brokerTrade();
    }

    /**
     * index is a position in portfolio.stocks. For alert lists the server alert is removed by id
     * on a background thread and the row is dropped locally without waiting for the reply. Other
     * lists go through portfolio.removeStock.
     */
    public void delete(int index) {

        if (portfolio.isAlert) {
            JSONObject ps = portfolio.stocks.get(index).alert;
            String id = ps.getString("id");
            String token = DataModel.getDataModel().getToken();
            deleteAlert(id, token);
            portfolio.stocks.remove(index);
        } else {
            portfolio.removeStock(index);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With no linked broker the broker list opens, with exactly one the trade starts directly, and
     * with several the user first picks an account from a dialog.
     */
    public void brokerTrade() {
        JSONArray linked = DataModel.getLinkedBrokerList();

        // No linked account, so the user is sent to the broker list to link one.
        if (linked.length() == 0) {
            Intent intent = new Intent(getActivity(), BrokerListActivity.class);
            if (DataModel.sConf != null) {
                if (DataModel.sConf.has("FIDELITY_ADS_ENABLED")) {
                    startActivity(intent);
                    return;
                }
            }
            startActivity(intent);
            return;
        };
        // Several accounts need a choice; selectAccount continues to tradeWithAccount with the
        // picked entry.
        if (linked.length() > 1) {
            selectAccount();
            return;
        }
        tradeWithAccount(linked.getJSONObject(0));
    }

    /**
     * Reads the symbol and action left by buy or sell, and the account's name field.
     */
    public void tradeWithAccount(JSONObject account) {
        Intent intent = new Intent(getActivity(), BrokerTradeActivity.class);
        intent.putExtra("ticker", symbol);
        intent.putExtra("broker", account.getString("name"));
        intent.putExtra("action", action);
        startActivity(intent);
    }


    /**
     * Dialog item positions follow the order of getLinkedBrokerList, so the clicked option indexes
     * the same accounts array that is captured here.
     */
    public void selectAccount() {
        final JSONArray accounts = DataModel.getLinkedBrokerList();
        List<String> accountNames = new ArrayList<>();

        for (int i = 0; i < accounts.length(); i++) {
            accountNames.add(accounts.getJSONObject(i).getString("name"));
        }
        CharSequence[] names = accountNames.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select an account");

        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                tradeWithAccount(accounts.getJSONObject(option));
            }
        });

        builder.show();
    }

    /**
     * The bottom banner is requested only when the list has four or more entries; the top banner
     * is always requested. onStart applies the same rule.
     */
    public void reload() {
        adapter.notifyDataSetChanged();

        loadAds(false);
        if (portfolio.stocks.size() >= 4) {
            loadAds(true);
        }
    }

    /**
     * Builds the list: an empty header, pull-to-refresh, the swipe menu, row clicks, and an
     * adapter that reads straight from portfolio. The loadFutures callback calls it again on every
     * refresh, and each call attaches new listeners and a new adapter to the same ListView.
     */
    public void setListAction(){
        View rootView = findViewById(R.id.stocklist);

        if (listView == null) {
            listView = (ListView) rootView;
        }
        // A fresh empty header is created and added on every call.
        headerView = new LinearLayout(getActivity());
        headerView.setOrientation(LinearLayout.VERTICAL);
        listView.addHeaderView(headerView);

        if (listView instanceof SwipeMenuListView) {
            ((SwipeMenuListView) listView).setListener(new PullRefreshListView.OnRefreshListener() {
                // Futures are refetched from the server. An empty or missing portfolio ends the
                // spinner at once, since there is nothing to stream. Otherwise the stream is
                // restarted, and its 'start' message in PriceUpdateHandler ends the spinner.
                @Override
                public void onRefresh() {
                    if (portfolio == DataModel.getDataModel().future) {
                        loadFutures();
                        return;
                    }

                    if (portfolio == null || portfolio.stocks.size() == 0) {
                        ((SwipeMenuListView) listView).onCompleteRefreshing();
                        return;
                    }
                    startStream();
                }
            });
        }
        Activity activity = getActivity();

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu, int viewType) {
                // Non-tradable portfolios get a menu with no items.
                if (portfolio.notTradable) return;
                // The order of addMenuItem calls sets the indexes used in onMenuItemClick: 0 is
                // buy, 1 is sell, 2 is delete.
                SwipeMenuItem buy = new SwipeMenuItem(
                        getActivity().getApplicationContext());

                buy.setBackground(new ColorDrawable(Color.rgb(0x43, 0x94,
                        0x0D)));
                // Each button is 90 dp wide, converted to pixels with dp2px.
                buy.setWidth((int) dp2px(90, activity));
                buy.setTitle("BUY");
                buy.setTitleSize(18);
                buy.setTitleColor(Color.WHITE);

                menu.addMenuItem(buy);

                SwipeMenuItem sell = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                sell.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                sell.setWidth((int) dp2px(90, activity));
                sell.setTitleSize(18);
                sell.setTitleColor(Color.WHITE);
                sell.setTitle("SELL");
                menu.addMenuItem(sell);

                SwipeMenuItem delete = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                delete.setBackground(new ColorDrawable(Color.rgb(0xCC, 0xCC,
                        0xCC)));
                delete.setWidth((int) dp2px(90, activity));
                delete.setTitleSize(18);
                delete.setTitleColor(Color.WHITE);
                delete.setTitle("Delete");
                menu.addMenuItem(delete);
            }
        };

        // The casts below assume listView is a SwipeMenuListView.
        if (listView == null) {
            return;
        }

        ((SwipeMenuListView) listView).setMenuCreator(creator);
        ((SwipeMenuListView) listView).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The clicked position is used directly as the index into the portfolio, for both
                // the Stock lookup and delete.
                Stock s = portfolio.getStock(position);
                switch (index) {
                    case 0:
                        buy(s);
                        break;
                    case 1:
                        sell(s);
                        break;
                    case 2:
                        delete(position);
                        break;
                }
                return false;
            }
        });

        // The backing array is a one-slot placeholder. getCount, getItem and getView are
        // overridden to read the live portfolio, so notifyDataSetChanged is enough after any
        // change to portfolio.stocks.
        adapter = new ArrayAdapter(getActivity(),
                R.layout.basic_list_item, R.id.txtWatchListItem,
                new String[1]) {

            @Override
            public int getCount() {
                return portfolio.stocks.size();
            }

            @Override
            public String getItem(int i) { return portfolio.getStockList().get(i);}

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // item is the portfolio's own entry, which carries position, alert or section
                // name. stock is the shared quote object for the same symbol from Stock.getStock.
                // Rows take quotes from stock and holdings from item.
                Stock item = portfolio.getStock(i);
                Stock stock = Stock.getStock(item.symbol);

                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (view == null) {
                    view = inflater.inflate(R.layout.list_stock_item_new, viewGroup, false);
                }
                // The tag holds the shared Stock so that the click listener and PriceUpdateHandler
                // can tell which symbol a recycled row now shows.
                view.setTag(stock);
                View section = view.findViewById(R.id.section);
                View body = view.findViewById(R.id.content_body);
                // symbols starting with '-' are section headers
                if (item.symbol.charAt(0) == '-') {
                    section.setVisibility(View.VISIBLE);
                    body.setVisibility(View.GONE);
                } else {
                    section.setVisibility(View.GONE);
                    body.setVisibility(View.VISIBLE);
                }

                View alertView = view.findViewById(R.id.alertView);

                if (alertView != null) {
                    if (portfolio.isAlert) {
                        alertView.setVisibility(View.VISIBLE);

                        TextView lblAlertTime = (TextView) alertView.findViewById(R.id.lblAlertTime);
                        TextView lblAlertText = (TextView) alertView.findViewById(R.id.lblAlertText);

                        JSONObject alert = item.alert;
                        // Strike-through is cleared first because a recycled view may still carry
                        // it from a triggered alert.
                        lblAlertTime.setPaintFlags(lblAlertTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        lblAlertText.setPaintFlags(lblAlertText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        // triggerTime wins over createTime, and only triggered alerts are struck
                        // through.
                        if (alert.has("triggerTime")) {
                            lblAlertTime.setText("Triggered at: " + alert.getString("triggerTime"));
                            lblAlertTime.setPaintFlags(lblAlertTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            lblAlertText.setPaintFlags(lblAlertTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else if (alert.has("createTime")) {
                            lblAlertTime.setText("Created at: " + alert.getString("createTime"));
                        }
                        lblAlertText.setText(alert.getString("text"));
                    } else {
                        alertView.setVisibility(View.GONE);
                    }
                }

                // Section rows stop here and show the text after the dash, e.g. '-Energy' shows
                // 'Energy'; they get no quote fields.
                if (item.symbol.charAt(0) == '-') {
                    TextView lblSection = view.findViewById(R.id.section_label);
                    lblSection.setText(item.symbol.substring(1));
                    return view;
                }
                updateRow(view, stock, item);

                return view;
            }
        };
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (portfolio.notClickable) return;

                    Stock stock;
                    if (view instanceof SwipeMenuLayout) {
                        stock = (Stock) ((SwipeMenuLayout) view).getContentView().getTag();
                    } else {
                        stock = (Stock) view.getTag();
                    }
                    if (stock == null) return;

                    if (stock.isOption) return;

                    Intent intent = new Intent(activity, StockDetailView.class);
                    intent = new Intent(activity, StockDetailActivity.class);
                    intent.putExtra("ticker", stock.symbol);
                    startActivity(intent);
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills one stock row from stock (the quote) and p (the holding, which may be null). It is
     * called from getView and, for one visible row, from PriceUpdateHandler.
     */
    public void updateRow(View view, Stock stock, Stock p) {
        RelativeLayout change = view.findViewById(R.id.change);

        TextView tick = view.findViewById(R.id.tick);
        TextView companyName = view.findViewById(R.id.companyName);

        TextView last = view.findViewById(R.id.lastPrice);
        TextView time = view.findViewById(R.id.lastTime);
        TextView changeValue = view.findViewById(R.id.changeValue);
        TextView changePct = view.findViewById(R.id.changePct);

        TextView afterHourQuotes = view.findViewById(R.id.afterHourQuotes);

        // The extended-hours line replaces the company name only while the US market is closed and
        // all four extended fields are longer than one character. In every other case the name and
        // time are shown.
        if (Utils.isUSMktOpen() || stock.extPrice.length() <= 1 || stock.extChangePct.length() <= 1 || stock.extChange.length() <= 1 || stock.extTime.length() <= 1) {
            companyName.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            afterHourQuotes.setVisibility(View.GONE);
        } else {
            afterHourQuotes.setVisibility(View.VISIBLE);
            companyName.setVisibility(View.GONE);
            time.setVisibility(View.INVISIBLE);

            String color = stock.extChange.startsWith("-") ? RED : GREEN;
            // A percent sign is appended only when none is present; indexOf > 0 finds a '%' after
            // the first character, e.g. '1.2%' gets nothing and '1.2' becomes '1.2%'.
            String escape = stock.extChangePct.indexOf('%') > 0 ? "" : "%";
            afterHourQuotes.setText(Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>",
                    stock.getExtTime(), stock.extPrice, color, stock.extChange, stock.extChangePct, escape)));
        }

        // quantity is a boxed value, so the null check has to come before the zero comparison.
        // Position details show only for a non-zero quantity.
        if (p == null || p.quantity == null || p.quantity == 0) {
            view.findViewById(R.id.positionView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.positionView).setVisibility(View.VISIBLE);
            TextView lblPosition = view.findViewById(R.id.lblPosition);
            // Quantity has no decimals and average price has two, e.g. '10 @ 12.35'.
            lblPosition.setText(String.format("%.0f @ %.2f", p.quantity, p.avgPrice));
            TextView lblMktValue = view.findViewById(R.id.lblMktValue);
            lblMktValue.setText(String.format("Mkt Value: %.2f", p.getMktValue()));
            TextView lblPl = view.findViewById(R.id.lblPl);
            lblPl.setText(String.format("P/L:%.2f", p.getUPL()));
            TextView lblDayPl = view.findViewById(R.id.lblDayPl);
            lblDayPl.setText(String.format("Day's P/L:%.2f", p.getDaysUPL()));

            // Only values above zero turn green, so a P/L of exactly zero uses the red colour.
            lblPl.setTextColor(p.getUPL() > 0 ? GREEN_COLOR : RED_COLOR);
            lblDayPl.setTextColor(p.getDaysUPL() > 0 ? GREEN_COLOR : RED_COLOR);
        }

        String tickStr = stock.symbol;
        int i;
        int j;

        if (tickStr.charAt(0) == '^') {
            tickStr = tickStr.substring(1);
        } else if ((i = tickStr.indexOf('=')) > 0) {
            tickStr = tickStr.substring(0, tickStr.indexOf('='));
        }

        // Options take their labels from getOptionData: symbol and right on the first line, then
        // year/month/day, strike and right below.
        if (!stock.isOption) {
            tick.setText(stock.getDisplayName());

            companyName.setText(stock.name);
        } else {
            JSONObject optionData = stock.getOptionData();
            tick.setText(optionData.getString("symbol") + " " + optionData.getString("right"));
            companyName.setText(String.format("%s/%s/%s %s %s",
                        optionData.getString("year"),
                        optionData.getString("month"),
                        optionData.getString("day"),
                        optionData.getString("strike"),
                        optionData.getString("right")));
        }

        // When priceDiff is zero the colour stays empty, so the changed part of the price gets an
        // empty font colour.
        String color = "";
        if (stock.priceDiff > 0) {
            color = GREEN;
        } else if (stock.priceDiff < 0) {
            color = RED;
        }

        // priceDiffInd splits last into an unchanged prefix shown in black and a changed suffix in
        // the move's colour; e.g. last '12.34' with index 3 gives '12.' black and '34' coloured.
        // If the index is out of range, substring throws and the whole price is shown black.
        String s = stock.last;
        try {
            s = String.format("<font color='#000000'>%s</font><font color='%s'>%s</font>",
                        stock.last.substring(0, stock.priceDiffInd),
                        color,
                        stock.last.substring(stock.priceDiffInd));
        } catch (Exception e) {
            s = String.format("<font color='#000000'>%s</font>",stock.last);
        }
        last.setText(Html.fromHtml(s));
        time.setText(stock.getTime());

        // A plus sign is added only when change has neither sign, e.g. '0.25' becomes '+0.25', and
        // the same prefix goes on the percent value.
        String diffSymbol = "";
        i = stock.change.indexOf('+');
        j = stock.change.indexOf('-');
        if (i < 0 && j < 0) diffSymbol = "+";

        changeValue.setText(diffSymbol + stock.change);

        String escape = "%";
        if (stock.changePct.indexOf('%') > 0) {
            escape = "";
        }
        changePct.setText(diffSymbol + stock.changePct + escape);


        // A zero or negative change uses the rshape background.
        if (stock.getChangeValue() > 0) {
            change.setBackgroundResource(R.drawable.gshape);
        } else {
            change.setBackgroundResource(R.drawable.rshape);
        }

        View askBidView = view.findViewById(R.id.askBidView);
        // Ask and bid are shown as price x size, e.g. '10.5 x 200'.
        if (stock.hasAskBid()) {
            askBidView.setVisibility(View.VISIBLE);

            TextView askView = (TextView) view.findViewById(R.id.askView);
            TextView bidView = (TextView) view.findViewById(R.id.bidView);

            askView.setText(String.format("%s x %s", stock.askPrice, stock.askSize));
            bidView.setText(String.format("%s x %s", stock.bidPrice, stock.bidSize));
        } else {
            askBidView.setVisibility(View.GONE);
        }
    }

    /**
     * onTrade and onSell both open the account link screen; the view argument is not used.
     */
    public void onTrade(View v) {
       Intent intent = new Intent(getActivity(), AccountLinkActivity.class);
        getActivity().startActivity(intent);
    }


    public void onSell(View v) {
        Intent intent = new Intent(getActivity(), AccountLinkActivity.class);
        startActivity(intent);
    }

    /**
     * The summary block is hidden when the cost base is exactly zero. Otherwise the totals are
     * shown with two decimals, and P/L values turn green only above zero.
     */
    public void updateSummary() {
        View summary = findViewById(R.id.portfolioSummary);
        Portfolio p = portfolio;

        TextView costTotal = (TextView) findViewById(R.id.valCostTotal);

        double costBase = p.getCostBase();
        if (costBase == 0) {
            summary.setVisibility(View.GONE);
        } else {
            summary.setVisibility(View.VISIBLE);

            costTotal.setText(String.format("%.2f", costBase));
            TextView mktValueTotal = (TextView) findViewById(R.id.valMktValueTotal);
            mktValueTotal.setText(String.format("%.2f", p.getMktValue()));

            TextView plTotal = (TextView) findViewById(R.id.valPLTotal);
            double upl = p.getUPL();
            plTotal.setText(String.format("%.2f", upl));
            plTotal.setTextColor(upl > 0 ? GREEN_COLOR : RED_COLOR);

            TextView dayPlTotal = (TextView) findViewById(R.id.valDayPLTotal);
            double dayUpl = p.getDayUPL();
            dayPlTotal.setTextColor(dayUpl > 0 ? GREEN_COLOR : RED_COLOR);
            dayPlTotal.setText(String.format("%.2f", dayUpl));
        }
    }

    /**
     * Must be called on the main thread, because the Handler binds to the calling thread's looper
     * and its callback touches views. Each group becomes a "-group" section entry followed by its
     * items, in server order, in a new portfolio that the callback hands to the shared one. After
     * an exception during fetch or parse the message carries no portfolio, and the list stays.
     */
    public void loadFutures() {
        Handler done = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The fragment may have been detached while the fetch was running.
                if (getActivity() == null) return;
                if (message.obj != null) DataModel.getDataModel().future.setStocks(((Portfolio) message.obj).stocks);
                // Rebuilding the list installs a new adapter over the updated futures stocks.
                setListAction();

                if (listView != null) {
                    ((SwipeMenuListView) listView).onCompleteRefreshing();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                try {
                    String ret = UrlReader.read("https://www.market-feed.example/usage?cmd=future", null);
                    JSONObject res = new JSONObject(ret);
                    JSONArray optionsJson = res.getJSONArray("data");

                    Portfolio p = new Portfolio(DataModel.getDataModel().future.name);

                    for (int i = 0; i < optionsJson.getArray().size(); i++) {
                        JSONObject json = optionsJson.getJSONObject(i);
                        String group = json.getString("group");
                        JSONArray items = json.getJSONArray("items");

                        p.addStock("-" + group);
                        for (int j = 0; j < items.getArray().size(); j++) {
                            JSONObject jsonItem = items.getJSONObject(j);
                            String description = jsonItem.getString("description");
                            String value = jsonItem.getString("value");
                            String time = jsonItem.getString("time");
                            String change = jsonItem.getString("change");
                            String changePct = jsonItem.getString("changePct");

                            // Each futures row is a Stock named by its description, with value,
                            // time, change and changePct copied from the server strings; no other
                            // quote fields are set.
                            Stock s = new Stock(description);
                            s.last = value;
                            s.lastTime = time;
                            s.change = change;
                            s.changePct = changePct;
                            p.addStock(s);
                        }
                    }
                    done.sendMessage(done.obtainMessage(0, p));
                } catch (Exception e) {
                    done.sendMessage(new Message());
                    Utils.showMsg("Network error: Load futures failed", Style.ALERT);
                }
            }
        }.start();
    }

    /**
     * Created in onCreateView and handed to DataStreamer on every startStream call.
     */
    Handler updater;

    /**
     * Handles stream messages, which are either the String commands 'update', 'start' and 'end',
     * or a Stock with a new quote. Exceptions are reported instead of thrown, so one bad message
     * does not stop later ones.
     */
    class PriceUpdateHandler extends Handler {
        Context ctx;

        public PriceUpdateHandler(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                if (getActivity() == null) return;

                Object s = message.obj;
                if (s instanceof String) {
                    // 'update' redraws every row through the adapter.
                    if (s.equals("update")) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // 'start' ends the pull-to-refresh spinner and switches the stream icon to
                    // greenicon.
                    if (s.equals("start")) {
                        ((SwipeMenuListView) listView).onCompleteRefreshing();
                        ImageView imgView = (ImageView) findViewById(R.id.streamicon);
                        imgView.setImageDrawable(getResources().getDrawable(
                                R.drawable.greenicon));

                        return;
                    }
                    // 'end' switches the icon to redicon; any other string is ignored.
                    if (s.equals("end")) {
                        ImageView imgView = (ImageView) findViewById(R.id.streamicon);
                        imgView.setImageDrawable(getResources().getDrawable(
                                R.drawable.redicon));
                        return;
                    }
                    return;
                }

                // Any other object is taken to be a Stock; a null obj stops here.
                Stock stock = (Stock) s;
                if (stock == null) return;

                TextView price = null;
                TextView change = null;
                View line = null;

                // The three index symbols update the index strip and return before the list is
                // searched.
                if ("^DJI".equals(stock.symbol)) {
                    price = (TextView) findViewById(R.id.valDow);
                    change = (TextView) findViewById(R.id.chgDow);
                    line = findViewById(R.id.lineDow);

                } else if ("^IXIC".equals(stock.symbol)) {
                    price = (TextView) findViewById(R.id.valNasdaq);
                    change = (TextView) findViewById(R.id.chgNasdaq);
                    line = findViewById(R.id.lineNasdaq);
                } else if ("^GSPC".equals(stock.symbol)) {
                    price = (TextView) findViewById(R.id.valSP);
                    change = (TextView) findViewById(R.id.chgSP);
                    line = findViewById(R.id.lineSP);
                }
                if (price != null) {
                    price.setText(stock.last);
                }
                if (change != null) {
                    change.setText(String.format("%s (%s)", stock.change, stock.changePct));
                    // change must parse as a float; a non-numeric value throws and is reported by
                    // the catch below. A change of zero is shown in the red colour.
                    if (new Float(stock.change) > 0) {
                        change.setTextColor(GREEN_COLOR);
                        line.setBackgroundColor(GREEN_COLOR);
                    } else {
                        change.setTextColor(RED_COLOR);
                        line.setBackgroundColor(RED_COLOR);
                    }
                    return;
                }

                // Symbols not in this portfolio are ignored. The position found here also selects
                // the portfolio entry that supplies holdings for the row.
                int pos = portfolio.getStockList().indexOf(stock.symbol);
                if (pos < 0) return;

                updateSummary();

                // Only child views currently attached are scanned, so rows that are off screen
                // pick up the new quote from getView when they are shown.
                ListView lv = (ListView) findViewById(R.id.stocklist);
                int count = lv.getChildCount();

                for (int i = 0; i < count; i++) {
                    View v = lv.getChildAt(i);
                    // Header and footer views are not SwipeMenuLayouts and are skipped.
                    if (!(v instanceof SwipeMenuLayout)) continue;

                    SwipeMenuLayout itemView = (SwipeMenuLayout) v;

                    Object tag = itemView.getContentView().getTag();

                    if (tag == null) continue;
                    if (!(tag instanceof Stock)) continue;
                    if (!((Stock) tag).symbol.equals(stock.symbol)) continue;

                    Stock p = portfolio.getStock(pos);
                    updateRow(itemView.getContentView(), stock, p);

                    // The fade plays once for each quote change: priceChange is cleared after the
                    // animation starts, so a later redraw does not replay it.
                    if (!stock.priceChange) continue;
                    View view = itemView.getContentView().findViewById(R.id.change);
                    if (view == null) continue;

                    view.startAnimation(AnimationUtils.loadAnimation(this.ctx,
                            R.anim.fade));
                    stock.priceChange = false;
                }
            } catch (Exception e) {
                ExceptionReport.report(e);
            }
        }

    }

    ;

    /**
     * The order matters: first the portfolio is resolved, then the list is built, then content
     * loads according to the portfolio kind (futures, alerts, empty, normal). Help and ads come
     * last.
     */
    @Override
    public void onStart() {

        super.onStart();
        // When setPortfolio was not called, DataModel's current list is used, and DataModel is
        // initialised first if it does not exist yet.
        if (portfolio == null) {
            if (DataModel.getDataModel() == null) {
                DataModel.init(getActivity());
            }
            portfolio = DataModel.getDataModel().getCurListById();
        }

        // Futures return early with no stream, help or ads; setListAction is left to the
        // loadFutures callback.
        if (portfolio == DataModel.getDataModel().future) {
            findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);
            ImageView imgView = (ImageView) findViewById(R.id.streamicon);
            imgView.setVisibility(View.GONE);
            updateSummary();
            return;
        }

        try {
            setListAction();

            // Alert lists are fetched from the server and return before the help and ad steps.
            if (portfolio.isAlert) {
                findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);
                updateSummary();
                loadAlerts();
                return;
            }

            // An empty list shows the hint, requests only the bottom banner and returns.
            if (portfolio.stocks.size() == 0) {
                findViewById(R.id.txtEmptyHint).setVisibility(View.VISIBLE);
                updateSummary();
                loadAds(true);
                return;
            }
            findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);
            startStream();
            updateSummary();

            if (DataStreamer.isConnected()) {
                ImageView imgView = (ImageView) findViewById(R.id.streamicon);
                imgView.setImageDrawable(getResources().getDrawable(
                        R.drawable.greenicon));
            }
        } catch (Exception ex) {
            ExceptionReport.report(ex);
        }

        // The first run opens the swipe menu on row 1 and records HELP_PLAYED. Later runs count
        // starts in HELP_SHOW_TIMES: null becomes 1, then 2, 3, 4, and the toast shows only while
        // the count is below 5, so four times in all.
        Handler done = new Handler() {
            @Override
            public void handleMessage(Message message) {
                DataModel.getDataModel().setAttr("HELP_PLAYED", "true");
                ((SwipeMenuListView) listView).smoothOpenMenu(1);
            }
        };


        if (DataModel.getDataModel().getAttr("HELP_PLAYED") == null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The message is handled on the thread that created done in onStart, so
                        // smoothOpenMenu runs there and not on this worker thread.
                        Thread.sleep(3);
                        done.sendMessage(new Message());
                    } catch (Exception ex) {
                    }
                }
            }.start();
        } else {
            String values = DataModel.getDataModel().getAttr("HELP_SHOW_TIMES");
            if (values == null) values = "1";
            else values = (Integer.parseInt(values) + 1) + "";
            if (Integer.parseInt(values) < 5) {
                Toast.makeText(getActivity().getApplicationContext(), "Swipe left to trade", Toast.LENGTH_LONG).show();
            }
            DataModel.getDataModel().setAttr("HELP_SHOW_TIMES", values);
        }

        if (DataStreamer.connected) {
            ((ImageView) findViewById(R.id.streamicon)).setImageDrawable(getResources().getDrawable(R.drawable.greenicon));
        }
        // The top banner is always requested; the bottom banner only when the list has four or
        // more entries.
        loadAds(false);
        if (portfolio.stocks.size() >= 4) {
            loadAds(true);
        }
    }

    /**
     * Each WebView banner is created once, added as a list header or footer, and its page is
     * loaded; later calls show it again and reload the page. For members no banner is created, and
     * an existing one is hidden.
     */
    private void loadAds(boolean isBottom) {
        if (isBottom) {
            if (DataModel.isMember()) {
                if (bottomAdv != null) bottomAdv.setVisibility(View.GONE);
                return;
            }
            if (bottomAdv == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                bottomAdv = (WebView)inflater.inflate(R.layout.adview, null, false);
                listView.addFooterView(bottomAdv);
                bottomAdv.loadUrl("https://www.market-feed.example/ads2.html");
                bottomAdv.getSettings().setDomStorageEnabled(true);
                bottomAdv.getSettings().setJavaScriptEnabled(true);

                // Loads the page starts on its own, without a tap, stay in the WebView when they
                // target the ad site's host. Tapped links and other hosts open outside the app
                // through ACTION_VIEW.
                bottomAdv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (!request.hasGesture() && url.indexOf("market-feed.example") >= 0) {
                            return false;
                        }
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        context.startActivity(intent);
                        return true;
                    }
                });
            } else {
                bottomAdv.setVisibility(View.VISIBLE);
                bottomAdv.loadUrl("https://www.market-feed.example/ads2.html");
            }
        } else {
            if (DataModel.isMember()) {
                if (topAdv != null) topAdv.setVisibility(View.GONE);
                return;
            }
            if (topAdv == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                topAdv = (WebView) inflater.inflate(R.layout.adview, null, false);
                listView.addHeaderView(topAdv);
                topAdv.loadUrl("https://www.market-feed.example/topbanner2.html");
                topAdv.getSettings().setDomStorageEnabled(true);
                topAdv.getSettings().setJavaScriptEnabled(true);

                topAdv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (!request.hasGesture() && url.indexOf("market-feed.example") >= 0) {
                            return false;
                        }
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        context.startActivity(intent);
                        return true;
                    }
                });
            } else {
                topAdv.setVisibility(View.VISIBLE);
                topAdv.loadUrl("https://www.market-feed.example/topbanner2.html");
            }
        }

    }

    /**
     * Passes updater so that quotes for this portfolio come back to PriceUpdateHandler.
     */
    public void startStream() {
        DataStreamer.start(updater, portfolio);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onDelete(View v) {
    }

    /**
     * Runs on a background thread, and the server reply is read but never inspected.
     */
    private void deleteAlert(final String id, final String token) {
        new Thread() {
            @Override
            public void run() {
                String target = new UrlBuilder(DataModel.getDataModel().getAlertUrl())
                        .addParam("token", token)
                        .addParam("id", id)
                        .addParam("cmd", "remove")
                        .addParam("product", "android.StockTracker")
                        .build();
                UrlReader.read(target, null);
            }
        }.start();
    }

    /**
     * Fetches the alert list on a background thread and parses it in a Handler created here on the
     * calling thread. An error field shows a dialog. Otherwise the shared alerts portfolio is
     * cleared and refilled, the adapter is refreshed and the stream restarts for the new symbols.
     */
    private void loadAlerts() {
        String token = DataModel.getDataModel().getToken();
        String url = new UrlBuilder(DataModel.getDataModel().getAlertUrl())
                .addParam("token", token)
                .addParam("cmd", "list")
                .addParam("product", "android.StockTracker")
                .build();

        Activity activity = getActivity();

        Handler updater = new Handler() {
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // A null result leaves the current list as it is.
                if (result != null) {
                    JSONObject res = new JSONObject(result);
                    if (res.has("error")) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Error")
                                .setMessage(res.getString("error"))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton("Ok", null).show();
                        return;
                    }
                    JSONArray alerts = res.getJSONArray("alerts");

                    Portfolio p = DataModel.getDataModel().getAlerts();
                    p.clear();
                    p.isAlert = true;
                    for (int i = 0; i < alerts.length(); i++) {
                        JSONObject alert = (JSONObject) alerts.get(i);
                        String symbol = alert.getString("tick");
                        Stock.getStock(symbol).addAlert(alert);

                        // A new Stock per alert carries that alert for its own row, while the
                        // shared Stock for the symbol receives it through addAlert.
                        Stock stock = new Stock(symbol);
                        stock.alert = alert;
                        p.addStock(stock, true);
                    }
                    adapter.notifyDataSetChanged();
                    startStream();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                String result = UrlReader.read(url, null);
                Message msg = new Message();
                msg.obj = result;
                updater.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Alert lists open the alert creator and other lists open ticker search, both with request
     * code 1.
     */
    public void addStock() {
        if (portfolio.isAlert) {
            Intent intent = new Intent(getActivity(), AlertsAddActivity.class);
            startActivityForResult(intent, 1);
            return;
        }
        Intent intent = new Intent(getActivity(), TickSearchActivity.class);
        intent.putExtra("srcView", "stocklist");
        startActivityForResult(intent, 1);
    }

    public void editList() {
        Intent intent = new Intent(getActivity(), EditPorffoliotActivity.class);
        // Sends the symbol list of DataModel's current list under the 'list' extra.
        intent.putStringArrayListExtra("list", (ArrayList) DataModel.getDataModel().getCurList().getStockList());
        startActivityForResult(intent, 1);
        return;
    }

    /**
     * The alertAdd and menuAdd items both go to addStock, which picks the screen from the
     * portfolio kind.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getActivity();

        switch (item.getItemId()) {
            case R.id.alertAdd:
                addStock();
                return true;
            case R.id.menuEdit:
                editList();
                return true;
            case R.id.menuAdd:
                addStock();
                return true;
            default:
                // If we get here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    }
}
