/*
 * Shows a news page in a WebView with JavaScript and DOM storage on and caching off, and exposes a
 * bridge object named JSInterface to the page. The page calls gotoUrl to open an article in
 * RssViewActivity, or goToStock to open StockDetailActivity for a ticker. The back key and the
 * action bar home button step back through the WebView's history and leave the screen only when
 * there is none. RssSubscription and RssListListener pair a name with a feed URL and open
 * RssChannelActivity for a tapped row.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.dorlatra.rss.RssChannelActivity;
import com.dorlatra.stocktracker.R;

import java.util.ArrayList;
import java.util.List;

public class RssList extends BaseActivity {
	WebView mWebView;
	List<RssSubscription> list = new ArrayList<RssSubscription>();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_rss_list);
		mWebView = (WebView) findViewById(R.id.newsWebview);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);

        // Only methods marked @JavascriptInterface on this object can be called from the page's
        // script, under the name JSInterface.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        mWebView.loadUrl("https://www.newsapp.example/news.html?p=android");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Consumes back presses: each one goes back one page, and the activity finishes only when
	    // no history is left.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (mWebView.canGoBack()) {
	           mWebView.goBack();
	        } else {
	           finish();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The up button acts like back within the WebView; any other menu item is reported as
            // not handled.
            case android.R.id.home:
            	if (this.mWebView.canGoBack()) {
            		mWebView.goBack();
            	} else this.onBackPressed();
                return true;
        }
		return false;
	}
	public class JavaScriptInterface {
        private Activity activity;
        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }
        @JavascriptInterface
        public void gotoUrl(String url, String title) {
    		Intent intent = new Intent(activity, RssViewActivity.class);
    		intent.putExtra("url", url);
    		intent.putExtra("title", title);
    		activity.startActivity(intent);
        }
        @JavascriptInterface
        public void goToStock(String ticker) {
    		Intent intent = new Intent(activity, StockDetailActivity.class);
    		intent.putExtra("ticker", ticker);
    		activity.startActivity(intent);
        }
    }

	
	
	
	
	class RssSubscription {
		String name;
		String url;
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public RssSubscription(String name, String url) {
			super();
			this.name = name;
			this.url = url;
		}
		@Override
		public String toString() {
			// An adapter showing these objects would display the name.
			return name;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	class RssListListener implements AdapterView.OnItemClickListener {
		List<RssSubscription> listItems;
		Activity activity;
		public RssListListener(List<RssSubscription> list, Activity activity) {
			listItems = list;
			this.activity = activity;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View widget, int position, long id) {
			Intent intent = new Intent(activity, RssChannelActivity.class);
			intent.putExtra("url", listItems.get(position).getUrl());
			intent.putExtra("name", listItems.get(position).getName());
			activity.startActivity(intent);
		}
		
	}
}
