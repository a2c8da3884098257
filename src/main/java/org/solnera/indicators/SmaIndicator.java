/*
 * Simple moving average of one source value over fPeriodsCount bars, 26 unless set, drawn as one
 * line.
 */
package org.solnera.indicators;

import org.chartsy.main.data.DatasetUtilities;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

public class SmaIndicator extends AbstractIndicator {

	private final LinearSeries fDst;
	private int fPeriodsCount = 26;

	public SmaIndicator(SeriesBase src, int valueIndex, LinearSeries dst) {
		super(src, valueIndex, dst);
		fDst = dst;
	}

	@Override
	public void setParam(String param) {
		// Exactly one period of 1 to 249 is accepted; "0", "300" or "14,3" leave the period
		// unchanged.
		int[] v = parsePeriods(param, 1);
		if (v != null)
			fPeriodsCount = v[0];
	}

	@Override
	public String getLegendLabel() {
		return String.format("SMA(%d)", fPeriodsCount);
	}

	@Override
	public void recalc() {
		setValues(fDst, DatasetUtilities.SMA(getSrcDataset(), fPeriodsCount));
	}
}
