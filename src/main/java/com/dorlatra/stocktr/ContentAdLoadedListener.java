/*
 * Takes a loaded native content ad and passes it, with the fragment's native ad view, to
 * AdsUtil.populateContentAd for display.
 */
package com.dorlatra.stocktr;

import android.view.View;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorlatra.stocktracker.R;

class ContentAdLoadedListener implements NativeContentAd.OnContentAdLoadedListener {

    final StockDetailFragment fragment;

    ContentAdLoadedListener(StockDetailFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        // A fragment with no context is detached and its views may be gone, so the loaded ad is
        // dropped.
        if (fragment.getContext() == null) {
            return;
        }
        // Assign native ad object to the native view.
        View uiView = fragment.findViewById(R.id.native_content_ads);
        NativeContentAdView nativeContentAdView = (NativeContentAdView) uiView;

        AdsUtil.populateContentAd(nativeContentAdView, nativeContentAd);
    }
}
