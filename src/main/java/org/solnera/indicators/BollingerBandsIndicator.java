/*
 * Computes Bollinger Bands from one source value, with the period and the width in standard
 * deviations, 20 and 2 unless set. The three datasets the library returns go into upper, middle
 * and lower in that order, and each band is right-aligned to the source on its own.
 */
package org.solnera.indicators;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

/** Upper, middle and lower band; param "period,std". */
public class BollingerBandsIndicator extends AbstractIndicator {

	private final LinearSeries fUpper, fMiddle, fLower;
	private int fPeriodsCount = 20;
	private double fStd = 2;

	public BollingerBandsIndicator(SeriesBase src, int valueIndex, LinearSeries upper, LinearSeries middle,
			LinearSeries lower) {
		super(src, valueIndex, upper, middle, lower);
		fUpper = upper;
		fMiddle = middle;
		fLower = lower;
	}

	@Override
	public void setParam(String param) {
		try {
			String[] parts = param.split(",");
			// Both numbers are parsed before the length check. So "20" alone throws and is
			// ignored, and "20,2,5" parses but fails the length test; either way the old values
			// stay.
			int period = Integer.parseInt(parts[0].trim());
			double std = Double.parseDouble(parts[1].trim());
			if (parts.length == 2 && period > 0 && period < 250 && std > 0) {
				fPeriodsCount = period;
				fStd = std;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String getLegendLabel() {
		// A whole width shows without decimals: 2.0 gives "BB(20,2)", while 2.5 gives
		// "BB(20,2.5)".
		String std = fStd == Math.rint(fStd) ? String.valueOf((int) fStd) : String.valueOf(fStd);
		return String.format("BB(%d,%s)", fPeriodsCount, std);
	}

	@Override
	public void recalc() {
		Dataset[] v = DatasetUtilities.BollingBands(getSrcDataset(), fPeriodsCount, fStd);
		setValues(fUpper, v[0]);
		setValues(fMiddle, v[1]);
		setValues(fLower, v[2]);
	}
}
