package com.dorlatra.stocktr;

import android.os.Bundle;

import data.Portfolio;

/** The BitCoin market screen: the bitcoin quotes in the stock list screen, streamed like any list. */
public class BitCoinActivity extends StockListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Portfolio p = new Portfolio("BitCoin");
		p.editable = false;
		p.addStock("BTC-USD").addStock("BTC-EUR").addStock("BTC-GBP");
		// the list screen shows the portfolio it is handed as "po"
		getIntent().putExtra("po", p.toJSONO().toString());
		super.onCreate(savedInstanceState);
	}
}
