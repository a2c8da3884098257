/*
 * An immutable single value, returned for every value index and as both the highest and the
 * lowest.
 */
package org.solnera.points;

public class LinePoint extends AbstractPoint {

	private final double fValue;

	public LinePoint(double value) {
		fValue = value;
	}

	public double getValue() {
		return fValue;
	}

	@Override
	public double getValueAt(int index) {
		return fValue;
	}

	@Override
	public double getHighest() {
		return fValue;
	}

	@Override
	public double getLowest() {
		return fValue;
	}
}
