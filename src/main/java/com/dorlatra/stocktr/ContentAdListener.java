/*
 * Takes loaded native content ads for the fragment's list and keeps one header view for them. The
 * first ad inflates the content-ad layout, fills it through AdsUtil.populateContentAd, adds it as
 * a list header and stores it in the fragment's topAdView. Each later ad refills that same stored
 * view, so only one header is ever added. An ad that arrives after the fragment has lost its
 * activity is dropped.
 */
package com.dorlatra.stocktr;

import android.content.Context;
import android.view.LayoutInflater;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dorlatra.stocktracker.R;

class ContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
    final StockListFragment fragment;
    final boolean bottom;

    ContentAdListener(StockListFragment f, boolean bottom) {
        this.fragment = f;
        this.bottom = bottom;
    }

    @Override
    public void onContentAdLoaded(NativeContentAd ad) {
        if (fragment.getActivity() == null) return;

        // topAdView is the shared marker: null means no header exists yet, and a non-null view is
        // reused instead of adding a second header.
        if (fragment.topAdView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NativeContentAdView view = (NativeContentAdView) inflater.inflate(R.layout.item_content_add, null, false);
            AdsUtil.populateContentAd(view, ad);
            fragment.listView.addHeaderView(view);
            fragment.topAdView = view;

            if (bottom) {

            }
        } else {
            AdsUtil.populateContentAd(fragment.topAdView, ad);
        }
    }
}
