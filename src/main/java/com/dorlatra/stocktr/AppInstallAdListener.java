/*
 * Takes a native app-install ad once it has loaded, inflates the install-ad item layout, fills it
 * through AdsUtil.populateInstallAd and attaches it to the fragment's list. When built with bottom
 * true it becomes a list footer, otherwise a header. An ad that arrives after the fragment has
 * lost its activity is dropped.
 */
package com.dorlatra.stocktr;

import android.content.Context;
import android.view.LayoutInflater;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.dorlatra.stocktracker.R;

class AppInstallAdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    final StockListFragment fragment;
    final boolean bottom;

    AppInstallAdListener(StockListFragment f, boolean bottom) {
        this.fragment = f;
        this.bottom = bottom;
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        if (fragment.getActivity() == null) return;

        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NativeAppInstallAdView view = (NativeAppInstallAdView) inflater.inflate(R.layout.item_app_install_ad, null, false);

        AdsUtil.populateInstallAd(view, ad);
        if (bottom) {
            fragment.listView.addFooterView(view);
        } else {
            fragment.listView.addHeaderView(view);
        }
    }
}
