/*
 * Article screen opened with url and title extras. It sets the title, loads an ad page into one
 * WebView, and loads the article in a second WebView by appending the given url to the news reader
 * address from DataModel.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlatra.stocktracker.R;

import data.DataModel;

public class RssViewActivity extends BaseActivity{
	WebView webview;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_rss_view);
		// The extras are required; without them getExtras returns null and this line throws.
		this.setTitle(getIntent().getExtras().getString("title"));

		String newsUrl = DataModel.getNewsReaderUrl();
        String url = getIntent().getExtras().getString("url");

        // ads setup
        final WebView largeAdview = (WebView) findViewById(R.id.largeAdview);
        largeAdview.getSettings().setJavaScriptEnabled(true);
		largeAdview.loadUrl("https://www.newsapp.example/ads.html");
		largeAdview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
            	String urlString = url.getUrl().toString();
                // A link counts as an ad click when "/aclk?" appears after the first character and
                // before index 50; such links go to an external viewer through ACTION_VIEW, and
                // all other links load inside the ad WebView.
                int aclkPos = urlString.indexOf("/aclk?");
                // ad clicks open in the external browser
                if (urlString != null && aclkPos > 0 && aclkPos < 50) {
                    view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, 
                        url.getUrl()));
                    return true;
                }
                return false;
            }        
        });

		webview = (WebView) findViewById(R.id.webView);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);
		// Script runs on the article page, but file and content URLs are blocked.
		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setAllowContentAccess(false);
		webview.loadUrl(newsUrl + url);	// the article through the news reader, as in PopupNewsViewActivity
	}
}
