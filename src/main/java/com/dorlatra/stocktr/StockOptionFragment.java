package com.dorlatra.stocktr;

import android.support.v4.app.Fragment;

/** The detail screen's Option tab (a later issue fills it). */
public class StockOptionFragment extends Fragment {
    public void loadData() {
    }
}
