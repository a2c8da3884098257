package com.dorlatra.stocktr;

/** The paper-trading sign-in screen (a later issue fills it). */
public class LoginActivity extends BaseActivity {
}
