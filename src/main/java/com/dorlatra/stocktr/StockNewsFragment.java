/*
 * Shows news for the ticker passed in the host activity's intent, inside a web view. onCreateView
 * stores the "ticker" extra in symbol and inflates the layout. onStart runs after it and does the
 * rest: it finds the web view through the activity, enables JavaScript and DOM storage, and loads
 * the news page for symbol. Links whose URL has "/aclk?" near its start go to an outside viewer,
 * and other links stay in the view. It also exposes a JSInterface object whose two methods let the
 * page open a stock's detail screen or an article screen.
 */
package com.dorlatra.stocktr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.RangeIndicatorView;

import data.DataModel;

import java.util.ArrayList;
import java.util.List;

public class StockNewsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inf = inflater;
        vg = container;
        // Assumes the host activity was started with an extras bundle; the ticker read here is put
        // into the news URL in onStart.
        symbol = this.getActivity().getIntent().getExtras().getString("ticker");
        rootView = inflater.inflate(R.layout.stock_news_fragment, container, false);
        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Looked up in the activity's view tree rather than in rootView, so this works only once
        // the fragment's view is attached there.
        WebView myWebView = (WebView) this.getActivity().findViewById(R.id.newsWebview);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        // Members and non-members get different values of the a parameter.
        String extra = DataModel.isMember() ? "&a=n" : "&a=y";
        myWebView.loadUrl("https://www.quotes-app.example/companynews.html?tick=" + symbol + "&hm=n" + extra);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                int pos = url.indexOf("/aclk?");
                if (url != null && pos > 0 && pos < 50) {
                    webView.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                return false;
            }
        });

        // Page scripts can call JSInterface.goToStock(...) and JSInterface.gotoUrl(...); each
        // starts a new activity with the values the page passes.
        myWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void goToStock(String stock) {
                Intent m = new Intent(getActivity(), StockDetailActivity.class);
                m.putExtra("ticker", stock);
                startActivity(m);
            }

            @JavascriptInterface
            public void gotoUrl(String url, String title) {
                Intent m = new Intent(getActivity(), RssViewActivity.class);
                m.putExtra("url", url);
                m.putExtra("title", title);
                startActivity(m);
            }
        }, "JSInterface");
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
