/*
 * Fetches bullish and bearish market scans for the market code in the "mkt" intent extra, turns
 * each scan into a read-only Portfolio and lists the portfolio names in two list views. onStart
 * starts a background thread that downloads and parses the JSON into listBulls and listBears. The
 * thread then posts an empty message to a Handler created on the main thread, so reloadTable
 * builds the adapters there. Tapping a row opens StockListActivity with that portfolio serialized
 * as JSON.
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

import data.Portfolio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class ScansActivity extends BaseActivity {

	/**
	 * Filled by the loader thread and read by reloadTable on the main thread once the handler
	 * message arrives; stays null if the load fails before these lists are created.
	 */
	List<Portfolio> listBulls;
	List<Portfolio> listBears;
	JSONObject data;
	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scans);
		setTitle("Market Signals");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_scans, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Created in onStart on the main thread, so handleMessage, and with it reloadTable and all
		// view work, runs on the UI thread rather than on the loader thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reloadTable();
			}
		};
		Thread reloadui = new Thread() {
			public void run() {
				InputStream is = null;
				try {
					is = new URL("http://www.alerts-host.example/alert?cmd=mktscans&mkt=" + getIntent().getStringExtra("mkt"))
							.openStream();
					ByteArrayOutputStream jsonstr = new ByteArrayOutputStream();
					// Reads the whole response in chunks of up to 2048 bytes until read returns
					// -1, then decodes the collected bytes as one string.
					while (true) {
						byte[] buff = new byte[2048];
						int c = is.read(buff);
						if (c < 0)
							break;
						jsonstr.write(buff, 0, c);
					}
					JSONObject jsono = new JSONObject(jsonstr.toString());
					// Expected shape is {"results":{"bull":[...],"bear":[...]}}, where each scan
					// has a "name" and a "ticks" array that is handed to setStockStringList.
					JSONObject json = jsono.getJSONObject("results");
					JSONArray arrBull = json.getJSONArray("bull");
					JSONArray arrBear = json.getJSONArray("bear");
					listBulls = new ArrayList<Portfolio>();
					listBears = new ArrayList<Portfolio>();
					for (JSONObject scan : (ArrayList<JSONObject>) arrBull.getArray()) {
						Portfolio p = new Portfolio(scan.getString("name"));
						// Scan results are marked not editable.
						p.editable = false;
						p.setStockStringList(((JSONArray) scan.get("ticks"))
								.getArray());
						listBulls.add(p);
					}
					for (JSONObject scan : (ArrayList<JSONObject>) arrBear.getArray()) {
						Portfolio p = new Portfolio(scan.getString("name"));
						p.editable = false;
						p.setStockStringList(((JSONArray) scan.get("ticks"))
								.getArray());
						listBears.add(p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (Exception ee) {
					}
				}
				// Sent whether the load succeeded or not, so the UI refresh always runs;
				// reloadTable skips any list left null.
				Message msg = new Message();
				handler.sendMessage(msg);
			};
		};
		reloadui.start();

	}

	public void reloadTable() {
		// Pairs each data list with its list view by index: position 0 is bullish and position 1
		// is bearish, so both arrays must keep the same order.
		List<Portfolio>[] alist = new List[2];
		int i = 0;
		alist[i++] = listBulls;
		alist[i++] = listBears;
		i = 0;
		int[] listids = new int[2];
		listids[i++] = R.id.listBullish;
		listids[i++] = R.id.listBearish;
		i = 0;
		for (List<Portfolio> list : alist) {
			ListView lv = (ListView) findViewById(listids[i++]);
			// the list stays unset when loading failed
			if (list == null)
				continue;
			List<String> listStr = new ArrayList<String>();
			for (Portfolio p : list)
				listStr.add(p.name);
			String[] main = listStr.toArray(new String[listStr.size()]);
			lv.setAdapter(new ArrayAdapter<String>(this,
					R.layout.basic_list_item, R.id.txtWatchListItem, main));
			// The listener holds the same list the names came from, so a row position indexes
			// straight into the matching Portfolio.
			lv.setOnItemClickListener(new Listener(this, list));
			Utils.reLayoutList(lv);
		}

		ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
		sv.invalidate();
	}

	class Listener implements AdapterView.OnItemClickListener {
		Activity act;
		List<Portfolio> list;

		public Listener(Activity ac, List<Portfolio> l) {
			act = ac;
			list = l;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Portfolio p = list.get(position);
			Intent next = new Intent(act, StockListActivity.class);
			next.putExtra("po", p.toJSONO().toString());
			startActivity(next);
		}
	}
}
