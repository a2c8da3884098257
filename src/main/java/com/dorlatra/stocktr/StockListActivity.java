/*
 * Shows one portfolio (a watch list, the alert list or the futures list) as a swipeable list of
 * quote rows, with a cost, value and P/L summary panel and ads added as a list header and footer.
 * onStart picks the data source. Futures are fetched over HTTP on start and on pull-to-refresh,
 * alerts are listed from the alert service, and other non-empty lists are streamed through
 * DataStreamer, which posts to PriceUpdateHandler on the main thread. That handler redraws the
 * adapter, the stream indicator and single visible rows. getView binds each row from the portfolio
 * entry (position, alert) and the shared Stock quote for its symbol. Swipe items and menus lead to
 * trading, deleting, editing and adding; trading goes through brokerTrade, which needs symbol and
 * action set first.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.SwipeController;
import com.dorlatra.widget.SwipeListItemView;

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

public class StockListActivity extends BaseActivity {

    /**
     * Trade side, "BUY" or "SELL", set by buy or sell and read later by tradeWithAccount when it
     * builds the trade intent.
     */
    public String action;
    ListView listView;
    Portfolio portfolio;
    /**
     * Main-thread handler passed to DataStreamer.start; it receives quote updates as Stock objects
     * and stream status as strings.
     */
    Handler updater;
    private String listName;
    /**
     * Created by setListAction, which runs in onStart or, for the futures list, after each load;
     * every call replaces the previous adapter.
     */
    ArrayAdapter<String> adapter;
    /**
     * Ticker to trade, set together with action by buy or sell.
     */
    public String symbol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_list);
        // The "po" extra carries a portfolio as JSON text; without it the activity shows the data
        // model's current list.
        Bundle bundle = getIntent().getExtras();
        String data = bundle != null ? bundle.getString("po") : null;

        if (data != null) this.portfolio = new Portfolio(new JSONObject(data));
        else {
            portfolio = DataModel.getDataModel().getCurList();
        }

        listName = portfolio.name;

        setTitle(listName);
        updater = new PriceUpdateHandler(this) ;
        ImageView iv = (ImageView) findViewById(R.id.streamicon);
        // Dims the stream indicator to alpha 150 of 255; the handler later swaps its image to
        // green or red.
        iv.setAlpha(150);
    }

    /**
     * Multiplies by the screen density and adds 0.5 so that the caller's int cast rounds: 90 dp at
     * density 2.0 gives 180.5, cast to 180; at density 1.5 gives 135.5, cast to 135.
     */
    private static float dpToPx(int dp, Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (dp * scale + 0.5f);
    }

    /**
     * Receives DataStreamer messages. It is created in onCreate with no looper argument, so it is
     * bound to the main thread, and handleMessage can change views directly.
     */
    class PriceUpdateHandler extends Handler {

        Context ctx;

        public PriceUpdateHandler(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
        	try{
        		// msg.obj is either a status String or a Stock whose quote changed.
        		Object o = msg.obj;

        		// Status strings: "update" redraws all rows; "start" ends a pull-to-refresh (the
        		// one onRefresh began with startStream) and turns the indicator green; "end" turns
        		// it red. Any other string is ignored.
        		if( o instanceof String){
        			if( o.equals("update") ) {
        				adapter.notifyDataSetChanged();
        				return;
        			} else if( o.equals("start") ){
        				((SwipeMenuListView)listView).onCompleteRefreshing();
        				// set indicator
        				ImageView iv = (ImageView)findViewById(R.id.streamicon);          				
        				iv.setImageDrawable(getResources().getDrawable(R.drawable.greenicon));
        			} else if( o.equals("end") ){
        				ImageView iv = (ImageView)findViewById(R.id.streamicon);          
        				iv.setImageDrawable(getResources().getDrawable(R.drawable.redicon));
        			}
        			return;
        		}
        		
	            // Any non-String object is cast to Stock; a failed cast lands in the catch below
	            // and is reported.
	            Stock stock = (Stock)msg.obj;
	            if( stock == null ) return;
	
	            // The stock's index in the portfolio list is turned into a list position here,
	            // after the list's headers, before the visible-range check below.
	            int index = portfolio.getStockList().indexOf(stock.symbol) + listView.getHeaderViewsCount();
	
	            if (index < 0) return;
	
	            ListView list = (ListView) findViewById(R.id.stocklist);
	            // Totals depend on every quote, so the summary is refreshed for each update before
	            // the row checks, even when the row is off screen.
	            updateSummary();
	
	            if( index >= 0 ){
	            	// SwipeMenuLayout.stock is a static field shared by all rows; when it names
	            	// this symbol, the update is skipped and the row is left as it is.
	            	Stock curStock = (Stock) SwipeMenuLayout.stock;
	            	if( curStock != null ){
	            		if( stock.symbol.equals(curStock.symbol) ) return; // row is in edit mode
	            	}	
	
	               // Positions count header views, as index does; getChildAt needs the offset from
	               // the first visible position, e.g. index 7 with first visible 5 is child 2.
	               int firstPosition = list.getFirstVisiblePosition();
	               int lastPosition = list.getLastVisiblePosition();
	
	
	               if( index >= firstPosition && index <= lastPosition ) {
	                   View v = list.getChildAt(index - firstPosition);
	                   // getView rebinds the existing child in place with the fresh quote, so only
	                   // this row is redrawn instead of the whole list.
	                   View v2 = list.getAdapter().getView(index, v, list);               
	                   View changeV = v2.findViewById(R.id.change);
	                   
	                   if (changeV == null) return;
	                   // priceChange marks a new price that has not been animated yet; clearing it
	                   // after the animation means each change fades the change box once, even
	                   // when more messages arrive for the same quote.
	                   if( stock.priceChange == false) return;
	                   Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
	                   changeV.startAnimation(animation);
	                   stock.priceChange = false;
	               }
	
	           }
        	} catch(Exception e){
        		// Any failure, such as a bad cast or a missing view, is reported and the message
        		// is dropped.
        		ExceptionReport.report(e);
        	}
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * buy and sell only record symbol and side in fields; brokerTrade and tradeWithAccount read
     * them later, possibly after the account dialog, so both must be set before brokerTrade runs.
     */
    public void buy(Stock stock ){
        symbol = stock.symbol;
       action = "BUY";
        brokerTrade();
    }

    public void sell(Stock stock){
        symbol = stock.symbol;
        action = "SELL";
        brokerTrade();
    }

    /**
     * position indexes portfolio.stocks as given by the swipe menu. Alert entries are removed on
     * the server by deleteAlert on a background thread and only in memory here; regular entries
     * are removed and the whole data model is saved.
     */
    public void delete(int position){
        if( portfolio.isAlert ){
            deleteAlert( portfolio.stocks.get(position).alert.getString("id"), DataModel.getDataModel().getToken() );
            portfolio.stocks.remove(position);
        }  else {
            portfolio.stocks.remove(position);
            DataModel.save();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses the trade route from the linked broker accounts: none opens account setup, more than
     * one asks the user in a dialog, exactly one trades directly.
     */
    public void brokerTrade() {

        JSONArray accounts = DataModel.getLinkedBrokerList();
        if (accounts.length() == 0) {
            Intent i = new Intent(this, BrokerListActivity.class);

            // A config flag swaps in a different setup screen; only the presence of the key is
            // checked, not its value.
            if( DataModel.sConf != null && DataModel.sConf.has("FIDELITY_ADS_ENABLED") ) {
                i = new Intent(this, FidelityAccountSetup.class);
            }
            startActivity(i);
        } else {
            if (accounts.length() > 1) {
                selectAccount();
            } else {
                tradeWithAccount(accounts.getJSONObject(0));
            }

        }
    }

    /**
     * Starts the trade screen with the ticker, the account's name as broker and the side taken
     * from the fields.
     */
    public void tradeWithAccount(JSONObject account) {
        Intent i = new Intent(this, BrokerTradeActivity.class);
        i.putExtra("ticker", symbol);
        i.putExtra("broker", account.getString("name"));
        i.putExtra("action", action );
        startActivity(i);
    }

    /**
     * Account names are listed in JSON order, so the dialog's which index maps straight back into
     * accounts; accounts is final because the click listener reads it later.
     */
    public void selectAccount() {

        final JSONArray accounts = DataModel.getLinkedBrokerList();

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < accounts.length(); i++)
            list.add(accounts.getJSONObject(i).getString("name"));

        final CharSequence[] accountList = (CharSequence[]) list.toArray(new String[]{});

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select an account");

        builder.setItems(accountList, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                tradeWithAccount(accounts.getJSONObject(which));
            }
        });
        builder.show();
    }

    private void updateRow(View row, Stock stock ){

        RelativeLayout changeLayout = (RelativeLayout)row.findViewById(R.id.change);
        TextView t1 = (TextView) row.findViewById(R.id.tick);
        TextView t1a = (TextView) row.findViewById(R.id.companyName);
        TextView t2 = (TextView) row.findViewById(R.id.lastPrice);
        TextView t3 = (TextView) row.findViewById(R.id.lastTime);
        TextView t4 = (TextView) row.findViewById(R.id.changeValue);
        TextView t5 = (TextView) row.findViewById(R.id.changePct);
        TextView t6 = (TextView) row.findViewById(R.id.afterHourQuotes);

        if( isPopup == false ) {
            t1.setTextColor(Color.BLACK);
            t2.setTextColor(Color.BLACK);

            t1a.setTextColor(Color.BLACK);
            t3.setTextColor(Color.BLACK);
            t6.setTextColor(Color.BLACK);
        } else {
            t6.setTextColor(Color.WHITE);
        }

        Stock s = Stock.getStock(stock.symbol );
        
	    // update after hour's quotes
	    if( Utils.isUSMktOpen() == false &&
	        s.extPrice.length() > 1 && s.extChangePct.length() > 1 && s.extChange.length() > 1 && s.extTime.length() > 1) {
	    	t6.setVisibility(View.VISIBLE);
	    	t1a.setVisibility(View.GONE);
	    	t3.setVisibility(View.INVISIBLE);
	    	String color = "";
	    	if(s.extChange.startsWith("-") ) color = "#a21603";
	    	else color = "#048d15";
	    	
	    	String pcc = "";
	    	if( s.extChangePct.indexOf('%') <= 0 ) pcc = "%";
	    	
	    	t6.setText(Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>",s.getExtTime(), s.extPrice, color, s.extChange, s.extChangePct, pcc)));
	    } else {
	    	t1a.setVisibility(View.VISIBLE);
	    	t3.setVisibility(View.VISIBLE);
	    	t6.setVisibility(View.GONE);
	    }

        if( stock.quantity != null && stock.quantity != 0 ){
            row.findViewById(R.id.positionView).setVisibility(View.VISIBLE);
            TextView pv = (TextView)row.findViewById(R.id.lblPosition );
            pv.setText(String.format("%.0f @ %.2f", stock.quantity, stock.avgPrice ));

            pv = (TextView)row.findViewById(R.id.lblMktValue );
            pv.setText(String.format("Mkt Value: %.2f", stock.getMktValue() ));

            pv = (TextView)row.findViewById(R.id.lblPl );
            pv.setText(String.format("P/L:%.2f", stock.getUPL() ));
            TextView pv2 = (TextView)row.findViewById(R.id.lblDayPl );
            pv2.setText(String.format("Day's P/L:%.2f", stock.getDaysUPL() ));

            if( stock.getUPL() > 0 ) pv.setTextColor(Color.rgb(71,139,4));
            else pv.setTextColor(Color.rgb(183,21,21));

            if( stock.getDaysUPL() > 0 ) pv2.setTextColor(Color.rgb(71,139,4));
            else pv2.setTextColor(Color.rgb(183,21,21));

        } else {
            row.findViewById(R.id.positionView).setVisibility(View.GONE);
        }
        String symLabel = s.symbol;

        // index
        if( symLabel.charAt(0) == '^' ) symLabel = symLabel.substring(1);
        // forex
        else if( symLabel.indexOf('=') > 0 ){
            symLabel = symLabel.substring(0, symLabel.indexOf('=') );
        }

        if( s.isOption == false ) {
            t1.setText(symLabel);
            t1a.setText(s.name);
        } else {
            JSONObject o = s.getOptionData();
            t1.setText(o.getString("symbol") + " " + o.getString("right"));
            t1a.setText(String.format("%s/%s/%s %s %s", o.getString("year"),o.getString("month"),o.getString("day"), o.getString("strike"), o.getString("right")));
        }

        String color = "";
        if( s.priceDiff > 0 ) color = "#037b12";
        else if( s.priceDiff < 0 ) color = "#a21603";

        String rendered = s.last;
        try {
            rendered = String.format("%s<font color='%s'>%s</font>",
                    s.last.substring(0, s.priceDiffInd),
                    color,
                    s.last.substring(s.priceDiffInd));
        } catch( Exception ex ) {}

        t2.setText( Html.fromHtml(rendered) );
        t3.setText(s.getTime());


        boolean noPluMinus = s.change.indexOf('+') < 0 && s.change.indexOf('-') < 0;
        String pcc = "";

        if( noPluMinus ) pcc = "+";

        t4.setText(pcc + s.change);

        String pct = "";
        if( s.changePct.indexOf('%') <= 0 ) pct = "%";
        t5.setText(pcc + s.changePct + pct);
        if( s.getChangeValue() > 0 ) changeLayout.setBackgroundResource(R.drawable.gshape);
        else changeLayout.setBackgroundResource(R.drawable.rshape);

        View bid = row.findViewById(R.id.askBidView);

        if( s.hasAskBid() ){

            bid.setVisibility(View.VISIBLE);
            TextView askLabel = (TextView) row.findViewById(R.id.askLabel);
            TextView bidLabel = (TextView) row.findViewById(R.id.bidLabel);

            askLabel.setTextColor(Color.BLACK);
            bidLabel.setTextColor(Color.BLACK);

            TextView ask = (TextView) row.findViewById(R.id.askView);
            TextView bidView = (TextView) row.findViewById(R.id.bidView);

            ask.setTextColor(Color.BLACK);
            bidView.setTextColor(Color.BLACK);

            ask.setText(String.format("%s x %s", s.askPrice, s.askSize));
            bidView.setText(String.format("%s x %s", s.bidPrice, s.bidSize));
        }
        else {
            bid.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the list: pull-to-refresh, swipe menu creation and clicks, the adapter that binds rows
     * from portfolio, and row taps. It runs from onStart and after each futures load, so each call
     * builds a new SwipeController and adapter and replaces the previous ones.
     */
    public void setListAction(){

        listView = (ListView) findViewById(R.id.stocklist);
        // Shared between the list and every swipeable row; rows register their position with it
        // and the delete button reads that position back.
        final SwipeController spc = new SwipeController();
        
        if( listView instanceof SwipeMenuListView){
            ((SwipeMenuListView) listView).setListener(new PullRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pulling the futures list fetches it again. An empty list has nothing to
                    // stream, so its refresh ends at once; otherwise streaming starts and the
                    // handler's "start" message ends the refresh.
                    if (portfolio.name.equals( DataModel.getDataModel().future.name) ) {
                        loadFutures();
                        return;
                    }

                    if (portfolio.stocks.size() == 0) {
                        ((PullRefreshListView) listView).onCompleteRefreshing();
                    } else startStream();

                }
            });

            ((SwipeMenuListView) listView).setSwipeController(spc);
        }

       final StockListActivity activity = this;
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu, int position) {

                // Lists marked notTradable get no items, so their rows show no swipe menu.
                if( portfolio.notTradable ) return;
                // create "buy" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(67,148,13)));
                // set item width
                openItem.setWidth((int)dpToPx(90, activity));
                // set item title
                openItem.setTitle("BUY");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "sell" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249,63, 37)));
                // set item width
                deleteItem.setWidth((int)dpToPx(90, activity));
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle("SELL");
                // add to menu
                menu.addMenuItem(deleteItem);
                
                // create "delete" item
                deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(204, 204, 204 )));
                // set item width
                deleteItem.setWidth((int)dpToPx(90, activity));
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // The order in which items are added sets the index that onMenuItemClick receives:
                // BUY 0, SELL 1, Delete 2; reordering the items needs the switch below changed
                // too.
                deleteItem.setTitle("Delete");
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        ((SwipeMenuListView) listView).setMenuCreator(creator);

        // listen to item click events
        ((SwipeMenuListView) listView).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // position indexes the portfolio's entries directly; the entry is passed to buy or
                // sell only for its symbol.
                Stock stock = portfolio.getStock(position);
                switch (index) {
                    case 0: // BUY
                        buy(stock);
                        break;
                    case 1: // SELL
                        sell(stock);
                        break;

                    case 2: // DELETE
                        delete(position);
                        break;

                }
                // Returning false lets the swipe list close the menu after the action.
                return false;
            }
        });

        // The one-element array only satisfies the ArrayAdapter constructor; count, item and view
        // are overridden to read portfolio live, so changes to portfolio.stocks show after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, new String[1]  ) {
            @Override
            public int getCount() {
                return portfolio.stocks.size();
            }

            @Override
            public String getItem(int position) {
                // getItem returns a symbol from getStockList, while getView reads the entry with
                // getStock(position).
                return portfolio.getStockList().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {

                // Each row uses two Stock objects: stock is the portfolio entry (quantity, average
                // price, alert) and s is the shared quote for its symbol from Stock.getStock
                // (prices, times, ask and bid).
                Stock stock = portfolio.getStock(position);
                Stock s = Stock.getStock(stock.symbol );

                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A new row is inflated by kind, and symbols starting with '-' are section headers
                // such as those loadFutures adds. Recycled rows are checked again below because a
                // recycled row may be of the other kind.
                if (row == null) {
                    if (stock.symbol.charAt(0) == '-') {
                        row = inflater.inflate(R.layout.list_section, parent, false);
                    } else {
                        row = inflater.inflate(R.layout.list_stock_item, parent, false);
                    }
                }

                // Only stock rows have alertView; for alert lists it shows the alert's trigger or
                // creation time and its text.
                View v = row.findViewById(R.id.alertView);
                if( v != null ){
                    if( portfolio.isAlert ) {
                        v.setVisibility(View.VISIBLE);

                        TextView triggerTime = (TextView) v.findViewById(R.id.lblAlertTime);
                        TextView alertText = (TextView) v.findViewById(R.id.lblAlertText);

                        JSONObject alert = stock.alert;

                        // Strike-through is cleared first because a recycled row keeps the paint
                        // flags of a triggered alert it showed before; it is set again only when
                        // triggerTime exists.
                        triggerTime.setPaintFlags(triggerTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        alertText.setPaintFlags(alertText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        if (alert.has("triggerTime")) {
                            triggerTime.setText("Triggered at: " + alert.getString("triggerTime"));

                            triggerTime.setPaintFlags(triggerTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            alertText.setPaintFlags(triggerTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else if (alert.has("createTime")) {
                            triggerTime.setText("Created at: " + alert.getString("createTime"));
                        }


                        alertText.setText(alert.getString("text"));
                    } else v.setVisibility(View.GONE);

                }

                final View view = row;
                Button delButton = (Button )view.findViewById(R.id.delButton);
                Portfolio curList = portfolio;
                
                // Rows get swipe-to-delete wiring when the list is editable and the row has a
                // delete button, or when this is an alert list.
                if( ( delButton != null && curList.editable) || curList.isAlert ){

                	SwipeListItemView siview = (SwipeListItemView) view;
                    siview.setSwipeController(spc);
                    // setRow records this position so that the delete button can get it back from
                    // spc.getPreparedRow after the swipe.
                    siview.setRow(position);


                    delButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row deleted is the one the controller prepared through the
                            // swipe, not a position captured by this listener; reset runs before
                            // the removal and redraw.
                            int curRow = spc.getPreparedRow();

                            spc.reset();

                            if( portfolio.isAlert ){
                                JSONObject alert = portfolio.stocks.get(curRow).alert;
                                deleteAlert( alert.getString("id"), DataModel.getDataModel().getToken() );
                                portfolio.stocks.remove(curRow);
                            }  else {
                                portfolio.stocks.remove(curRow);
                                DataModel.save();
                            }

                            adapter.notifyDataSetChanged();
                            updateSummary();
                        }
                    });
                }

                // Section headers return early with the label minus its '-' prefix, e.g. "-Energy"
                // shows "Energy"; a recycled stock row without section_label is replaced by a new
                // section layout.
                if( stock.symbol.charAt(0) == '-') {// section header

                    TextView sectionLabel = (TextView) row.findViewById(R.id.section_label);
                    if( sectionLabel == null ){
                        row = inflater.inflate(R.layout.list_section, parent, false);
                        sectionLabel =  (TextView) row.findViewById(R.id.section_label);
                    }
                    sectionLabel.setText(stock.symbol.substring(1));
                    return row;
                } else {
                    TextView sectionLabel = (TextView) row.findViewById(R.id.section_label);
                    // A recycled section row has section_label, so a stock layout is inflated in
                    // its place before binding.
                    if( sectionLabel != null ) {
                        row = inflater.inflate(R.layout.list_stock_item, parent, false);
                    }
                }

                RelativeLayout changeLayout = (RelativeLayout)row.findViewById(R.id.change);
                TextView t1 = (TextView) row.findViewById(R.id.tick);
                TextView t1a = (TextView) row.findViewById(R.id.companyName);
                TextView t2 = (TextView) row.findViewById(R.id.lastPrice);
                TextView t3 = (TextView) row.findViewById(R.id.lastTime);
                TextView t4 = (TextView) row.findViewById(R.id.changeValue);
                TextView t5 = (TextView) row.findViewById(R.id.changePct);
                TextView t6 = (TextView) row.findViewById(R.id.afterHourQuotes);

                // isPopup comes from the base class; in normal mode the text is forced black, in
                // popup mode only the extended-hours line is set white.
                if( isPopup == false ) {
                    t1.setTextColor(Color.BLACK);
                    t2.setTextColor(Color.BLACK);

                    t1a.setTextColor(Color.BLACK);
                    t3.setTextColor(Color.BLACK);
                    t6.setTextColor(Color.BLACK);
                } else {
                    t6.setTextColor(Color.WHITE);
                }
                
        	    // update after hour's quotes
        	    if( Utils.isUSMktOpen() == false &&
        	        s.extPrice.length() > 1 && s.extChangePct.length() > 1 && s.extChange.length() > 1 && s.extTime.length() > 1) {
        	    	// Extended-hours quotes show only while the US market is closed and all four
        	    	// ext fields are longer than one character. The line then replaces the company
        	    	// name, and the time is hidden but keeps its space. A leading '-' on extChange
        	    	// picks red, otherwise green, and '%' is appended when extChangePct has none
        	    	// after its first character.
        	    	t6.setVisibility(View.VISIBLE);
        	    	t1a.setVisibility(View.GONE);
        	    	t3.setVisibility(View.INVISIBLE);
        	    	String color = "";
                    if (s.extChange.startsWith("-")) color = "#a21603";
                    else color = "#048d15";

                    String pcc = "";
                    if (s.extChangePct.indexOf('%') <= 0) pcc = "%";
        	    	
        	    	t6.setText(Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>",s.getExtTime(), s.extPrice, color, s.extChange, s.extChangePct, pcc)));
        	    } else {
        	    	t1a.setVisibility(View.VISIBLE);
        	    	t3.setVisibility(View.VISIBLE);
        	    	t6.setVisibility(View.GONE);
        	    }

                // The tag carries the portfolio entry so that onItemClick can get the symbol from
                // the tapped view.
                row.setTag( stock );

                // The position block shows only for a non-null, non-zero quantity, e.g. quantity
                // 10 and avgPrice 12.5 render "10 @ 12.50"; P/L values above zero are green, zero
                // or below red.
                if( stock.quantity != null && stock.quantity != 0 ){
                    row.findViewById(R.id.positionView).setVisibility(View.VISIBLE);
                    TextView pv = (TextView)row.findViewById(R.id.lblPosition );
                    pv.setText(String.format("%.0f @ %.2f", stock.quantity, stock.avgPrice ));

                    pv = (TextView)row.findViewById(R.id.lblMktValue );
                    pv.setText(String.format("Mkt Value: %.2f", stock.getMktValue() ));

                    pv = (TextView)row.findViewById(R.id.lblPl );
                    pv.setText(String.format("P/L:%.2f", stock.getUPL() ));
                    TextView pv2 = (TextView)row.findViewById(R.id.lblDayPl );
                    pv2.setText(String.format("Day's P/L:%.2f", stock.getDaysUPL() ));

                    if( stock.getUPL() > 0 ){ 
                        pv.setTextColor(Color.rgb(71,139,4));
                    }
                    else pv.setTextColor(Color.rgb(183,21,21));

                    if( stock.getDaysUPL() > 0 ) pv2.setTextColor(Color.rgb(71,139,4));
                    else pv2.setTextColor(Color.rgb(183,21,21));

                } else {
                    row.findViewById(R.id.positionView).setVisibility(View.GONE);
                }
                // The display label drops index and forex marks: "^ABC" becomes "ABC" and
                // "ABCDEF=X" becomes "ABCDEF"; an '=' at index 0 is left in place.
                String symLabel = s.symbol;

                // index
                if( symLabel.charAt(0) == '^' ) symLabel = symLabel.substring(1);
                // forex
                else if( symLabel.indexOf('=') > 0 ){
                    symLabel = symLabel.substring(0, symLabel.indexOf('=') );
                }

                // Options show underlying and right as the ticker and a year/month/day strike
                // right line in place of the company name.
                if( s.isOption == false ) {
                    t1.setText(symLabel);
                    t1a.setText(s.name);
                } else {
                    JSONObject o = s.getOptionData();
                    t1.setText(o.getString("symbol") + " " + o.getString("right"));
                    t1a.setText(String.format("%s/%s/%s %s %s", o.getString("year"),o.getString("month"),o.getString("day"), o.getString("strike"), o.getString("right")));
                }

                // priceDiffInd splits last into an unchanged prefix and a colored suffix: last
                // "123.45" with index 4 gives "123." plus "45" in green when priceDiff is above
                // zero, red below it, uncolored at zero. An index past the end makes substring
                // throw, and the catch keeps the plain price.
                String color = "";
                if( s.priceDiff > 0 ) color = "#037b12";
                else if( s.priceDiff < 0 ) color = "#a21603";

                String rendered = s.last;
                try {
                   rendered =  String.format("%s<font color='%s'>%s</font>",
                            s.last.substring(0, s.priceDiffInd),
                            color,
                            s.last.substring(s.priceDiffInd));
                } catch(Exception ex){}

                t2.setText( Html.fromHtml(rendered) );
                t3.setText(s.getTime());

                
                // A change with no sign gets '+' on both values: change "1.20" and changePct "0.5"
                // become "+1.20" and "+0.5%"; '%' is added only when the text has none after its
                // first character.
                boolean noPluMinus = s.change.indexOf('+') < 0 && s.change.indexOf('-') < 0;
                String pcc = "";

                if( noPluMinus ) pcc = "+";
                
                t4.setText(pcc + s.change);    

                String pct = "";
                if( s.changePct.indexOf('%') <= 0 ) pct = "%";
                t5.setText(pcc + s.changePct + pct);
                // The change box is green for a positive change value and red for zero or
                // negative.
                if( s.getChangeValue() > 0 ) changeLayout.setBackgroundResource(R.drawable.gshape);
                else changeLayout.setBackgroundResource(R.drawable.rshape);

                View bid = row.findViewById(R.id.askBidView);
                
                // Ask and bid show as "price x size" only when the quote has them.
                if( s.hasAskBid() ){

                    bid.setVisibility(View.VISIBLE);
                    TextView askLabel = (TextView) row.findViewById(R.id.askLabel);
                    TextView bidLabel = (TextView) row.findViewById(R.id.bidLabel);
                    
                    askLabel.setTextColor(Color.BLACK);
                    bidLabel.setTextColor(Color.BLACK);

                    TextView ask = (TextView) row.findViewById(R.id.askView);
                    TextView bidView = (TextView) row.findViewById(R.id.bidView);
                    
                    ask.setTextColor(Color.BLACK);
                    bidView.setTextColor(Color.BLACK);

                    ask.setText(String.format("%s x %s", s.askPrice, s.askSize));
                    bidView.setText(String.format("%s x %s", s.bidPrice, s.bidSize));
                }
                else {
                    bid.setVisibility(View.GONE);
                }

                // s.view points at the view just bound for this symbol; the list may later recycle
                // that view for another symbol.
                s.view = row;

                return row;
            }
        };

        if( listView != null ) {
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Stock s = null;
                    // Swipeable rows wrap the bound view in a SwipeMenuLayout, so the tag is read
                    // from its content view; headers and footers carry no Stock tag and taps on
                    // them are ignored.
                    if( view instanceof SwipeMenuLayout) {
                        s = (Stock)((SwipeMenuLayout) view).getContentView().getTag();
                    }
                    else s = (Stock)view.getTag();

                    if( s == null ) return;
                    Intent intent = new Intent(activity, StockDetailView.class);
                    intent = new Intent(activity, StockDetailActivity.class);
                    intent.putExtra("ticker", s.symbol );
                    startActivity(intent);
                }
            });
        }
    }

    public void onTrade( View view ){
       Intent intent = new Intent(this, AccountLinkActivity.class);
       startActivity(intent);
    }

    public void onDelete( View view ){
    }

    public void onSell( View view ){
        Intent intent = new Intent(this, AccountLinkActivity.class);
        startActivity(intent);
    }

    /**
     * Totals come from the portfolio; a zero cost base hides the panel. P/L values above zero are
     * green and all others red, so exactly zero shows red.
     */
    public void updateSummary(){
        View summaryView = findViewById(R.id.portfolioSummary);

        Portfolio list = portfolio;
        TextView costTotal = (TextView) findViewById(R.id.valCostTotal);
        double costBase = list.getCostBase();

        if( costBase == 0 ) {
            summaryView.setVisibility(View.GONE);
            return;
        }
        else summaryView.setVisibility(View.VISIBLE);

        costTotal.setText(String.format("%.2f", costBase));
        TextView mktValue = (TextView) findViewById(R.id.valMktValueTotal);
        mktValue.setText(String.format("%.2f", list.getMktValue()));


        TextView pl = (TextView) findViewById(R.id.valPLTotal);
        double upl = list.getUPL();
        pl.setText(String.format("%.2f", upl));

        if( upl > 0 ) pl.setTextColor(Color.rgb(71,139,4));
        else pl.setTextColor(Color.rgb(183,21,21));

        TextView dayPL = (TextView) findViewById(R.id.valDayPLTotal);
        double day_upl = list.getDayUPL();
        dayPL.setTextColor( day_upl > 0 ? Color.rgb(71,139,4) :  Color.rgb(183,21,21) );
        dayPL.setText(String.format("%.2f", day_upl));
    }

    /**
     * Lists that are neither editable nor the alert list get no menu (false). The alert menu wins
     * when the current list is the alert list, even if portfolio is editable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if( portfolio.editable == false && DataModel.getDataModel().getCurList().isAlert == false )
            return false;
        
        if( DataModel.getDataModel().getCurList().isAlert )
            getMenuInflater().inflate(R.menu.menu_alert, menu);
        else if( portfolio.editable == true)
            getMenuInflater().inflate(R.menu.activity_stock_list, menu);

        return true;
    }

    /**
     * Fetches futures in the background and rebuilds the list on the main thread. The response
     * holds groups, each with a name and items; each item becomes a Stock whose symbol is the
     * description, with value, time, change and changePct stored as text.
     */
    public void loadFutures(){
        AsyncTask task = new AsyncTask(){

            @Override
            protected Object doInBackground(Object... params) {

            try {
                String url = DataModel.getServiceUrl() + "/usage?cmd=future";
                String result = UrlReader.read(url, null);

                JSONObject o = new JSONObject(result);
                JSONArray array = o.getJSONArray("data");
                // The futures are built in a new portfolio, which onPostExecute hands to the shared
                // one on the main thread. Each group adds a "-"-prefixed header entry, which getView
                // renders as a section row.
                Portfolio p = new Portfolio(DataModel.getDataModel().future.name);

                for (int n = 0; n < array.getArray().size(); n++) {
                    JSONObject section = array.getJSONObject(n);
                    String sectionHeader = section.getString("group");

                    JSONArray jsonArray = section.getJSONArray("items");

                    p.addStock("-" + sectionHeader);

                    for (int i = 0; i < jsonArray.getArray().size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Stock s = new Stock(jsonObject.getString("description"));
                        s.last = jsonObject.getString("value");
                        s.lastTime = jsonObject.getString("time");
                        s.change = jsonObject.getString("change");
                        s.changePct = jsonObject.getString("changePct");
                        p.addStock(s);
                    }
                }
                return p;

            }catch(Exception e ){
                // Any failure, network or JSON, shows a message and returns null, which
                // onPostExecute treats as no new data.
                Utils.showMsg("Network error: Load futures failed", Style.ALERT);
            }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Only a successful load replaces the shared futures list. setListAction and
                // refresh completion run either way, so a failed pull-to-refresh still ends and
                // the old rows stay.
                if (o != null) DataModel.getDataModel().future.setStocks(((Portfolio) o).stocks);
                setListAction();
                if( listView != null ) ((SwipeMenuListView) listView).onCompleteRefreshing();
            }
        };

        task.execute();
    }

    @Override
    public void onStart(){
        Log.d("StockList", "onStart");

        super.onStart();

        // The futures list is loaded rather than streamed, with no empty hint and no stream icon;
        // it returns before the help and ads steps below.
        if (portfolio.name.equals(DataModel.getDataModel().future.name)) {
            findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);

            ImageView iv = (ImageView)findViewById(R.id.streamicon);
            iv.setVisibility(View.GONE);

            updateSummary();
            loadFutures();
            return;
        }

        try {
            setListAction();
            // Alert lists get their entries from the alert service; loadAlerts starts streaming
            // once they arrive.
            if (DataModel.getDataModel().getCurList().isAlert == true) {
                findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);
                updateSummary();
                loadAlerts();
                return;
            }


            // An empty list shows the hint and starts no stream; returning here also skips the
            // help and ads steps below.
            if (portfolio.stocks.size() == 0) {
                findViewById(R.id.txtEmptyHint).setVisibility(View.VISIBLE);
                updateSummary();
                return;
            } else {
                findViewById(R.id.txtEmptyHint).setVisibility(View.GONE);
            }

            startStream();
            updateSummary();

            // When the streamer is already connected, the icon turns green at once instead of
            // waiting for a handler message.
            if( DataStreamer.isConnected() ){
                // set stream connected image
                ImageView iv = (ImageView)findViewById(R.id.streamicon);          				
				iv.setImageDrawable(getResources().getDrawable(R.drawable.greenicon));
            }
        } catch (Exception e) {
            ExceptionReport.report(e);
        }

        // Help demo: after a short background sleep, onPostExecute on the main thread opens the
        // swipe menu of list position 1 to show the gesture.
        AsyncTask task = new AsyncTask(){

            @Override
            protected Object doInBackground(Object... params) {

                try {
                    Thread.sleep(3);
                }catch(Exception e ){}

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                ((SwipeMenuListView)listView).smoothOpenMenu(1);
            }
        };

        // The first run plays the swipe demo once and records HELP_PLAYED. Later runs count starts
        // in HELP_SHOW_TIMES (missing counts as 1, otherwise the stored value plus 1); the toast
        // shows while the count is below 5, so on counts 1 to 4, and the counter keeps rising
        // after that.
        if (DataModel.getDataModel().getAttr("HELP_PLAYED" ) == null ){
            task.execute();
            DataModel.getDataModel().setAttr("HELP_PLAYED", "true" );
        } else{
            String attr = DataModel.getDataModel().getAttr("HELP_SHOW_TIMES");
            int showTimes = 0;
            if( attr == null ) showTimes = 1;
            else {
                showTimes = Integer.parseInt(attr) + 1;
            }
            attr = "" + showTimes;

            if( showTimes < 5) Toast.makeText(getApplicationContext(),"Swipe left to trade",Toast.LENGTH_LONG).show();
            DataModel.getDataModel().setAttr("HELP_SHOW_TIMES",attr);
        }

        // The false call adds the native content ad as a header; the true call adds the WebView
        // footer. A later onStart keeps the ads the first one added.
        if (listView.getFooterViewsCount() == 0) {
            loadAds(false);
            loadAds(true);
        }
    }

    /**
     * isButtom true adds a WebView footer that loads an ad page and returns; false requests a
     * native content ad and adds it as a list header when it loads.
     */
    private void loadAds(boolean isButtom) {

        if( isButtom ){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            WebView wv1 = (WebView)inflater.inflate(R.layout.adview, null,  false );
            listView.addFooterView(wv1);
            wv1.loadUrl("https://www.quotes-app.example/ads.html");
            wv1.getSettings().setDomStorageEnabled(true);
            wv1.getSettings().setJavaScriptEnabled(true);

            // Links are checked before the WebView follows them: one with "/aclk?" found past
            // index 0 and within the first 50 characters is opened with ACTION_VIEW, and returning
            // true stops the WebView from loading it; other links load inside the WebView.
            wv1.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    String url = request.getUrl().toString();

                    int index = url.indexOf("/aclk?");

                    // ad clicks open in an external viewer
                    if (url != null && index > 0 && index < 50 ) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            return;
        }

        String tag = "ca-app-pub-0000000000000000/0000000000";
        if( isButtom ) tag = "ca-app-pub-0000000000000000/1111111111";

        // The loader is built for the chosen ad unit; the listener inflates an ad view, fills it
        // through AdsUtil and adds it to the list.
        AdLoader.Builder builder = new AdLoader.Builder(this, tag);

        if( isButtom ){
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    NativeAppInstallAdView adView = null;
                    adView = (NativeAppInstallAdView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_app_install_ad, null, false);
                    AdsUtil.populateInstallAd(adView, appInstallAd);

                    if( isButtom )listView.addFooterView(adView);
                    else listView.addHeaderView(adView);
                }});
        }else {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    NativeContentAdView adView = null;
                        adView = (NativeContentAdView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_content_add, null, false);
                        AdsUtil.populateContentAd(adView, contentAd);

                    if( isButtom ) listView.addFooterView(adView);
                    else listView.addHeaderView(adView);
                }
            });

        }

        AdLoader adLoader = builder.build();

        AdRequest.Builder arbuilder = new AdRequest.Builder();
        AdRequest adRequest = arbuilder.build();
        // loadAd returns at once; the header appears whenever the listener fires, after the list
        // is already showing.
        adLoader.loadAd(adRequest);
    }

    /**
     * DataStreamer gets the handler and the portfolio to stream; quote and status messages then
     * arrive at updater.
     */
    public void startStream(){

        DataStreamer.start(updater, portfolio);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Streaming stops while the activity is paused and is started again from onResume.
        DataStreamer.stopStream();
        Log.d("StockList", "onStop");
    }

    @Override
    public void onResume(){
        super.onResume();
        // the lists that onStart streams: not the futures, not an empty list
        if (!portfolio.name.equals(DataModel.getDataModel().future.name) && portfolio.stocks.size() > 0) startStream();
    }

    /**
     * The remove command is sent with token and id on a new thread because UrlReader.read does
     * network I/O, which Android does not allow on the main thread. The response is not read, so
     * the local removal goes ahead whatever the server returns.
     */
    private void deleteAlert( final String id, final String token ){

        Thread t = new Thread(){
            public void run(){
                UrlBuilder builder = new UrlBuilder(DataModel.getDataModel().getAlertUrl());
                String url = builder.addParam("token", token ).addParam("id", id).addParam("cmd", "remove").addParam("product", "android.StockTracker").build();
                UrlReader.read(url, null );
            }
        };

        t.start();
    }

    private  void sortList(){

    }

    /**
     * Reads the alert list on a worker thread and hands the raw text to a Handler created here on
     * the main thread, which parses it and rebuilds the shared alerts portfolio; a null response
     * changes nothing.
     */
    private void loadAlerts(  ) {

        String token = DataModel.getDataModel().getToken();

        UrlBuilder builder = new UrlBuilder(DataModel.getDataModel().getAlertUrl());
        final String url = builder.addParam("token", token ).addParam("cmd", "list").addParam("product", "android.StockTracker").build();

       final Activity activity = this;

        final Handler h = new Handler() {
            public void handleMessage(Message msg) {
                String r1 = (String)msg.obj;

                if( r1 != null ){
                    // An "error" key in the response shows its text in a dialog and leaves the
                    // list as it was.
                    JSONObject o = new JSONObject(r1);
                    if (o.has("error")) {
                        new AlertDialog.Builder(activity)
                            .setTitle("Error")
                            .setMessage(o.getString("error"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Ok", null)
                            .show();
                        return;
                    }

                    JSONArray alerts = o.getJSONArray("alerts" );


                    Portfolio alertList = DataModel.getDataModel().getAlerts();
                    // The shared alerts portfolio is cleared and refilled. Each alert is attached
                    // to the shared quote for its tick, and a separate row Stock carries that one
                    // alert, so a symbol with two alerts gets two rows.
                    alertList.clear();
                    alertList.isAlert = true;

                    for( int i = 0; i < alerts.length(); i++){
                        JSONObject alert = (JSONObject)alerts.get(i);
                        String symbol = alert.getString("tick");
                        Stock s = Stock.getStock(symbol);
                        s.addAlert(alert);

                        s = new Stock( symbol );
                        s.alert = alert;

                        alertList.addStock(s, true);
                    }

                    // Rows redraw first, then streaming starts so that the alert rows get live
                    // quotes.
                    adapter.notifyDataSetChanged();
                    startStream();
                }
            }
        };

        Thread t = new Thread() {
            public void run() {

                // The result, possibly null, goes back to the main thread through h.
                String data = UrlReader.read( url, null );
                Message m = new Message();
                m.obj = data;
                h.sendMessage(m);
            }
        };

        t.start();
    }

    /**
     * Alert lists open the alert form, other lists open the ticker search with srcView
     * "stocklist"; both use request code 1.
     */
    public void addStock(){

        if( DataModel.getDataModel().getCurList().isAlert ){
           Intent intent = new Intent(this, AlertsAddActivity.class);
            startActivityForResult(intent, 1);
            return;
        }

        Intent intent = new Intent(this, TickSearchActivity.class);
        intent.putExtra("srcView", "stocklist");
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the current list's symbols to the editor as a string array list extra.
     */
    public void editList(){
        Intent intent = new Intent(this, EditPorffoliotActivity.class);

       intent.putStringArrayListExtra("list", (java.util.ArrayList)DataModel.getDataModel().getCurList().getStockList());

        startActivityForResult(intent, 1);
    }

    /**
     * alertAdd and menuAdd both go to addStock, which picks the screen by list type.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.alertAdd:
                addStock();
                return true;

            case R.id.menuSort:
                sortList();
                return true;

            case R.id.menuAdd:
                addStock();
                return true;

            case R.id.menuEdit:
                editList();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
