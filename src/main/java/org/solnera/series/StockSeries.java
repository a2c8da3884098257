/*
 * Holds candles, each added as a StockPoint appended after the last point.
 */
package org.solnera.series;

import org.solnera.points.StockPoint;

/** Candles. */
public class StockSeries extends SeriesBase {

	public StockPoint addPoint(double open, double high, double low, double close) {
		return add(new StockPoint(open, high, low, close));
	}
}
