package com.dorlatra.stocktr;

/** The popup form of BitCoinActivity. */
public class PopupBitCoinActivity extends BitCoinActivity {
}
