/*
 * Builds the app's home screen. It reads the popup flag, initialises DataModel and records screen
 * density, then fills a set of ListViews: portfolios, market sections, brokers, paper trade,
 * alerts and news. Their row clicks either set DataModel's current list and open a list screen or,
 * in popup mode, mostly just finish. The isPopup flag is read first because it picks the layout
 * and the popup variants of the target activities, and the click handlers consult it. onStart
 * shows a one-time update prompt from DataModel.sConf and rebuilds the portfolio list, which is
 * rebuilt again whenever a child activity returns.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;
import com.tjeannin.apprate.AppRate;

import data.DataModel;
import data.Portfolio;

import java.util.ArrayList;
import java.util.List;

import push.PushService;

import util.Utils;
import util.json.JSONObject;

public class MainActivity extends BaseActivity
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// isPopup stays false unless the launching intent carries a boolean "isPopup" extra; an
		// intent with extras but without that key also yields false.
		Intent i = getIntent();
		if(i.getExtras() != null)
		{
			isPopup = i.getExtras().getBoolean("isPopup");
		}

		// DataModel.init runs before any other DataModel use below, since the click handlers,
		// broker list and token check all read from it.
		DataModel.init(this);
		
		{
		    // load the dpi
		    DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);	    	
	    	// Density is the dip-to-pixel scale, e.g. 2.0 where 1 dip is 2 pixels; it is stored
	    	// statically on DataModel for other code to read.
	    	DataModel.density = metrics.density;
		}
		
		// The chosen layout decides which optional lists exist; those are null-checked one by one
		// below, and a missing tools list also hides its label.
		if(isPopup)
		{
			setContentView(R.layout.activity_popup_main);
		}
		else
		{
			setContentView(R.layout.activity_main);
		}
				
		// pop copies the flag into a final local for the watchlist handler; the later handlers
		// read the isPopup field directly.
		final boolean pop = isPopup;
		
		ListView v = (ListView)findViewById(R.id.watchlist);
		if(v != null)
		{
	        final Activity activity = this;
	        
	        // A tap makes the tapped portfolio index DataModel's current list; outside popup mode
	        // StockListActivity is then opened, while in popup mode the screen just closes,
	        // leaving that selection set on DataModel.
	        v.setOnItemClickListener(new OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	              Intent in = new Intent(activity, StockListActivity.class);
	              DataModel.getDataModel().setCurList(position);
	              if(pop)
	              {
	            	  finish();
	              }
	              else
	              {
	            	  startActivity(in);
	              }
	            }

	          });
		}
		
		// market items
		{
			ListView marketList = (ListView)findViewById(R.id.marketList);
			// Each label pairs with the class at the same index in cls, so the two arrays must
			// stay in the same order.
			String list[] = {
	    		"Market indexes", "Currencies", "Futures & Commodities", "Market Signals Scans",
				"Event Calendar", "US Stock IPOs", "BitCoin", "RealTime Market Mover"
	    	};

			// Rows 0 and 2 share StockListActivity, and rows 4 and 5 share EventCalendarActivity;
			// the click handler tells them apart by setting the current list or adding an extra.
			final Class[] cls = {
				StockListActivity.class, CurrencyActivity.class, StockListActivity.class, ScanLists.class,
				EventCalendarActivity.class, EventCalendarActivity.class,
				BitCoinActivity.class, 
				MarketMoverActivity.class
			};
					
			
			
			// this needs to be in his list orders.
			if(isPopup)
			{
				// Popup mode drops "Market Signals Scans", shifting every later row up by one, so
				// the class slots are rewritten to match: slot 3 becomes the event screen and slot
				// 6 the market mover, and slot 7 is out of reach of a seven-row list.
				list = new String[]{
					"Market indexes", "Currencies", "Futures & Commodities",
					"Event Calendar", "US Stock IPOs", "BitCoin",
					"RealTime Market Mover"};
				cls[0] = PopupStockListActivity.class;
				cls[2] = PopupStockListActivity.class;
				cls[3] = PopupEventActivity.class;
				cls[4] = PopupEventActivity.class;
				cls[5] = PopupBitCoinActivity.class;
				cls[6] = PopupMarketMoverActivity.class;				
			}
				
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) marketList.getLayoutParams();
			// The list is sized to show every row without scrolling, at 40 dip per row plus 2: 8
			// rows give 322 dip (644 px at density 2.0), and the 7 popup rows give 282 dip.
			lp.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, list.length*40+2, getResources().getDisplayMetrics());
			marketList.setLayoutParams(lp);
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, list);
			
			if(marketList != null)
			{
				marketList.setAdapter(adapter);
				
				final Activity activity = this;
				
				marketList.setOnItemClickListener(new OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent, View view,
				        int position, long id) {
				      // The row position indexes cls directly, e.g. popup row 3 (Event Calendar)
				      // opens PopupEventActivity.
				      Intent in = new Intent(activity, cls[position]);
				      
				      // this is kind of a hack but what I have to do because I'm using the same
				      // StockListActivity to display more than one things.
				      if(position == 0)
				      {
				      	// Rows 0 and 2 open the same stock list class; the current list set here
				      	// decides what it holds, indces for row 0 and future for row 2.
				      	DataModel.getDataModel().setCurList(DataModel.getDataModel().indces);
				      }
				      else if(position == 2)
				      {
				    	  DataModel.getDataModel().setCurList(DataModel.getDataModel().future);
				      }
				      else if(position == 5 || (isPopup && position == 4))
				      {
				    	  // Position 5, or position 4 in popup mode, carries cmd "ipo"; outside
				    	  // popup mode this extra is the only thing separating the IPO row from
				    	  // Event Calendar, which uses the same class.
				    	  in.putExtra("cmd", "ipo");
				      }
				      
				      if(isPopup)
				      {
				    	  // In popup mode the target gets the isPopup extra and this screen
				    	  // finishes first. Rows 0 and 1 stop there, so row 0 only leaves its
				    	  // current-list choice on DataModel and row 1 opens nothing.
				    	  in.putExtra("isPopup", true); 
				    	  finish();
				    	  if(position < 2)
				    	  {
				    		  return;
				    	  }
				      }
				      startActivity(in);
				    }
				});
			}
		}
		
		final BaseActivity activity = this;
		
		{
			ListView brokerList = (ListView)findViewById(R.id.brokerList);
			if(brokerList != null)
			{
				// Row 0 is always the setup entry, and each linked broker adds one row labelled by
				// its "name" field, e.g. 2 brokers give 3 rows and a height of 122 dip.
				ArrayList<String> al = new ArrayList<String>();
				al.add("Broker Accounts Setup");
		    	List<JSONObject> jo = DataModel.getLinkedBrokers();
		    	for(JSONObject j : jo)
		    	{
		    		al.add(j.getString("name"));
		    	}
		    	String list[] = al.toArray(new String[0]);
		    	
		    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) brokerList.getLayoutParams();
				lp.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, list.length*40+2, getResources().getDisplayMetrics());
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, list);
				brokerList.setLayoutParams(lp);
				brokerList.setAdapter(adapter);
				
		        brokerList.setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {
		            		Intent in = null;
		            		// Only row 0 opens anything; taps on a linked broker's row leave in
		            		// null and do nothing.
		            		if(position == 0)
		            		{
		            			// broker add account
		            			in = new Intent(activity, BrokerListActivity.class);
		            			// A null sConf keeps BrokerListActivity; when the config has the
		            			// ads-enabled key, the alternate setup activity replaces it.
		            			if(DataModel.sConf != null)
		            			{
		            				// this if for Fidelity
		            				JSONObject sc = DataModel.sConf;
		            				if(sc.has("FIDELITY_ADS_ENABLED"))
		            				{
		            					in = new Intent(activity, FidelityAccountSetup.class);
		            				}
		            			}
		            		}
		            		
		            		if(in != null)
		            		{
		            			startActivity(in);
		            		}
		            }
		        });
		        
			}
		}
		
		{
			// paper trade
			ListView paperTradeList = (ListView)findViewById(R.id.papertrade);
			if(paperTradeList != null)
			{
		    	String list[] = new String[]{
		    		"Paper Trade"
		    	};
		    	
		    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) paperTradeList.getLayoutParams();
				lp.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, list.length*40+2, getResources().getDisplayMetrics());				
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, list);
				paperTradeList.setLayoutParams(lp);
				paperTradeList.setAdapter(adapter);
				
		        paperTradeList.setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {
		            		Intent in = null;
		            		if(position == 0)
		            		{
		            			// With no stored user info the paper-trade row leads to login, and
		            			// otherwise straight to the account screen.
		            			if(DataModel.getUserinfo() == null)
		            			{
		            				in = new Intent(activity, LoginActivity.class);
		            			}
		            			else
		            			{
			            			in = new Intent(activity, AccountActivity.class);
		            			}
		            		}
		            		
		            		// Popup mode finishes without opening the chosen screen; the alerts
		            		// and news rows below follow the same rule.
		            		if(isPopup)
		            		{
		            			finish();
		            			return;
		            		}
		            		
		            		if(in != null)
		            		{
		            			startActivity(in);
		            		}
		            }
		        });
			}
		}
		
		{
			// tools
			ListView toolsList = (ListView)findViewById(R.id.toolslist);
			if(toolsList != null)
			{
		    	String list[] = new String[]{
		    		"Alerts"
		    	};
		    	
		    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolsList.getLayoutParams();
				lp.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, list.length*40+2, getResources().getDisplayMetrics());
				
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, list);
				toolsList.setLayoutParams(lp);
				toolsList.setAdapter(adapter);
				
		        toolsList.setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {
		            		Intent in = null;
		            		if(position == 0)
		            		{
		            			// setAlerts updates DataModel before StockListActivity is reused,
		            			// the same way the market rows set the current list first; it also
		            			// runs in popup mode, where the screen then just closes.
		            			DataModel.getDataModel().setAlerts();		            			
		            			in = new Intent(activity, StockListActivity.class);
		            		}
		            		
		            		if(isPopup)
		            		{
		            			finish();
		            			return;
		            		}
		            		
		            		if(in != null)
		            		{
		            			startActivity(in);
		            		}
		            }
		        });
			}
			else
			{
				// With no tools list in this layout, its heading is hidden too, so no empty
				// section remains.
				View label = findViewById(R.id.txtalert);
				
				if(label != null)
				{
					label.setVisibility(View.GONE);
				}
			}
		}
		
		{
			ListView newsList = (ListView)findViewById(R.id.newsList);
			if(newsList != null)
			{
		    	String list[] = new String[]{
		    		"News"
		    	};
		    	
		    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) newsList.getLayoutParams();
				lp.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, list.length*40+2, getResources().getDisplayMetrics());
				
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, list);
				newsList.setLayoutParams(lp);
				newsList.setAdapter(adapter);
				
		        newsList.setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
		            {
	            		Intent in = null;
	            		
	            		if(position == 0)
	            		{
	            			in = new Intent(activity, RssList.class);
	            		}
	            		
	            		if(isPopup)
	            		{
	            			finish();
	            			return;
	            		}
	            		
	            		if(in != null)
	            		{
	            			startActivity(in);
	            		}
		            }
		        });
			}
		}
		
		// A push token is requested only while DataModel holds none, and register skips popup
		// mode, so a popup instance never registers.
		if(DataModel.getDataModel().getToken() == null)
		{
			register();
		}
		
		setupEvents();
		
        // The rating prompt is configured to wait for at least 1 day and 3 launches; init runs on
        // every onCreate and leaves the counting to AppRate.
        AppRate rate = new AppRate(this, DataModel.IS_AMAZON)
        .setMinDaysUntilPrompt(1)
        .setMinLaunchesUntilPrompt(3);
        rate.init();
    }
	
	/**
	 * Set once from the launching intent in onCreate, and read by the click handlers and by
	 * editPortfolios, register and the import menu item.
	 */
	boolean isPopup;
	
	/**
	 * Both buttons are used without a null check, so each layout onCreate can choose must contain
	 * editButton and addButton.
	 */
	private void setupEvents()
	{
		Button b = (Button)findViewById(R.id.editButton);
		b.setOnClickListener(new View.OnClickListener() {           
              @Override
              public void onClick(View v) {
                editPortfolios();
              }
		});
		
		b = (Button)findViewById(R.id.addButton);
		b.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
              addPortfolio();
            }
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	public void addPortfolio()
	{	
		// PromptDialog keeps the dialog open while onOkClicked returns false, so a name that
		// already exists leaves the prompt showing for another try.
		new PromptDialog(this,	"New Portforlio", "")
		{
			public boolean onOkClicked(String input1)
			{
				if(DataModel.getDataModel().getPortfolioByName(input1) != null)
				{
					return false;
				}
				
				Portfolio p = new Portfolio(input1);
				p.setDirty(true);
				DataModel.getDataModel().addPortfolio(p);

				// Rebuilding right away shows the new name without waiting for the next onStart.
				reloadPortfolio();
				
				return true;
			}
		}.show();
	}
	
	public void reloadPortfolio()
	{
		ListView l = (ListView)findViewById(R.id.watchlist);
		
		// The array is sized from the plain portfolio list but filled from the numbered-name list,
		// so the two are expected to hold one entry per portfolio.
		String names[] = new String[DataModel.getDataModel().getPorfoliosList().size() ];		
		names = DataModel.getDataModel().getPorfoliosListWithNumber().toArray(names);
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, names);
		l.setAdapter(aa);

		Utils.reLayoutList(l);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The update check runs on every start, but removing its key from sConf limits the prompt
		// to one showing.
		showUpdate();
		
		reloadPortfolio();
	}
	
	void showUpdate()
	{
		// Any exception, such as a null DataModel.sConf, ends the method silently; the version
		// label is set first, so it still shows when the config is unusable.
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		
			TextView tv = (TextView)findViewById(R.id.version);
			tv.setText(String.format("StockTracker Ver(%s)", pInfo.versionName));
		
			JSONObject sc = DataModel.sConf;
			
			if(!sc.has("updateVersionNumber"))
			{
				return;
			}
			
			// Once updateVersionNumber is present, the other three keys are read as well; a
			// failure reading them lands in the empty catch and no prompt appears.
			int versionNumber = sc.getInt("updateVersionNumber");
			String versionName = sc.getString("updateVersionName");
			boolean isForce = sc.getBoolean("forceUpdate");
			
			String updateMsg = sc.getString("updateMsg");
			
			// The prompt appears only when the installed versionCode is below the advertised one,
			// e.g. installed 41 against 42 prompts, while 42 or 43 returns quietly.
			if(pInfo.versionCode >= versionNumber)
			{
				return;
			}

			// there is update.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setTitle("New update (" + versionName +") available")
		    .setMessage(updateMsg)		    
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert);
			
			// A forced update gets no No button, so Yes is the only button shown.
			if(!isForce)
			{
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			     });
			}
			
			// to make sure this only pop up once.
			sc.remove("updateVersionNumber");
			
			// The key was removed just before this, so later onStart calls return at the has check
			// above.
			builder.show();
		}
		catch(Exception e)
		{
		}
	}
	
	public void editPortfolios()
	{
		Intent in = new Intent(this, EditPortfolios.class);	    	
		if(isPopup)
		{
			in = new Intent(this, PopupEditPortfolios.class);
		}
		// Request code 1 is shared with the import screen; onActivityResult ignores it and
		// rebuilds the portfolio list whatever comes back.
		startActivityForResult(in, 1);
	}
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Add and edit take the same paths as the on-screen buttons, and import picks its popup
        // variant the same way editPortfolios does.
        switch(item.getItemId())
        {
	    	case R.id.menuAdd:
	    		addPortfolio();
	    		return true;
	    	case R.id.menuEdit:
	    		editPortfolios();
	    		return true;
	    	case R.id.menuImportGoogle:
	    		{
		    		Intent in = new Intent(this, ImportGoogle.class);	    	
		    		if(isPopup)
		    		{
		    			in = new Intent(this, PopupImportGoogle.class);
		    		}
		    		startActivityForResult(in, 1);
	    		}
	    		return true;
        }
            
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onActivityResult(  
		        int requestCode,
		        int resultCode,
		        Intent data) {
		    // The rebuild happens for every request and result code, including a cancelled child
		    // activity.
		    reloadPortfolio();
		}
	
	public void register()
	{
		// Popup instances never register for push.
		if(isPopup)
		{
			return;
		}
		registerPush();
	}

	/** Registers with the push messaging service and keeps its token, which the alerts are filed under. */
	public static void registerPush()
	{
		DataModel.getDataModel().setToken(PushService.register());
	}
	
	@Override
	public String getName()
	{	
		return "Main";
	}
	
	@Override
	public void onDetachedFromWindow()
    {
		
    }
}
