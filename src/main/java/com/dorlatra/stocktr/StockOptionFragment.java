/*
 * onCreateView reads the symbol from the host activity's intent and sets up a WebView with
 * JavaScript and DOM storage turned on. loadData then builds the page address from that symbol and
 * the membership flag. loadData uses fields that onCreateView sets, so it needs onCreateView to
 * have run first.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorlatra.stocktracker.R;

import data.DataModel;

/**
 * The detail screen's Option tab: the option page of the host intent's "ticker". The page loads
 * only when the activity calls loadData, on choosing the tab.
 */
public class StockOptionFragment extends Fragment {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        symbol = this.getActivity().getIntent().getExtras().getString("ticker");
        rootView = inflater.inflate(R.layout.stock_option_fragment, container, false);
        optionView = (WebView) rootView.findViewById(R.id.optionWebView);
        optionView.getSettings().setJavaScriptEnabled(true);
        optionView.getSettings().setDomStorageEnabled(true);
        optionView.setWebChromeClient(new WebChromeClient());
        return rootView;
    }

    public void loadData() {
        // Members and non-members get different query flags on the same page.
        String extra = DataModel.isMember() ? "&a=n&hm=y" : "&a=y&hm=n";
        optionView.loadUrl("https://www.quotes-app.example/appoptionc.html?tick=" + symbol + extra);
    }

    View rootView;
    WebView optionView;
    private String symbol;
}
