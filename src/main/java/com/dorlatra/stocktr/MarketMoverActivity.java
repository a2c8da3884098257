/*
 * Fetches market scan results from the service on a background thread and lists them by name.
 * Tapping one opens its tickers in StockListActivity, or in popup mode makes it DataModel's
 * current list and closes. Each onStart starts a new fetch, which turns every result into a
 * non-editable Portfolio in the movers field. Its finally block always posts to a Handler made on
 * the main thread, where reloadTable builds the list.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;
import data.UrlReader;

import java.util.ArrayList;
import java.util.List;

import util.json.JSONArray;
import util.json.JSONObject;

public class MarketMoverActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_mover);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.market_mover, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if(id == R.id.action_settings)
		{
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	ProgressDialog dialog;
	List<Portfolio> movers;
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Created inside onStart, so the Handler is bound to the main thread's looper and
		// reloadTable touches views only on that thread.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				reloadTable();
			}
		};
		
		new Thread() {
			@Override
			public void run()
			{
				try
				{				
					String cmd = "/screener?cmd=relmktscans";
					String result = UrlReader.read(DataModel.getServiceUrl() + cmd, null);
					JSONObject res = new JSONObject(result);
										
					JSONArray ia = res.getJSONArray("results");
					ArrayList<JSONObject> ja = (ArrayList<JSONObject>) ia.getArray();
					
					// movers is replaced only after the response parses into a results array, so a
					// failure before that keeps the list from an earlier start, or null on the
					// first.
					movers = new ArrayList<Portfolio>();
					
					for(JSONObject o : ja)
					{
						Portfolio p = new Portfolio(o.getString("name"));
						p.editable = false;
						
						JSONArray ticks = (JSONArray) o.get("ticks");
						List<Object> ticksa = ticks.getArray();
						
						p.setStockStringList((List) ticksa);
						
						movers.add(p);						
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The message is posted even after an exception, so reloadTable runs once per
					// fetch whether or not data arrived.
					Message m = new Message();
					handler.sendMessage(m);
				}
			}
		}.start();		
	}

	public void reloadTable()
	{
		// nothing loaded when the request failed
		if(movers == null)
		{
			return;
		}
		
		ListView l = (ListView)findViewById(R.id.marketMover);

		List<String> names = new ArrayList<String>(); 
		
		for(Portfolio p : movers)
		{
			names.add(p.name);
		}
		
		String sNames[] = names.toArray(new String[names.size()]);
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.basic_list_item, R.id.txtWatchListItem, sNames);
		l.setAdapter(aa);
		// The Listener gets this same movers list, so a tap's position maps straight onto the
		// Portfolio whose name is shown in that row.
		l.setOnItemClickListener(new Listener(this, movers));
	}
	
	class Listener implements OnItemClickListener
	{
		List<Portfolio> list;
		Activity activity;
	
		public Listener(Activity activity, List<Portfolio> list) {
			this.activity = activity;
			this.list = list;
		}
	
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			Intent in = new Intent(activity, StockListActivity.class);
			
			
			Portfolio p = list.get(position);
			// The chosen portfolio travels to StockListActivity as a JSON string in the "po"
			// extra.
			in.putExtra("po", p.toJSONO().toString() );
			
			if(isPopup)
			{
				DataModel.getDataModel().setCurList(p);
				finish();
			}
			else
			{
				startActivity(in);
			}
		}
	}
}
