/*
 * Shows a web page from the intent's url extra in a WebView with JavaScript and DOM storage on.
 * The page can call back into the app through a JSInterface bridge to open a link in
 * RssViewActivity or to set DataModel's "dirty" flag.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlatra.stocktracker.R;

import data.DataModel;

public class BroswerView extends BaseActivity {
    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broswer_view);
        webview = findViewById(R.id.webViewBro);
        // Pages rely on scripts, and the bridge below is only reachable when JavaScript is on.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        // Registered in onCreate, before onStart loads the page, so scripts can see JSInterface.
        webview.addJavascriptInterface(jsi, "JSInterface");
        // getExtras() is assumed to be non-null, so callers must pass extras.
        String title = getIntent().getExtras().getString("title");
        if (title != null) setTitle(title);


    }
    public class JavaScriptInterface {
        private Activity activity;
        public JavaScriptInterface(Activity act) {
            activity = act;
        }

        @JavascriptInterface
        public void gotoUrl(String url, String title){
            Intent intent = new Intent(activity, RssViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            activity.startActivity(intent);
        }
        @JavascriptInterface
        public void setDirty() {
            // Marks shared data as changed by the page, through DataModel.
            DataModel.getDataModel().setAttr("dirty", "true");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        String url = getIntent().getExtras().getString("url");
        // Runs on each start, so the page reloads when the user returns.
        webview.loadUrl(url);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no items appear.
        return true;
    }

}
