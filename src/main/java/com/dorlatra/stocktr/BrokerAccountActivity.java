/*
 * Shows one broker account's totals and its positions and open orders in a swipeable list, and
 * keeps their quotes live. onStart parses the broker JSON cached in DataModel. It either renders
 * that at once or starts trader.loadPosition on a worker thread, whose report reaches hand and
 * then onLoadInfo. onLoadInfo rebuilds the portfolio, the totals, the list wiring, the quote
 * stream and the account menu. Picking an account from the menu swaps defaultAccount in info and
 * reloads. Swipe buttons and row taps lead to the trade screen, order cancellation or a detail
 * screen, while PriceUpdateHandler refreshes totals and flashes changed rows as stream messages
 * arrive.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.SwipeController;

import data.DataModel;
import data.DataStreamer;
import data.Portfolio;
import data.Stock;
import data.TradeIt;

import java.util.List;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class BrokerAccountActivity extends BaseActivity {
	/**
	 * Hex forms of the same red and green as RED_COLOR and GREEN_COLOR, for use inside HTML font
	 * tags that are passed to Html.fromHtml.
	 */
	static String RED="#a21603", GREEN="#037b12";
	static int RED_COLOR = Color.rgb(162, 22, 3), GREEN_COLOR = Color.rgb(3, 123, 18);
	TradeIt trader = new TradeIt(this);
	/**
	 * Null until onCreateOptionsMenu runs; it is kept so onLoadInfo can rebuild the account items
	 * once an asynchronous load finishes.
	 */
	Menu menu;
	Handler updater;
	String broker;
	/**
	 * Parsed broker JSON; the code reads its "accounts" array and its "defaultAccount" object, and
	 * it is replaced in onStart and onLoadInfo.
	 */
	JSONObject info;
	ProgressDialog progress;
	/**
	 * Filled from the chosen account by setAccountData in onLoadInfo; onCreate marks it not
	 * editable.
	 */
	Portfolio portfolio = new Portfolio("");
	/**
	 * Same list object as portfolio.stocks after onLoadInfo, so swipe positions index rows in
	 * adapter order.
	 */
	List<Stock> positions;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		portfolio.editable = false;
		setContentView(R.layout.activity_broker_account);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with "broker"; that value names the DataModel
		// attribute read in onStart and onLoadInfo.
		broker=extras.getString("broker");
		setTitle(broker);
		// positionsList is tried first; onLoadInfo and setListAction fall back to the stocklist
		// view only while this is null.
		listView = (ListView) findViewById(R.id.positionsList);
	}

	/**
	 * The message content is ignored: any message sent here reloads the screen through onLoadInfo
	 * on the thread that created the handler.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onLoadInfo();
		}
	};
	/**
	 * Touches views, so it must run on the main thread; it is reached from onStart directly or via
	 * hand after a background load.
	 */
	protected void onLoadInfo() {
		if(progress != null){
			if (progress.isShowing())
				progress.dismiss();
		}
		View stockList = findViewById(R.id.stocklist);
		if(listView == null)
			listView = (ListView) stockList;		
		// Ends the pull-to-refresh animation started by the list's refresh listener, which had
		// called loadAccount.
		if(listView instanceof SwipeMenuListView)
			((SwipeMenuListView) listView).onCompleteRefreshing();
		// Re-parses from DataModel rather than reusing info, so info and portfolio reflect what is
		// stored there now.
		String json = DataModel.getDataModel().getAttr(broker);
		info = new JSONObject(json);
		portfolio.setAccountData(info.getJSONObject("defaultAccount"));
		positions = portfolio.stocks;

		populateInfo();
		setListAction();
		startStream();
		// Item ids are account array indexes; onOptionsItemSelected uses them to pick the account.
		if(menu != null){
			menu.clear();
			JSONArray accounts = info.getJSONArray("accounts");
			for(int accI=0; accI < accounts.getList().size(); accI ++){
				JSONObject account = accounts.getJSONObject(accI);
				menu.add(0, accI, 0, account.getString("name"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		if(info.has("accounts")){
			menu.clear();
			JSONArray accounts = info.getJSONArray("accounts");
			for(int accI=0; accI < accounts.getList().size(); accI ++){
				JSONObject account = accounts.getJSONObject(accI);
				menu.add(0, accI, 0, account.getString("name"));
			}
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String json = DataModel.getDataModel().getAttr(broker);
		info = new JSONObject(json);
        trader.setJSON(info);
        // trader gets hand as its observer; each message re-reads the broker data through onLoadInfo.
        trader.setObserver(hand);
		// Cached data with both keys is shown at once. Otherwise the positions are fetched off the
		// main thread and shown when trader reports back.
		if(info.has("accounts") && info.has("defaultAccount"))
			onLoadInfo();
		else
			loadAccount();
	}
	
	/**
	 * Returns at once; the result arrives later through the observer handler. Each call starts its
	 * own thread, so repeated refreshes may overlap.
	 */
	public void loadAccount(){
    	Thread thread = new Thread() {
    		public void run() {
            		trader.loadPosition();
			}
	    	};
	    thread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		// Account items use their array index as id, so an id past the end of the array is not an
		// account and is declined.
		int accId = item.getItemId();
		JSONArray accounts = info.getJSONArray("accounts");
		if(accId >= accounts.length()) return false;
		JSONObject account = accounts.getJSONObject(accId);
		// info is changed and handed to trader before loadAccount, so the fetch targets the newly
		// chosen account.
		info.put("defaultAccount",account);
        trader.setJSON(info);
		loadAccount();
		return super.onOptionsItemSelected(item);
	}

	private void populateInfo(){

		if(!info.has("defaultAccount")) return;
		JSONObject defaultAccount = info.getJSONObject("defaultAccount");
		// An open order is not a holding: the totals sum the positions only.
		Portfolio portfolio = new Portfolio("");
		for (Stock s : this.portfolio.stocks) if (s.orderNumber == null) portfolio.stocks.add(s);
		double positionsValue = portfolio.getMktValue();
		// A missing availableCash or buyingPower counts as 0 in the figures.
		double cash = defaultAccount.has("availableCash") ?	defaultAccount.getDouble("availableCash") : 0;
		double buyingPower = defaultAccount.has("buyingPower") ? defaultAccount.getDouble("buyingPower") : 0;
		double totalValue = positionsValue + cash;
		double unrealizedPL = portfolio.getUPL();
		double todaysPL = portfolio.getDayUPL();

		setTitle(broker + " - " + defaultAccount.getString("name"));

		((TextView)findViewById(R.id.txtTotalValue)).setText(String.format("%.2f",totalValue));
		((TextView)findViewById(R.id.txtCash)).setText(defaultAccount.has("availableCash") ? defaultAccount.getString("availableCash") : "");
		((TextView)findViewById(R.id.txtBuyingPower)).setText(String.format("%.2f",buyingPower));
		((TextView)findViewById(R.id.txtPl)).setText(String.format("%.2f",unrealizedPL));
		((TextView)findViewById(R.id.txtDayPl)).setText(String.format("%.2f",todaysPL));
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 90 dp at density 2.0 gives
	 * 180.5, cast to 180.
	 */
	private static float dp2px(int dp, Context ctx) {
	    Resources r = ctx.getResources();
	    return (dp * r.getDisplayMetrics().density)+0.5f;
	}

	/**
	 * Runs on every onLoadInfo, so the refresh listener, swipe handlers and adapter are replaced
	 * on each reload.
	 */
	public void setListAction() {
		View stockList = findViewById(R.id.stocklist);
		if(listView == null)
			listView = (ListView) stockList;
	   	SwipeController mSC = new SwipeController();

		if(listView instanceof SwipeMenuListView) {
			((SwipeMenuListView) listView).setListener(new PullRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadAccount();
				}
			});
			((SwipeMenuListView) listView).setSwipeController(mSC);
		}
		final Activity activity = this;
		// Buttons are added as BUY, SELL, Cancel at indexes 0, 1, 2; onMenuItemClick and
		// shouldSwipe's getMenuItem(2) depend on that order. A notTradable portfolio gets no
		// buttons.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu, int viewType) {
				if(portfolio.notTradable) return;
				SwipeMenuItem buyItem = new SwipeMenuItem(getApplicationContext());
				buyItem.setBackground(new ColorDrawable(Color.rgb(0x43, 0x94, 0x0D)));
				buyItem.setWidth((int)dp2px(90,activity));
				buyItem.setTitle("BUY");
				buyItem.setTitleSize(18);
				buyItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(buyItem);

				SwipeMenuItem sellItem=new SwipeMenuItem(getApplicationContext());
				sellItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				sellItem.setWidth((int)dp2px(90,activity));
				sellItem.setTitleSize(18);
				sellItem.setTitleColor(Color.WHITE);
				sellItem.setTitle("SELL");
				menu.addMenuItem(sellItem);

				SwipeMenuItem cancelItem=new SwipeMenuItem(getApplicationContext());
				cancelItem.setBackground(new ColorDrawable(Color.rgb(0x33, 0x33, 0x33)));
				cancelItem.setWidth((int)dp2px(90,activity));
				cancelItem.setTitle("Cancel");
				cancelItem.setTitleSize(18);
				cancelItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(cancelItem);
			}			
		};
		if(listView == null) return;
		SwipeMenuListView.OnBeforeSwipeListener beforeSwipe = new SwipeMenuListView.OnBeforeSwipeListener() {
			@Override
			public boolean shouldSwipe(int aPos, View aView) {
				try{
					Stock stock = positions.get(aPos - 1);//header offset
					if(stock.symbol.startsWith("-")) return false;
					if(aView instanceof SwipeMenuLayout) {
						// The third button reads Cancel for an open order and Close for a holding,
						// matching what index 2 does on click.
						TextView closeButton = (TextView) ((SwipeMenuLayout)aView).getMenuItem(2);
						if(closeButton != null) {
							if(stock.orderNumber != null) {
								closeButton.setText("Cancel");
							}else{
								closeButton.setText("Close");
							}
						}
					}
					return true;
				}catch(Exception e) {return false;}
			}
		};
		((SwipeMenuListView)listView).setOnBeforeSwipeListener(beforeSwipe);
		((SwipeMenuListView)listView).setMenuCreator(creator);
		((SwipeMenuListView) listView).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				final Stock stock = positions.get(position);
				switch(index) {
					case 0:
						trade(stock, 1);
						break;
					case 1:
						trade(stock, 2);
						break;
					case 2:
						if(stock.orderNumber == null)
							trade(stock, 3);
						else
							cancel(stock);
						break;
				}

				return false;
			}
		});

		// The one-slot backing array is not read by these overrides; the count and items come from
		// portfolio.
		adapter = new ArrayAdapter<String>(this,
                R.layout.basic_list_item, R.id.txtWatchListItem, new String[1]) {
            @Override
            public int getCount(){
				return portfolio.stocks.size();
			}
            
            
            public String getItem(int position) {
				return portfolio.getStockList().get(position);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// refStock is the row entry (quantity, order, alert), while stock is the shared
				// quote object for that symbol that supplies the prices.
				final Stock refStock = portfolio.getStock(position);
				Stock stock = Stock.getStock(refStock.symbol);
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View stockView;
				if(convertView == null)
					stockView = layoutInflater.inflate(R.layout.list_stock_item_new, parent, false);
				else
					stockView = convertView;

				final View section = stockView.findViewById(R.id.section);
				final View contentBody = stockView.findViewById(R.id.content_body);
				// A symbol starting with "-" marks a section header: only its label is shown, with
				// the dash stripped, e.g. "-ABC" shows "ABC".
				if(refStock.symbol.charAt(0) == '-'){
					section.setVisibility(View.VISIBLE);
					contentBody.setVisibility(View.GONE);
				} else{
					section.setVisibility(View.GONE);
					contentBody.setVisibility(View.VISIBLE);
				}

				final View alertView = stockView.findViewById(R.id.alertView);
				if(alertView != null){
					// Alerts show only for alert portfolios; a triggered alert shows its trigger
					// time struck through, otherwise its creation time.
					if(portfolio.isAlert){
						alertView.setVisibility(View.VISIBLE);
						final TextView triggerTime = (TextView) alertView.findViewById(R.id.lblAlertTime);
						final TextView alertText = (TextView) alertView.findViewById(R.id.lblAlertText);
						JSONObject alert = refStock.alert;
						if(alert.has("triggerTime")) {
							triggerTime.setText("Triggered at: " + alert.getString("triggerTime"));
							triggerTime.setPaintFlags(triggerTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							alertText.setPaintFlags(triggerTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						}else if(alert.has("createTime")){
							triggerTime.setText("Created at: " + alert.getString("createTime"));
						}
						alertText.setText(alert.getString("text"));
					}else{
						alertView.setVisibility(View.GONE);
					}
				}
				
				if(refStock.symbol.charAt(0) == '-'){
					((TextView)stockView.findViewById(R.id.section_label)).setText(refStock.symbol.substring(1));
					return stockView;
				}
				
				final RelativeLayout change=(RelativeLayout)stockView.findViewById(R.id.change);
				final	TextView tick=(TextView)stockView.findViewById(R.id.tick);
				final	TextView companyName=(TextView)stockView.findViewById(R.id.companyName);
				final	TextView lastPrice=(TextView)stockView.findViewById(R.id.lastPrice);
				final	TextView lastTime=(TextView)stockView.findViewById(R.id.lastTime);
				final	TextView changeValue=(TextView)stockView.findViewById(R.id.changeValue);
				final	TextView changePct=(TextView)stockView.findViewById(R.id.changePct);
				final TextView afterHourQuotes = (TextView) stockView.findViewById(R.id.afterHourQuotes);
				// Extended quotes appear only while the US market is closed and all four extended
				// fields are longer than one character. "%" is appended unless one is already
				// present after the first character, so "1.2" becomes "1.2%".
				if(!Utils.isUSMktOpen() && stock.extPrice.length()>1 && stock.extChangePct.length()>1 && stock.extChange.length()>1 && stock.extTime.length()>1){ //extended quotes for pre & after market trading
					afterHourQuotes.setVisibility(View.VISIBLE);
					companyName.setVisibility(View.GONE);
					lastTime.setVisibility(View.INVISIBLE);
					String color = stock.extChange.startsWith("-") ? RED:GREEN;
					String extAdd = stock.extChangePct.indexOf('%')>0 ? "":"%";
					afterHourQuotes.setText(Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>",stock.getExtTime(),stock.extPrice, color, stock.extChange, stock.extChangePct, extAdd)));
				}else{
					companyName.setVisibility(View.VISIBLE);
					lastTime.setVisibility(View.VISIBLE);
					afterHourQuotes.setVisibility(View.GONE);
				}


				stockView.setTag(refStock);
				// A null or zero quantity hides the position block. Open orders show action,
				// quantity and price without P/L; holdings show market value and P/L colored green
				// only when above zero, so zero shows red.
				if(refStock.quantity == null || refStock.quantity == 0.0){
					stockView.findViewById(R.id.positionView).setVisibility(View.GONE);
				}else{
					stockView.findViewById(R.id.positionView).setVisibility(View.VISIBLE);
					if(refStock.orderNumber != null){
						((TextView)stockView.findViewById(R.id.lblPosition)).setText(String.format("%s %.0f @ %.2f",refStock.tradeAction, refStock.quantity, refStock.avgPrice));
						((TextView)stockView.findViewById(R.id.lblMktValue)).setText("");
						final TextView lblPl = ((TextView)stockView.findViewById(R.id.lblPl));
						lblPl.setText("");
						final TextView lblDayPl = ((TextView)stockView.findViewById(R.id.lblDayPl));
						lblDayPl.setText("");
						lblPl.setVisibility(View.GONE);
						lblDayPl.setVisibility(View.GONE);
					}else{
						((TextView)stockView.findViewById(R.id.lblPosition)).setText(String.format("%.0f @ %.2f",refStock.quantity, refStock.avgPrice));
						((TextView)stockView.findViewById(R.id.lblMktValue)).setText(String.format("Mkt Value: %.2f",refStock.getMktValue()));
						final TextView lblPl = ((TextView)stockView.findViewById(R.id.lblPl));
						lblPl.setText(String.format("P/L:%.2f",refStock.getUPL()));
						final TextView lblDayPl = ((TextView)stockView.findViewById(R.id.lblDayPl));
						lblDayPl.setText(String.format("Day's P/L:%.2f",refStock.getDaysUPL()));
						lblPl.setTextColor(refStock.getUPL() > 0 ? GREEN_COLOR : RED_COLOR);
						lblDayPl.setTextColor((refStock.getDaysUPL()) > 0 ? GREEN_COLOR : RED_COLOR);
						lblPl.setVisibility(View.VISIBLE);
						lblDayPl.setVisibility(View.VISIBLE);
					}
				}
				// "^ABC" shows as "ABC" and "AB=X" shows as "AB"; options show symbol and right
				// instead.
				String ticker = stock.symbol;
				if(ticker.charAt(0)=='^')
					ticker = ticker.substring(1);
				else if(ticker.indexOf('=') > 0)
					ticker = ticker.substring(0, ticker.indexOf('='));
				if(!stock.isOption){
					tick.setText(ticker);
					companyName.setText(stock.name);
				}else{
					JSONObject o = stock.getOptionData();					
					tick.setText(o.getString("symbol")+" "+o.getString("right"));					
					companyName.setText(String.format("%s/%s/%s %s %s", o.getString("year"), o.getString("month"), o.getString("day"), o.getString("strike"), o.getString("right")));					
				}

				// The last price is split at priceDiffInd: the part before it is black and the
				// rest is colored by the price move. For example, "12.34" with index 3 gives "12."
				// black and "34" colored. A bad index falls back to all black.
				String lastPriceInner = stock.priceDiff > 0 ? GREEN : stock.priceDiff < 0 ? RED : "";
				String htmlLastPrice;
				try {
					htmlLastPrice = String.format("<font color='#000000'>%s</font><font color='%s'>%s</font>",stock.last.substring(0, stock.priceDiffInd), lastPriceInner, stock.last.substring(stock.priceDiffInd));
				}catch(Exception e) {
					htmlLastPrice = String.format("<font color='#000000'>%s</font>",stock.last);
				}
				lastPrice.setText(Html.fromHtml(htmlLastPrice));
				lastTime.setText(stock.getTime());
				// A "+" is prefixed only when change carries no sign; the same prefix goes on the
				// percent.
				String sign = stock.change.indexOf('+')<0 && stock.change.indexOf('-')<0 ? "+" : "";
				changeValue.setText(sign+stock.change);
				String add=stock.changePct.indexOf('%')<=0 ? "%":"";
				changePct.setText(sign+stock.changePct+add);
				// Only a positive change gets the green shape; zero or negative get the red one.
				if(stock.getChangeValue() > 0){
					change.setBackgroundResource(R.drawable.gshape);
				}else{
					change.setBackgroundResource(R.drawable.rshape);
				}

				View askBidV = stockView.findViewById(R.id.askBidView);
				if(stock.hasAskBid()) {
					askBidV.setVisibility(View.VISIBLE);
					TextView askV = (TextView) stockView.findViewById(R.id.askView);
					TextView bidV = (TextView) stockView.findViewById(R.id.bidView);
					askV.setText(String.format("%s x %s", stock.askPrice, stock.askSize));
					bidV.setText(String.format("%s x %s",stock.bidPrice, stock.bidSize));
				}else{
					askBidV.setVisibility(View.GONE);
				}
				stock.view =  stockView;
				return stockView;
			}

			@Override
			public long getItemId(final int position) {
				return position;
			}
		};

		if(listView != null) {
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					if (portfolio.notClickable) return;

					// A row wrapped in SwipeMenuLayout keeps its tag on the content view, where
					// getView stored the row entry.
					Stock stock = null;
					if (view instanceof SwipeMenuLayout)
						stock = (Stock) ((SwipeMenuLayout) view).getContentView().getTag();
					else
						stock = (Stock) view.getTag();

					if (stock == null) return;
					// Option rows and rows without a tag open nothing.
					if (stock.isOption) return;
					Intent i = new Intent(activity, StockDetailView.class);
					Intent detailWindow = new Intent(activity, StockDetailActivity.class);
					detailWindow.putExtra("ticker", stock.symbol);
					startActivity(detailWindow);
				}
			});
		}
	}


	/**
	 * One handler is created on the first call and reused on reloads; each call passes the current
	 * portfolio to the streamer.
	 */
	public void startStream(){
		if(updater == null) updater = new PriceUpdateHandler(this);
		DataStreamer.start(updater, portfolio);
	}
	public String symbol;
	public String action;
	ArrayAdapter<String> adapter;
	
	/**
	 * msg.obj is either the String "update", which redraws the whole list, or a Stock, whose
	 * visible row is rebound and flashed. populateInfo runs for every message, so totals track the
	 * streamed prices.
	 */
	class PriceUpdateHandler extends Handler{
		Context ctx;
		public PriceUpdateHandler(Context ctx){
			super();
			this.ctx=ctx;
		}
		public void handleMessage(Message msg){
			try {
				Object o = msg.obj;
				populateInfo();
				if (o instanceof String) {
					if (((String) o).equals("update"))
						adapter.notifyDataSetChanged();
					return;
				}
				final Stock refStock = (Stock) msg.obj;
				if (refStock == null)
					return;

				// +1 accounts for the header row, so a symbol not found (index -1) becomes 0 and
				// is rejected.
				final int position = portfolio.getStockList().indexOf(refStock.symbol) + 1;
				if (position < 1) return;

				final ListView listView = (ListView) findViewById(R.id.positionsList);

				int first = listView.getFirstVisiblePosition();
				int last = listView.getLastVisiblePosition();
				// Rows scrolled out of view are skipped; they are rebuilt by getView when shown
				// again.
				if (position < first || position > last) return;

				final View stockView = listView.getChildAt(position - first);
				// Rebinds the on-screen row with fresh quote text, then fades its price box only
				// when refStock.priceChange is set.
				final View view = listView.getAdapter().getView(position, stockView, listView);
				final View priceBox = view.findViewById(R.id.change);
				if (priceBox != null) {
					if (!refStock.priceChange) return;
					final Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
					priceBox.startAnimation(animation);
				}
			}catch (Exception e) {
				ExceptionReport.report(e);
			}
		}
	}

	public void trade(final Stock stock, int action) {
		symbol = stock.symbol;
		final Intent tintent = new Intent(this, BrokerTradeActivity.class);
		tintent.putExtra("ticker", symbol);
		tintent.putExtra("broker", broker);
		// Action 1 buys and 2 sells. Any other value closes the position: a positive quantity
		// sells, otherwise it buys, and the quantity is sent as a whole number, e.g. -150.0 gives
		// BUY "150".
		if(action == 1)
			tintent.putExtra("action", "BUY");
		else if(action == 2)
			tintent.putExtra("action", "SELL");
		else {
			if(stock.quantity > 0) {
				tintent.putExtra("action", "SELL");
			}else {
				tintent.putExtra("action", "BUY");
			}
			tintent.putExtra("quantity", "" + (int) Math.abs(stock.quantity));
		}
		// Request code 1; no result handling appears in this class.
		startActivityForResult(tintent, 1);
		return;
	}

	/**
	 * The broker call runs on its own thread, keeping network work off the main thread.
	 */
	public void cancel(final Stock stock){
    	Thread thread = new Thread() {
    		public void run() {
    			trader.cancelOrder(stock);
    		}
	    };
		thread.start();
	}
	
	
}
