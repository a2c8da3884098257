/*
 * Shows a news article in a WebView with JavaScript off, loading DataModel's news reader URL
 * followed by the intent's "url" extra; the plain WebViewClient keeps link navigation inside the
 * view.
 */
package com.dorlatra.stocktr;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlatra.stocktracker.R;

import data.DataModel;

public class PopupNewsViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_news_view);
		
		String url = DataModel.getNewsReaderUrl() + getIntent().getExtras().getString("url");
		
		WebView myWebView = (WebView) findViewById(R.id.webView);
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.getSettings().setJavaScriptEnabled(false);
		myWebView.loadUrl(url);
	}
}
