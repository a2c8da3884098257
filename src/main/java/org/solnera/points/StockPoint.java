/*
 * An immutable candle whose high and low also serve as the point's highest and lowest values.
 */
package org.solnera.points;

/** One candle; value indexes 0..3 are open, high, low, close. */
public class StockPoint extends AbstractPoint {

	private final double fOpen, fHigh, fLow, fClose;

	public StockPoint(double open, double high, double low, double close) {
		fOpen = open;
		fHigh = high;
		fLow = low;
		fClose = close;
	}

	public double getOpen() {
		return fOpen;
	}

	public double getHigh() {
		return fHigh;
	}

	public double getLow() {
		return fLow;
	}

	public double getClose() {
		return fClose;
	}

	@Override
	public double getValueAt(int index) {
		// Any index other than 0, 1 or 2 returns the close, so 3, -1 and 7 all give the close.
		switch (index) {
		case 0:
			return fOpen;
		case 1:
			return fHigh;
		case 2:
			return fLow;
		default:
			return fClose;
		}
	}

	@Override
	public double getHighest() {
		return fHigh;
	}

	@Override
	public double getLowest() {
		return fLow;
	}
}
