/*
 * Shows the discussion web page for the ticker in the host activity's "ticker" extra, inside a
 * WebView. The page's JavaScript can call back into the app through the "JSInterface" bridge to
 * open an article viewer or another stock's detail screen. onCreateView sets up the WebView, its
 * link policy and a list adapter over the stock's cached Discuss entries. onStart, and
 * StockDetailActivity after a successful post, call loadData to reload the page.
 */
package com.dorlatra.stocktr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Discuss;
import data.Stock;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class StockDiscussFragment extends Fragment {

	View rootView;
	ListView listView;
	BaseAdapter adapter;
	String symbol;
	WebView discussView;
	/**
	 * Display format for post times, such as "03-05 14:30".
	 */
	SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
	SimpleDateFormat tFormat = new SimpleDateFormat("yyyy-MM-ddhh:mm:ss");

	public StockDiscussFragment() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));

		rootView = inflater.inflate(R.layout.stock_discuss_fragment, container,false);
		discussView = (WebView) rootView.findViewById(R.id.discussView);
		WebSettings settings = discussView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		discussView.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				String url = req.getUrl().toString();
				int i = url.indexOf("/aclk?");
				// Ad clicks and pages of other hosts open outside, away from the JSInterface bridge.
				if (url != null && i > 0 && i < 50 || !"www.tracker-host.example".equals(req.getUrl().getHost())) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, req.getUrl()));
					return true;
				} else {
					return false;
				}
			}
		});
		JavaScriptInterface jsi = new JavaScriptInterface(getActivity());
		// Registered under "JSInterface", the name the page's script uses; only methods marked
		// @JavascriptInterface are callable from it.
		discussView.addJavascriptInterface(jsi, "JSInterface");

		symbol = getActivity().getIntent().getExtras().getString("ticker");

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Reads the stock's discusses list on every call, so the adapter reflects the
				// current cache without keeping its own copy.
				return Stock.getStock(symbol).discusses.size();
			}

			public Object getItem(int i) {
				List<Discuss> list = Stock.getStock(symbol).discusses;
				// Out-of-range positions give null, and getView then returns the view unchanged.
				if (i >= 0 && i < list.size())
					return list.get(i);
				return null;
			}

			public long getItemId(int i) {
				return i;
			}

			public View getView(int i, View view, ViewGroup viewgroup) {
				Discuss md = (Discuss) getItem(i);
				LayoutInflater mInflater = (LayoutInflater) getActivity()
						.getBaseContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				// Inflates only when no recycled row is offered; a recycled row is refilled below.
				if (view == null) {
					view = mInflater.inflate(R.layout.stock_discuss_item,
							viewgroup, false);
				}
				if (md != null) {
					ImageView photo = (ImageView) view
							.findViewById(R.id.avatar);
					TextView name = (TextView) view.findViewById(R.id.lblName);
					TextView time = (TextView) view
							.findViewById(R.id.lblEventTime);
					TextView body = (TextView) view.findViewById(R.id.txtBody);

					UrlImageViewHelper.setUrlDrawable(photo, md.url);
					name.setText(md.name);
					time.setText(format.format(md.time));
					// Bodies are rendered as HTML, so markup in a post shows as formatting.
					body.setText(Html.fromHtml(md.body));
				}
				return view;
			}
		};

		return rootView;
	}

	public void onStart() {
		super.onStart();
		loadData();
	}

	public void loadData() {
		// Members get "&a=n" appended; others load the plain URL.
		String mode = DataModel.isMember() ? "&a=n" : "";
		discussView.loadUrl("https://www.tracker-host.example/discuss.html?tick="
				+ symbol + mode);
	}

	public class JavaScriptInterface {
		private Activity activity;

		/** Instantiate the interface and set the context */
		public JavaScriptInterface(Activity activityIn) {
			activity = activityIn;
		}

		@JavascriptInterface
		public void gotoUrl(String url,String title) {
			// Opens the given URL and title in RssViewActivity.
			Intent next = new Intent(activity, RssViewActivity.class);
			next.putExtra("url", url);
			next.putExtra("title", title);
			activity.startActivity(next);
		}
		
		@JavascriptInterface
		public void goToStock(String tick) {
			// Starts a new detail screen for the tapped symbol on top of the current one.
			Intent next = new Intent(activity, StockDetailActivity.class);
			next.putExtra("ticker", tick);
			activity.startActivity(next);
		}
	}

}
