package com.dorlatra.stocktr;

/** The popup form of MarketMoverActivity. */
public class PopupMarketMoverActivity extends MarketMoverActivity {
}
