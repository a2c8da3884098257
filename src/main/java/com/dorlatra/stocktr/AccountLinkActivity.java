package com.dorlatra.stocktr;

/** The broker account-link screen (a later issue fills it). */
public class AccountLinkActivity extends BaseActivity {
}
