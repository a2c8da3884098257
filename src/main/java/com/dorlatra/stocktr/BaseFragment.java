/*
 * Serves as a base fragment that looks views up in the host activity first and then in its own
 * root view. On every start it may show an interstitial ad, gated by remote config and throttled
 * by a stored show time.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import data.DataModel;

import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class BaseFragment extends Fragment {
	View rootView;

	// customize fetch view by id
	public View findViewById(int id) {
		// Returns null while detached from an activity.
		if(getActivity() == null) return null;
		
		View v = getActivity().findViewById(id);
		if (v != null)
			return v;

		if (rootView != null) {
			v = rootView.findViewById(id);
			if (v != null)
				return v;
		}
		
		return null;
	}

	@Override
	@SuppressLint("NewApi")	
	public void onStart() {
		super.onStart();

		loadAds();
	}

	InterstitialAd interstitial;

	public void loadAds() {
		DataModel dataModel = DataModel.getDataModel();
		getActivity();
		
		// if conf
		if(!dataModel.getBooleanConfig("showInterstitial")) return;

		// only load if last loaded exceeds the timeout (default 8 hours)
		String urlString = dataModel.getAttr("LastInterstitialShowTime");
		boolean show = false;
		if(urlString == null){
			// On first run it stores now plus three days as the last show time and shows nothing,
			// so with the default timeout the earliest ad comes three days and eight hours later.
			dataModel.setAttr("LastInterstitialShowTime", (new Date().getTime()/1000 + 3*24*3600) + ""); // start time = today+ 3 days
		}else{
			int timeout = dataModel.getIntConfig("interistialTimeout");
			if(timeout == 0) timeout = 8;
			timeout = timeout*3600;
			
			// For example, a config timeout of 0 becomes 8 hours, or 28800 s; a stored 1000 with
			// now at 30000 gives 29000 > 28800, so the ad loads.
			if((new Date().getTime()/1000)-Long.parseLong(urlString) > timeout){
				show = true;
			}
		}

		if(show == false) return;
		
		interstitial = new InterstitialAd(getActivity());

		String adUnitId = dataModel.getStringConfig("interstitialId");
		if (adUnitId == null)
			adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

		interstitial.setAdUnitId(adUnitId);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The time is updated only after a load succeeds, so a failed load is retried on
				// the next start.
				String url = "" + new Date().getTime() / 1000;
				dataModel.setAttr("LastInterstitialShowTime", url);

				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int error) {
			}

		});

		// create request
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
}
