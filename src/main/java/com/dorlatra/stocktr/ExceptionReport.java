package com.dorlatra.stocktr;

import android.util.Log;

/**
 * Where caught exceptions that should not happen are reported: the log.
 */
public class ExceptionReport {

	public static void report(Exception e) {
		Log.e("StockTracker", "Unexpected exception", e);
	}
}
