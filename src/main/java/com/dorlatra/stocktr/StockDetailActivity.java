/*
 * Hosts a six-tab stock detail screen for the ticker in the "ticker" extra, keeping the action bar
 * tabs and a ViewPager in step. Its menu opens the trading, charting, alert, notes and portfolio
 * screens. The page fragments are fields created with the activity, and the pager adapter hands
 * out these same instances, so the activity can call into them when the option tab is shown or a
 * posted comment succeeds. onStart subscribes the overview fragment's updater to streaming data
 * for the symbol. Comments are posted through ServerRequest, and the reply arrives at postHandle.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.DataStreamer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import util.ServerRequest;
import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class StockDetailActivity extends FragmentActivity implements
		ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	String symbol;
	/**
	 * Each page fragment is created once per activity, and getItem returns these instances. The
	 * activity can then call them directly, for example optionView.loadData and
	 * discussView.loadData.
	 */
	StockDetailFragment detailView = new StockDetailFragment();
	StockTechnicalFragment techView = new StockTechnicalFragment();
	StockDiscussFragment discussView = new StockDiscussFragment();
	StockOptionFragment optionView = new StockOptionFragment();
	StockAnalysisFragment analysisView = new StockAnalysisFragment();
	StockNewsFragment newsView = new StockNewsFragment();

	
	// Tab titles
	private String[] tabs = { "Overview", "News", "Technical", "Analysis",
			"Option", "Discuss" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, since window features must be set before content is
		// added.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_stock_detail);

		// Read before the tabs are built; every screen this activity launches and every request it
		// sends uses it.
		symbol = getIntent().getExtras().getString("ticker");

		// Initialization
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Replaces the instance created at field initialization; getItem and onStart read the
		// field when they run, so both see this new fragment.
		detailView = new StockDetailFragment();

		// Adding Tabs
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Swiping selects the matching tab; onTabSelected then sets the pager to
						// the position it already shows.
						actionBar.setSelectedNavigationItem(position);
						// Index 4 is the option page (tabs[4] and getItem case 4). Its data loads
						// whenever that page becomes selected, whether by swipe or by tab, because
						// onTabSelected moves the pager.
						if (position == 4) {
							optionView.loadData();
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

	}

	public void onStart() {
		super.onStart();
		loadAd();

		// Subscribes the overview fragment's updater so streaming data for this symbol reaches
		// that page.
		DataStreamer.sub(detailView.updater, symbol);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stock_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void gotoNotes() {
		// Notes need the main user record, since its "userId" goes into the notes URL; without it
		// the user only sees a login prompt.
		if(DataModel.getUserinfoMain()==null){
			Utils.showMsg("Please login", Style.ALERT);
			return;
		}
		JSONObject json = DataModel.getUserinfoMain();
		Intent intent = new Intent(this, BroswerView.class);
		DataModel.getDataModel().getCurList();
		String url;
		url = "https://www.tracker-host.example/notes.html?tick=" + symbol
				+ "&userId=" + json.getString("userId");
		intent.putExtra("url", url);
		intent.putExtra("title", "Notes");
		startActivity(intent);
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.addAlert:
			addAlert();
			return true;
		case R.id.addNotes:
			gotoNotes();
			return true;
		case R.id.advChart:
			advChart();
			return true;
		case R.id.brokerTrade:
			brokerTrade();
			return true;
		case R.id.paperTrade:
			paperTrade();
			return true;
		case R.id.menuAddTrade:
			addTrade();
			return true;
		case R.id.menuHome:
			goHome();
			return true;
		// The action bar's home button acts as back because setDisplayHomeAsUpEnabled is on.
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			onBackPressed();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Target of a view click, which passes its View; it forwards to brokerTrade.
	 */
	public void onTrade(View view) {
		brokerTrade();
	}

	public void brokerTrade() {
		// With no linked broker, the user is sent to link one; with several, they choose from a
		// dialog; with exactly one, the trade screen opens for it directly.
		JSONArray arr = DataModel.getLinkedBrokerList();
		if (arr.length() == 0) {
			startActivity(new Intent(this, BrokerListActivity.class));
		} else if (arr.length() > 1) {
			selectAccount();
		} else {
			JSONObject brk = arr.getJSONObject(0);
			tradeWithAccount(brk);
		}
	}

	public void tradeWithAccount(JSONObject brk) {
		Intent nintent = new Intent(this, BrokerTradeActivity.class);
		nintent.putExtra("ticker", symbol);
		// Only the broker's "name" is passed on, along with the ticker.
		nintent.putExtra("broker", brk.getString("name"));
		startActivity(nintent);
	}

	public void selectAccount() {
		final JSONArray arr = DataModel.getLinkedBrokerList();
		List<String> titles = new ArrayList<String>();
		// Titles are collected in array order, so the index the dialog reports in which is the
		// same index into arr.
		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = arr.getJSONObject(i);
			String title = json.getString("name");
			titles.add(title);
		}
		CharSequence[] names = titles.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an account");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject json = arr.getJSONObject(which);
				tradeWithAccount(json);
			}
		});
		AlertDialog dialog = builder.show();
	}

	public void paperTrade() {
		// Paper trading needs a logged-in user; otherwise the login screen opens instead.
		if (DataModel.getUserinfo() != null) {
			Intent nintent = new Intent(this, TradeActivity.class);
			nintent.putExtra("ticker", symbol);
			startActivity(nintent);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	int curChart = 0;

	public void advChart() {
		Intent intent = new Intent(this, AdvancedChartActivity2.class);
		intent.putExtra("ticker", symbol);
		// A range of -1 is reset to 0 before being sent as a string, for example "0".
		if (curChart == -1)
			curChart = 0;
		intent.putExtra("range", curChart + "");
		startActivityForResult(intent, 1);
	}

	public void addTrade() {
		final StockDetailActivity activity = this;
		// When the current list is not editable, the user first picks a portfolio by name. The
		// chosen index is looked up again in getPorfoliosList at click time, so it relies on that
		// list keeping its order while the dialog is open.
		if (!DataModel.getDataModel().getCurList().editable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			List<String> poList = DataModel.getDataModel().getPorfoliosList();
			String[] poListA = poList.toArray(new String[poList.size()]);
			builder.setTitle("Select a portfolio:").setItems(poListA,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity,
									AddTradeActivity.class);
							intent.putExtra("portfolio", DataModel
									.getDataModel().getPorfoliosList()
									.get(which));
							intent.putExtra("ticker", symbol);
							startActivityForResult(intent, 1);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			Intent intent = new Intent(this, AddTradeActivity.class);
			intent.putExtra("ticker", symbol);
			startActivityForResult(intent, 1);
		}
	}

	public void addAlert() {
		Intent intent = new Intent(this, AlertsAddActivity.class);
		intent.putExtra("tick", symbol);
		startActivityForResult(intent, 1);
	}

	public void goHome() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Returns the activity's own fragment fields rather than new instances, so calls made on those
	 * fields reach the pages on screen; getCount must stay equal to the number of tabs.
	 */
	class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			System.out.println("GetItem:" + index);
			switch (index) {
			case 0:
				return detailView;
			case 1:
				return newsView;
			case 2:
				return techView;
			case 3:
				return analysisView;
			case 4:
				return optionView;
			case 5:
				return discussView;
			}

			// Only reached for an index outside 0 to 5, which a getCount of 6 keeps the pager from
			// requesting.
			return null;
		}

		@Override
		public int getCount() {
			return 6;
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	public void postComment(View arg) {
		// getUserinfo is tried first, then getUserinfoMain; with neither, posting stops at a login
		// prompt.
		JSONObject json = DataModel.getUserinfo();
		if (json == null) {
			json = DataModel.getUserinfoMain();
		}
		if (json == null) {
			Crouton.makeText(this, "Please login before you post comment",
					Style.ALERT).show();
			return;
		}
		JSONObject jso = new JSONObject();
		// Only identity keys present on the user record are copied, so the request carries
		// whichever of uid, userId and type that record has.
		if (json.has("uid"))
			jso.put("uid", json.getString("uid"));
		if (json.has("userId"))
			jso.put("userId", json.getString("userId"));
		if (json.has("type"))
			jso.put("type", json.getString("type"));
		jso.put("tick", symbol);
		EditText msgbox = (EditText) findViewById(R.id.msgbox);
		String msg = msgbox.getText().toString();
		// Messages under five characters are rejected, so "nice" (4) is refused and "nice!" (5) is
		// sent.
		if (msg.length() < 5) {
			Crouton.makeText(this, "Message is too short", Style.ALERT).show();
			return;
		}
		jso.put("msg", msg);
		ServerRequest req = new ServerRequest();
		req.setUrl(DataModel.getServiceUrl() + "/msg?cmd=post");
		req.setJso(jso);
		req.setHandler(postHandle);
		req.post();
		// The box is cleared and the keyboard hidden right after the request is sent, before the
		// server answers.
		msgbox.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(msgbox.getWindowToken(), 0);
	}

	/**
	 * Receives the raw reply string of the comment post in msg.obj. A reply with an "error" key
	 * shows that text, and any other JSON reloads the discussion page so the new comment appears.
	 * A reply that fails to parse shows "Network error".
	 */
	Handler postHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			try {
				JSONObject jso = new JSONObject(json);
				if (jso.has("error")) {
					Utils.showMsg(jso.getString("error"), Style.ALERT);
				} else {
					discussView.loadData();
				}
			} catch (Exception e) {
				Utils.showMsg("Network error", Style.ALERT);
			}
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadAd() {
	}
}
