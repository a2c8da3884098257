package com.dorlatra.stocktr;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens. isPopup is true when the screen was opened as a popup (the boolean
 * "isPopup" extra); getName() names the screen.
 */
public class BaseActivity extends Activity {

	protected boolean isPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isPopup = getIntent().getBooleanExtra("isPopup", false);
		super.onCreate(savedInstanceState);
	}

	public String getName() {
		return getClass().getSimpleName();
	}
}
