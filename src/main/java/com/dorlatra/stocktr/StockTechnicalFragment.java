/*
 * Shows the technical chart page for the ticker from the host activity's intent, in a web view.
 * onCreateView stores the "ticker" extra and inflates the layout. onStart then finds the web view
 * in the activity, loads the page with query values chosen by membership, and turns on JavaScript
 * and DOM storage. It routes links the same way as StockNewsFragment: a "/aclk?" near the start of
 * the URL goes to an outside viewer, and any other link stays in the view.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.RangeIndicatorView;

import data.DataModel;

import java.util.ArrayList;
import java.util.List;

public class StockTechnicalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inf = inflater;
        vg = container;
        symbol = this.getActivity().getIntent().getExtras().getString("ticker");
        rootView = inflater.inflate(R.layout.stock_technical_fragment, container, false);
        return rootView;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onStart(){
        super.onStart();

        WebView myWebView = (WebView) this.getActivity().findViewById(R.id.techWebView);
        // Membership switches both the a and hm parameters together; for example, a member gets
        // &a=n&hm=y.
        String extra = DataModel.isMember() ? "&a=n&hm=y" : "&a=y&hm=n";
        myWebView.loadUrl("https://www.quotes-app.example/apptechc.html?tick=" + symbol + extra);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                int pos = url.indexOf("/aclk?");
                // The pos > 0 && pos < 50 test limits the match to the start of the URL, so a
                // "/aclk?" appearing later, such as inside a query string, stays in the view.
                if (url != null && pos > 0 && pos < 50) {
                    webView.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                return false;
            }
        });
        // A WebView with no chrome client ignores page requests such as JavaScript alerts, so a
        // default one is set.
        myWebView.setWebChromeClient(new WebChromeClient());
    }

    List<View> listMas = new ArrayList<View>();
    List<View> listTechs = new ArrayList<View>();

    LinearLayout listTech;
    LinearLayout listMa;
    RangeIndicatorView totalTech;
    RangeIndicatorView totalMa;
    RangeIndicatorView totalRange;
    ProgressDialog dialog;
    LayoutInflater inf;
    ViewGroup vg;
    View rootView;
    private String symbol;
}
