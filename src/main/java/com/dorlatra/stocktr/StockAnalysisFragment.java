/*
 * Shows a web-based analysis page for the ticker in the host activity's "ticker" extra.
 * onCreateView only reads the symbol and inflates the layout. onStart finds the WebView through
 * the activity's view hierarchy, enables JavaScript and DOM storage, loads the page with a query
 * suffix that depends on membership, and sends ad-click links to an external viewer.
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
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.RangeIndicatorView;

import data.DataModel;

import java.util.ArrayList;
import java.util.List;

public class StockAnalysisFragment extends Fragment {
	LayoutInflater inf;
	ViewGroup vg;
	View rootView;
	RangeIndicatorView totalRange, totalTech, totalMa;
	List<View> listMas = new ArrayList<View>();
	List<View> listTechs = new ArrayList<View>();
	LinearLayout listMa, listTech;
	ProgressDialog dialog;
	private String symbol;

	@Override
	public View onCreateView(LayoutInflater in, ViewGroup container,
			Bundle savedInstanceState) {
		inf = in;
		vg = container;
		symbol = getActivity().getIntent().getExtras().getString("ticker");
		rootView = inf.inflate(R.layout.stock_analysis_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		WebView webview = (WebView) getActivity().findViewById(
				R.id.analysisWebView);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Members get "&a=n&hm=y" appended, everyone else "&a=y&hm=n".
		String mode = DataModel.isMember() ? "&a=n&hm=y" : "&a=y&hm=n";
		webview.loadUrl("https://www.tracker-host.example/analysis.html?tick=" + symbol
				+ mode);
		webview.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				String url = req.getUrl().toString();
				int i = url.indexOf("/aclk?");
				if (url != null && i > 0 && i < 50) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, req.getUrl()));
					return true;
				} else {
					return false;
				}
			}
		});

	}

}
