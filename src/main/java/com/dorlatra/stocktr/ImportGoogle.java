/*
 * Imports portfolios by opening the Google sign-in page in a WebView. Each time a page whose URL
 * contains the finance portfolio path finishes loading, a script is fetched on a background task
 * and loaded into that page. The page calls back through the JavaScriptInterface registered as
 * "GoogleImport". doImport parses a JSON string of portfolios, merges them into the data model,
 * saves and calls report. report shows a count dialog whose only button finishes the activity.
 */
package com.dorlatra.stocktr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;
import data.Stock;
import data.UrlReader;

import java.util.ArrayList;

import util.json.JSONArray;
import util.json.JSONObject;

public class ImportGoogle extends BaseActivity {

	WebView webview;
	/**
	 * Both fields hold the activity, so the nested interface and listener classes can use it as a
	 * Context and finish it.
	 */
	final Context myApp = this;
	final BaseActivity act = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_google);
		
		webview = (WebView)findViewById(R.id.webView);
		webview.setWebViewClient(getWebClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// Script in the page reaches this object under the name GoogleImport and can call only its
		// @JavascriptInterface methods.
		webview.addJavascriptInterface(new JavaScriptInterface(), "GoogleImport");
		webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.0");		// desktop browser user agent
		webview.loadUrl("https://accounts.google.com/ServiceLogin?hl=en&service=finance&nui=1&continue=http%3A%2F%2Fwww.google.com%2Ffinance%2Fportfolio%3Faction%3Dview");
	}
	
	
	private WebViewClient getWebClient() {
		return new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// inject the import script once the portfolio page is loaded
				if (url.indexOf("www.google.com/finance/portfolio") > 0) {
					// onPageFinished fires for every load, so the script is fetched and injected
					// again each time a matching URL finishes.
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
							String js = null;
								
							@Override
							protected void onPreExecute() {
								
							}

							@Override
							protected String doInBackground(String... params) {
								// The read runs off the UI thread and stores the script in js.
								// onPostExecute, which runs on the UI thread, reads it; if the
								// read yields null, the loaded URL becomes "javascript:null".
								js = UrlReader.read("https://www.importer.example/imgoogleAndroid.js?a", null);
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								String script = "javascript:" + js;
								// A javascript: URL runs the script in the page that is already
								// loaded instead of navigating away.
								webview.loadUrl(script);
							}

							@Override
							protected void onProgressUpdate(Void... values) {
								
							}
					};
					
					task.execute("");
				}
			}
			
			
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return true;
			}

		};
	}

	class JavaScriptInterface {
		
		@JavascriptInterface
		public void report(final int numPort, final int numStock) {
			// the page calls in on the WebView's bridge thread: the dialog is shown on the UI thread
			act.runOnUiThread(new Runnable() { public void run() {
			// Because the dialog cannot be cancelled, its OK button is the only way to close it,
			// and that always finishes the activity.
			new AlertDialog.Builder(myApp)
			.setTitle("Import google portfolio")
			.setMessage(String.format("Imported %d portfolios, %d stocks", numPort, numStock))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					act.finish();	// finish this activity
				}
			})
			.setCancelable(false)
			.create().show();
			} });
		}

	    @JavascriptInterface
	    public void doImport(String jstr) {
	    	JSONArray jsonArray = null;
	    	try {
	    		// Malformed JSON returns here without a dialog or a save, so the user sees no
	    		// result.
	    		jsonArray = new JSONArray(jstr);
	    	} catch (Exception e) {
	    		return;
	    	}
	    	
	    	int numPort = 0, numStock=0;
	    	
	    	// An empty array reports zero counts and skips the save.
	    	if (jsonArray.length() == 0) {
	    		report(0,0);
				return;
			}
			
			// Every array entry counts as a portfolio, including entries merged into an existing
			// portfolio of the same name.
			numPort = jsonArray.length();
		
			for (JSONObject outjs : (ArrayList<JSONObject>) jsonArray.getArray()) {
				String name = outjs.getString("name");
				
				// Portfolios are matched by name: an existing one is reused, and only an unknown
				// name creates and registers a new one.
				Portfolio port = DataModel.getDataModel().getPortfolioByName(name);
				if (port == null) {
					port = new Portfolio(name);
					DataModel.getDataModel().addPortfolio(port);
				}
				JSONArray stocksArray = outjs.getJSONArray("stocks");
				
				for (JSONObject stockjs : (ArrayList<JSONObject>) stocksArray.getArray()) {
					String tick = stockjs.getString("tick");
					
					Stock stock = new Stock(tick);
					port.addStock(stock);
					stock = port.getStock(tick);	// a symbol already in the list keeps its entry
					// Each entry is counted, so two entries with the same tick count as two stocks
					// even though the portfolio keeps one.
					numStock++;
					
					// import number of share
					String nShares = stockjs.getString("share");
					String avgPrice = stockjs.getString("price");
					
					double avgP=0, numShare=0;
					try {
						numShare = Double.parseDouble(nShares);
						avgP = Double.parseDouble(avgPrice);
					} catch (Exception ex) {}
					
					// Quantity and price are set only if both parse and both are nonzero. For
					// share "10" and price "", numShare becomes 10 but avgP stays 0, so the stock
					// keeps its previous values.
					if (numShare != 0 && avgP != 0) {
						stock.quantity = numShare;
						stock.avgPrice = avgP;
					}
				}
			}
			
			// The model is saved once, after every portfolio has been merged and before the result
			// dialog is shown.
			DataModel.save();
			report(numPort, numStock);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_import_google, menu);
		return true;
	}

}
