/*
 * Computes MACD from one source value, with fast, slow and signal periods of 12, 26 and 9 unless
 * setParam accepts three new ones.
 */
package org.solnera.indicators;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

/** MACD line, signal line and histogram bars; param "fast,slow,signal". */
public class MacdIndicator extends AbstractIndicator {

	private final LinearSeries fMacd, fSignal;
	private final BarSeries fHistogram;
	private int fFast = 12, fSlow = 26, fSmooth = 9;

	public MacdIndicator(SeriesBase src, int valueIndex, LinearSeries macd, LinearSeries signal, BarSeries histogram) {
		super(src, valueIndex, macd, signal, histogram);
		fMacd = macd;
		fSignal = signal;
		fHistogram = histogram;
	}

	@Override
	public void setParam(String param) {
		int[] v = parsePeriods(param, 3);
		if (v != null) {
			fFast = v[0];
			fSlow = v[1];
			fSmooth = v[2];
		}
	}

	@Override
	public String getLegendLabel() {
		return String.format("MACD(%d,%d,%d)", fFast, fSlow, fSmooth);
	}

	@Override
	public void recalc() {
		// The library's three datasets are taken as MACD, signal and histogram in that order. Each
		// is right-aligned to the source separately, so a shorter signal still ends on the last
		// bar.
		Dataset[] v = DatasetUtilities.MACD(getSrcDataset(), fFast, fSlow, fSmooth);
		setValues(fMacd, v[0]);
		setValues(fSignal, v[1]);
		setValues(fHistogram, v[2]);
	}
}
