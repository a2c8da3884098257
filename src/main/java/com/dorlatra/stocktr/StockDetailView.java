package com.dorlatra.stocktr;

import android.app.Activity;

/** Named only in intents that are replaced before use; StockDetailActivity is the detail screen. */
public class StockDetailView extends Activity {
}
