/*
 * Market picker. Each onStart starts a background thread that fetches the market list from a
 * screener service, parses its results array into mkts, and posts an empty message to a handler
 * created on the UI thread. The handler calls reloadTable, which fills the list with each market's
 * label and opens ScansActivity with the tapped market's code. On any fetch or parse error the
 * thread prints the trace and posts nothing, so the list keeps its previous contents.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;
import data.UrlReader;

import java.util.ArrayList;
import java.util.List;

import util.json.JSONObject;

public class ScanLists extends BaseActivity {
	ProgressDialog dialog;
	List<JSONObject> mkts;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_scan_lists);
		setTitle("Choose Market");
     }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onStart(){
		super.onStart();
	    // Built in onStart on the UI thread, so handleMessage and reloadTable run there, after the
	    // worker has assigned mkts.
	    final Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	        	reloadTable();
	        }
	    };
	    // Load the market list in the background
	    final Thread thr = new Thread(){
	    	JSONObject mktObj;
	    	public void run(){
		    	try {
		    	    String content = UrlReader.read("http://www.screenerhost.example/screener?cmd=mkts", null);
		    	    mktObj = new JSONObject(content.toString());
		    	    mkts = mktObj.getJSONArray("results").getArray();
		    	} catch (Exception e){
		    		e.printStackTrace();
		    		return;
		    	}
		        Message msg = new Message();
		        handler.sendMessage(msg);
	    	}
	    };
	    thr.start();
	}
	public void reloadTable() {
		// Nothing is shown until a fetch has succeeded.
		if (mkts == null) return;
		ListView tableView = (ListView)findViewById(R.id.listMarket);
    	List<String> item = new ArrayList<String>();
    	for (JSONObject obj : mkts) item.add(obj.getString("label"));
		String[] items = item.toArray(new String[item.size()]);
        tableView.setAdapter(new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, items));
		final Activity act = this;
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(act, ScansActivity.class);
				// Labels were added in mkts order, so the row position picks the matching market
				// object.
				intent.putExtra("mkt", mkts.get(pos).getString("mkt"));
				startActivity(intent);
				
			}
        });
		util.Utils.reLayoutList((ListView)findViewById(R.id.listMarket));
		((ScrollView)findViewById(R.id.scrollView)).invalidate();
	}
	
	class Listener implements AdapterView.OnItemClickListener{
		Activity act;
		List<Portfolio> list;
		
		public Listener(Activity act, List<Portfolio> list) {
			super();
			this.act = act;
			this.list = list;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Stores the tapped portfolio as DataModel's current list before StockListActivity
			// starts.
			Intent intent = new Intent(act, StockListActivity.class);
			DataModel.getDataModel().setCurList(list.get(pos));
			startActivity(intent);
			
		}
		
	}
}
