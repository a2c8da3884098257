package org.solnera;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity showing one StockChartView; the subclass assigns fStockChartView (e.g. from its
 * layout) and builds the chart.
 */
public abstract class StockChartActivity extends Activity {

	protected StockChartView fStockChartView;

	public StockChartView getStockChartView() {
		return fStockChartView;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreChart();
	}

	/** Called when the activity is recreated from saved state. */
	protected abstract void restoreChart();
}
