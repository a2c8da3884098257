/*
 * Watches activity lifecycles across the whole app through a single instance that init registers.
 * Pauses and resumes switch the price stream off and on, and a resume of the same activity after
 * more than 30 seconds counts as the app coming back, which notifies registered listeners and
 * reloads data. reloadList fetches the remote config, pushes unsaved watchlist edits, downloads
 * the user's data and portfolios, and hands them to parseServData, which writes them into
 * DataModel before the main screen redraws its list. The reload does network work and always runs
 * on its own thread.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorlatra.stocktracker.MainActivity2;

import data.DataModel;
import data.DataStreamer;
import data.FileUtil;
import data.Portfolio;
import data.Stock;
import data.UrlReader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class AppLifecyleListener implements Application.ActivityLifecycleCallbacks {
	/**
	 * Reached by background threads to run reloadList.
	 */
	public static AppLifecyleListener instance;
	long pauseTime;
	/**
	 * Local class name of the last resumed activity. A resume counts as an app return only when it
	 * matches, so moving between two activities never triggers a reload.
	 */
	String lastClass;
	/**
	 * Most recently resumed activity, used as the context for writing conf.txt; it stays null
	 * until the first resume.
	 */
	public Activity activity;
	
	public static AppLifecyleListener init(Application app){
		// The callbacks are registered only on the first call, but every call schedules another
		// reload on a new Timer.
		if(instance == null){
			instance = new AppLifecyleListener();
			app.registerActivityLifecycleCallbacks(instance);
		}
		
		// reload the watch list shortly after start
		TimerTask task = new TimerTask() {
			
			public void run(){
				try{
				// reload watch list in the new thread
				Thread t = new Thread(){
					public void run(){
						instance.reloadList();
					}
				};
				t.start();
				}catch(Exception e){
					// ignore unsync error
					e.printStackTrace();
				}
			}
		};
		
		Timer timer = new Timer();
		// The reload runs 2000 ms after init, on a separate thread that the timer task starts.
		timer.schedule(task, 2000);
		
		return instance;
	}
	
	public void addListener(LifecycleListener l){
		listeners.add(l);
	}
	
	public void removeListener(LifecycleListener l){
		listeners.remove(l);
	}
	
	@Override
	public void onActivityCreated(Activity a, Bundle b) {
	}

	@Override
	public void onActivityStarted(Activity a) {
		
	}
	
	public interface LifecycleListener{
		public void onAppResume();
	}
	
	/**
	 * Listeners are notified in the order they were added.
	 */
	List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
	
	@Override
	public void onActivityResumed(Activity a) {
		System.out.println("Lifecyle: Resume:" + a.getLocalClassName());
		String className = a.getLocalClassName();
		
		// only treat as app resume when paused more than 30 seconds
		if(System.currentTimeMillis()-pauseTime>30000 && className.equals(lastClass)){
			System.out.println("Lifecyle: onApp Resume");
			
			for(LifecycleListener l : listeners){
				l.onAppResume();
			}
			
			Thread t = new Thread(){
				public void run(){
					instance.reloadList();
				}
			};
			t.start();
		}
		
		lastClass = className;
		this.activity = a;
		// Paired with pauseStream in onActivityPaused, so the stream runs only while an activity
		// is in the foreground.
		DataStreamer.resumeStream();
	}

	@Override
	public void onActivityPaused(Activity a) {
		// stop realtime price if any
		DataStreamer.pauseStream();
		pauseTime = System.currentTimeMillis();
	}

	@Override
	public void onActivityStopped(Activity a) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle b) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
	}

	// reload config and watch list, called on start & onResume
	
	public void reloadList() {
		// A failure to fetch, parse or write the config is logged, the old sConf stays in place,
		// and the watchlist steps still run.
		try{
			// reload conf.txt
			String json = UrlReader.read(DataModel.CONFIG_URL, null);
			DataModel.sConf = new JSONObject(json);
			FileUtil.writeFile(activity, "conf.txt", json);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		JSONObject userinfo = DataModel.getUserinfoMain();
		if( userinfo == null) return; // only need to load watch list if signed in
		// first save any changes to server
		boolean isDirty = DataModel.isDirty();
		if(isDirty){
			DataModel.saveDirty();
		}
		
		// load watch list
		String url = String.format("%s/tracker?cmd=loadData", DataModel.getServiceUrl());
		JSONObject ret = new JSONObject();
		
		// Skipping the download here keeps the unsaved local edits instead of replacing them with
		// the server's older list.
		if(DataModel.errorCode == 1){ // if save dirty failed with network error, no reload
			Utils.showMsg("Network error: Save watchlist failed", Style.ALERT);
			return;
		}
		
		// if save is success, continue,
		String jsonString = UrlReader.tradeRest(url, userinfo);
		// A null body and a body that parseServData rejects both show the same load-failure
		// message.
		if(jsonString == null || !parseServData(jsonString)){
			Utils.showMsg("Network error: Load watchlist failed", Style.ALERT);
			return;
		}else{
			Utils.showMsg("Watchlist synced", Style.CONFIRM);
			
			if(MainActivity2.instance != null){
				// The redraw is posted to the UI thread because this method runs on a background
				// thread.
				MainActivity2.instance.runOnUiThread(new Runnable(){
					public void run(){
						MainActivity2.instance.loadWatchList(null);
					}
				});
			}
		}
	}
	
	/**
	 * Accepts a String or a JSONObject; anything else is ignored. Any exception is logged, leaving
	 * user fields partly updated and portfolios unreplaced. True when the data was taken in.
	 */
	public boolean parseServData(Object json){
		try{
			JSONObject jo;
			
			if(json instanceof String)
				jo = new JSONObject((String)json);
			else if(json instanceof JSONObject)
				jo = (JSONObject) json;
			else
				return false;
			
			// sync user data
			JSONObject userinfo = DataModel.getUserinfoMain();
			// userId and img are kept when they are absent from the reply, while member_exp_date
			// is removed, so its absence clears any stored expiry.
			if(jo.has("userId")) userinfo.put("userId", jo.getString("userId"));
			if(jo.has("member_exp_date")) userinfo.put("member_exp_date", jo.getLong("member_exp_date"));
			else  userinfo.remove("member_exp_date");
			if(jo.has("img")) userinfo.put("img", jo.getString("img"));
			
			// sync user list
			if(jo.has("list")){				
				// Portfolios are replaced as a whole only when "list" is present, and they keep
				// the server's order.
				JSONArray jarr = jo.getJSONArray("list");
				List<Portfolio> plist = new ArrayList<Portfolio>();
				
				for(int i=0; i<jarr.length(); i++){
					JSONObject item = jarr.getJSONObject(i);
					String name = item.getString("name");
					Portfolio p = new Portfolio(name);
					plist.add(p);
					
					if(item.has("cash")) try{p.cash = item.getDouble("cash");} catch(Exception e){}
					if(item.has("position")) try{p.position = item.getInt("position");} catch(Exception e){}
					if(item.has("wid")) p.wid = item.getInt("wid");
					
					// add tick only if there's an array for it
					if(item.has("ticks")){
						JSONArray ticks = item.getJSONArray("ticks");
						for(int j=0; j<ticks.length(); j++){
							// Each entry is either a plain symbol string or an object with
							// "symbol" and optional "quantity" and "price"; objects without a
							// symbol and other types are skipped.
							Object entry = ticks.get(j);
							JSONObject tick = null;
							Stock s = null;
							
							if(entry instanceof String) s = new Stock((String)entry);
							else if(entry instanceof JSONObject){
								tick = (JSONObject) entry;
								if(tick.has("symbol")){
									s = new Stock(tick.getString("symbol"));
									if(tick.has("quantity")) {
										// A quantity or price that getDouble cannot read, or that
										// is NaN, becomes 0.0.
										try{s.quantity = tick.getDouble("quantity");}catch(Exception e){s.quantity=0.0;};
										if(s.quantity != null && s.quantity.isNaN()) s.quantity=0.0;
									}
									if(tick.has("price")) {
											try{s.avgPrice = tick.getDouble("price");}catch(Exception e){s.avgPrice=0.0;};
											if(s.avgPrice != null && s.avgPrice.isNaN()) s.avgPrice=0.0;
									}
								}
							}
							if(s == null) continue;
							p.addStock(s);
						}
						
						// Stocks loaded from the server are marked clean so the next saveDirty
						// does not send them back; only portfolios with a ticks array are reset.
						p.setDirty(false);
					}
				}
				
				DataModel.getDataModel().setPortfolios(plist);
				// save local
				DataModel.saveLocal();
			}
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

}
