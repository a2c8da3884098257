/*
 * Each method hands the loaded ad to its matching view and only then makes that view visible.
 */
package com.dorlatra.stocktr;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

/**
 * Binds a loaded native ad to the view inflated for it.
 */
public class AdsUtil {

	/**
	 * Content ads and app-install ads need their own view classes, so each has its own method.
	 */
	public static void populateContentAd(NativeContentAdView adView, NativeContentAd ad) {
		adView.setNativeAd(ad);
		adView.setVisibility(View.VISIBLE);
	}

	public static void populateInstallAd(NativeAppInstallAdView adView, NativeAppInstallAd ad) {
		adView.setNativeAd(ad);
		adView.setVisibility(View.VISIBLE);
	}
}
