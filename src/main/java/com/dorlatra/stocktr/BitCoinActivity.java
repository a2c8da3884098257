package com.dorlatra.stocktr;

/** The BitCoin market screen (a later issue fills it). */
public class BitCoinActivity extends BaseActivity {
}
