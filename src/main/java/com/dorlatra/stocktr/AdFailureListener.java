/*
 * Hides the fragment's native ad view when an ad fails to load. INVISIBLE keeps the view's layout
 * space, unlike GONE.
 */
package com.dorlatra.stocktr;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.dorlatra.stocktracker.R;

class AdFailureListener extends AdListener {
    final StockDetailFragment fragment;

    AdFailureListener(StockDetailFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        fragment.findViewById(R.id.native_content_ads).setVisibility(View.INVISIBLE);
    }
}
