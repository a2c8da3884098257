package com.dorlatra.stocktr;

/** Records a trade of "ticker" in a portfolio (a later issue fills it). */
public class AddTradeActivity extends BaseActivity {
}
