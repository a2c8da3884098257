package com.dorlatra.stocktr;

/** The popup form of StockListActivity. */
public class PopupStockListActivity extends StockListActivity {
}
