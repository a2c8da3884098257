/*
 * Builds a stochastic from one source value. Because getSrcDataset writes that value into open,
 * high, low and close alike, each bar's high and low are the value itself.
 */
package org.solnera.indicators;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

/**
 * Slow stochastic: %K over fastK bars smoothed by slowK, and its slowD average; param
 * "fastK,slowK,slowD".
 */
public class StochasticIndicator extends AbstractIndicator {

	private final LinearSeries fK, fD;
	private int fFastK = 14, fSlowK = 3, fSlowD = 3;

	public StochasticIndicator(SeriesBase src, int valueIndex, LinearSeries k, LinearSeries d) {
		super(src, valueIndex, k, d);
		fK = k;
		fD = d;
	}

	@Override
	public void setParam(String param) {
		int[] v = parsePeriods(param, 3);
		if (v != null) {
			fFastK = v[0];
			fSlowK = v[1];
			fSlowD = v[2];
		}
	}

	@Override
	public String getLegendLabel() {
		return String.format("Stoch(%d,%d,%d)", fFastK, fSlowK, fSlowD);
	}

	@Override
	public void recalc() {
		// Element 1 of the StochFast result is drawn as %K. %D is an SMA over fSlowD of that same
		// dataset, and each line is right-aligned to the source separately.
		Dataset slowK = DatasetUtilities.StochFast(getSrcDataset(), fFastK, fSlowK)[1];
		setValues(fK, slowK);
		setValues(fD, DatasetUtilities.SMA(slowK, fSlowD));
	}
}
