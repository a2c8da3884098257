/*
 * Fetches events from the service and draws them as views inside the content layout. The "cmd"
 * intent extra chooses the feed and defaults to "events". Each onStart starts a thread that reads
 * the service's news endpoint with that command, parses the reply into eventData and posts an
 * empty message. A Handler created in onStart handles it: it clears the content view and rebuilds
 * it. For "ipo" it draws one table of companies, price ranges and dates. For any other command it
 * adds a date header per day, then a time, flag and name header and an EventTableView per event.
 */
package com.dorlatra.stocktr;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.EventTableView;

import data.DataModel;
import data.UrlReader;

import util.json.JSONArray;
import util.json.JSONObject;

public class EventCalendarActivity extends BaseActivity {
 
	AsyncTask task;
	/**
	 * Written by the fetcher thread and read by the handler. The message is sent only after the
	 * assignment, so the handler always sees the parsed reply.
	 */
	JSONObject eventData;
	String cmd = "events";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_calendar);
        
        if (getIntent().getExtras() != null) {
        	// retrieve the command to determine which event you are fetching
        	cmd = getIntent().getExtras().getString("cmd");
        	// Extras that lack a "cmd" key give null here, which is reset to the default. For
        	// example, an intent carrying only other extras still fetches "events".
        	if (cmd == null)
        		cmd = "events";
        }
		
		// isPopup fixes the main view to 360 by 500; layout params are in pixels, so the size does
		// not scale with screen density.
		if (isPopup) {
            findViewById(R.id.mainView).getLayoutParams().width = 360;
            findViewById(R.id.mainView).getLayoutParams().height = 500;
		}
    }

    @Override
    public void onStart() {
    	super.onStart();

    	final EventCalendarActivity ctx = this;
    	
    	// Built during onStart on the UI thread, so handleMessage runs there too and may change
    	// views, which the fetcher thread may not do.
    	final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(LAYOUT_INFLATER_SERVICE);

       			LinearLayout linearView = (LinearLayout)findViewById(R.id.contentView);
	   			
	   			linearView.removeAllViews();	// a later onStart draws the list afresh
    			// The IPO feed has its own layout, so it returns here before the day and event
    			// loop.
    			if ("ipo".equals(cmd)) {
    				setupIPOView();
    				return;
    			}
    			else {
    				// The reply is expected to hold an "events" array of days, each with its own
    				// "events" array. For example, two days holding three events and one event
    				// produce two date headers, four event headers and four EventTableViews, in
    				// that order.
    				JSONArray eventArr = eventData.getJSONArray("events"); 
		   			for (int i =0; i<eventArr.length(); i++) {
		   				JSONObject event = eventArr.getJSONObject(i);
		   				JSONArray events = event.getJSONArray("events");
		   				
		    			setupDayHeader(linearView, event);

		    			for (int j=0; j<events.length(); j++) {
			   				JSONObject ev = events.getJSONObject(j);
			   				EventTableView eventView = new EventTableView(ctx);
			   				eventView.setData(ev);   				
			   				eventView.setupView();
			   				
			    			setupEventHeader(linearView, ev);
		    				linearView.addView(eventView);
		    			}
		   			}
   			}
    		} // handle msg
    		
		    private void setupIPOView() {
		    	LinearLayout linearView = (LinearLayout)findViewById(R.id.contentView);
		    	TableLayout tlayout = new TableLayout(EventCalendarActivity.this);
		    	linearView.addView(tlayout);
		    	// All IPO rows come from the "data" array of the first element of "ipo".
		    	JSONArray arr = eventData.getJSONArray("ipo").getJSONObject(0).getJSONArray("data");
		    	TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
		    	layoutParams.width = TableLayout.LayoutParams.MATCH_PARENT;
		    	layoutParams.leftMargin = 10;
		    	layoutParams.rightMargin = 10;
		    	tlayout.setLayoutParams(layoutParams);
		    	// Making column 0 shrinkable lets long company names wrap instead of pushing the
		    	// price and date columns off the screen.
		    	tlayout.setColumnShrinkable(0, true);

	    	    JSONObject header = new JSONObject();
	    	    header.put("cname", "Company Name");
	    	    header.put("priceRange", "Price Range");
	    	    header.put("date", "Date");
		    	// The caption row uses the same cname and priceRange keys that the loop tests for,
		    	// so it is drawn through the same branches as a data row at index 0.
		    	arr.put(0, header);
		    	
		    	for (int k=0; k<arr.length(); k++) {
		    		TableRow tRow = new TableRow(EventCalendarActivity.this);
		    		tRow.setBackgroundResource(R.drawable.border_event_view);
		    		tlayout.addView(tRow);
		    		JSONObject ipoObj = arr.getJSONObject(k);

					TextView nameView = new TextView(EventCalendarActivity.this);	
					nameView.setPadding(20, 0, 0, 5);
					// Rows without cname show tick and name on two lines. Rows without priceRange
					// show low and high joined by a dash, so low 10 and high 12 read "10-12".
					if (ipoObj.has("cname"))
						nameView.setText(ipoObj.getString("cname"));
					else
						nameView.setText(ipoObj.getString("tick")+"\n"+ipoObj.getString("name"));

					tRow.addView(nameView);
					
		    		TextView cTitle = new TextView(EventCalendarActivity.this);
		    		cTitle.setPadding(20, 0, 0, 0);
		    		cTitle.setTextSize(16);
		    		if (ipoObj.has("priceRange"))
		    			cTitle.setText(ipoObj.getString("priceRange"));
		    		else
		    		   cTitle.setText(ipoObj.getString("low")+"-"+ipoObj.getString("high"));

		    		tRow.addView(cTitle);
		    		
		    		TextView date = new TextView(EventCalendarActivity.this);
		    		date.setTextSize(16);
		    		date.setPadding(20, 0, 0, 0);
		    		date.setText(ipoObj.getString("date"));
		    		tRow.addView(date);
		    	}
		    }

    		// Adds a dark grey bar with the day's date in white; a day without "date" gets an
    		// empty bar.
    		private void setupDayHeader(LinearLayout linearView, JSONObject event) {
   				LinearLayout titlelayout = new LinearLayout(EventCalendarActivity.this);
	   			linearView.addView(titlelayout);
	   			titlelayout.setOrientation(LinearLayout.HORIZONTAL);
	   			
    			TextView titleView = new TextView(EventCalendarActivity.this);
    			titleView.setText(event.has("date")?event.getString("date") : "");
    			titleView.setTextSize(16);
    			titleView.setTextColor(Color.WHITE);
    			titlelayout.setBackgroundColor(Color.DKGRAY);
    			
    			titlelayout.addView(titleView);    			
    			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT
    			);
   				titleView.setPadding(50, 0, 0, 0);

    			titleView.setLayoutParams(lparams);
    			
			}

 
			private void setupEventHeader(LinearLayout linearView, JSONObject event) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);	
				// Density converts the flag size from dp to pixels. At density 2.0 the flag is 40
				// by 20 pixels, and the int cast truncates fractions.
				float factor = metrics.density;
   				   		
   				LinearLayout titlelayout = new LinearLayout(EventCalendarActivity.this);
	   			linearView.addView(titlelayout);
	   			titlelayout.setOrientation(LinearLayout.HORIZONTAL);
	   			
	    		TextView timeView = new TextView(EventCalendarActivity.this);
	    		timeView.setText(event.has("time")?event.getString("time"):"");
	   			titlelayout.addView(timeView);

	   			timeView.setPadding(20, 0, 20, 0);

	   			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
	   				LinearLayout.LayoutParams.WRAP_CONTENT,
	   				LinearLayout.LayoutParams.WRAP_CONTENT
	   			);
	   			timeView.setLayoutParams(lparams);

	   				ImageView iv = new ImageView(EventCalendarActivity.this);
		    		
	    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	   					(int)(20*factor), (int)(10*factor)
	   				);
	   				layoutParams.gravity = Gravity.CENTER_VERTICAL;
		    		iv.setLayoutParams(layoutParams);

	    			// The flag image is added only when the event has "flag". Its URL is the
	    			// service URL, a slash and the flag value, and UrlImageViewHelper fills the
	    			// view from that URL.
	    			if (event.has("flag")) {
		    			UrlImageViewHelper.setUrlDrawable(iv, 
	    					DataModel.getServiceUrl() + "/" + event.getString("flag"));
	    	   			titlelayout.addView(iv);
		    		}

	    			TextView cTitle = new TextView(EventCalendarActivity.this);
	    			cTitle.setPadding(10, 0, 0, 0);
	    			cTitle.setSingleLine();
	    			// cTitle shares the wrap-content params used by the time view.
	    			cTitle.setLayoutParams(lparams);
		    		cTitle.setText(event.has("name")?event.getString("name"):"");
		    		
		    		titlelayout.addView(cTitle);
    			
	   		}
    	};

		Thread fetcher = new Thread() {
			public void run() {
				// The network read runs on this thread rather than the UI thread. A new thread is
				// started on every onStart, so returning to the screen fetches the data again.
				String urlStr = DataModel.getServiceUrl()+"/news?cmd="+cmd;
				String data = UrlReader.rest(urlStr);
				
				eventData = new JSONObject(data);
				
				// The message carries no data; the handler reads the result from eventData.
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		};
	    
		fetcher.start();
   }
    
    @Override
    public void onStop() {
     super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed here without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
