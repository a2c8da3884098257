package org.solnera.points;

/** A bar spanning two values, e.g. from 0 up to a volume. */
public class BarPoint extends AbstractPoint {

	private final double fValue1, fValue2;

	public BarPoint(double value1, double value2) {
		fValue1 = value1;
		fValue2 = value2;
	}

	@Override
	public double getValueAt(int index) {
		return index == 0 ? fValue1 : fValue2;
	}

	@Override
	public double getHighest() {
		return Math.max(fValue1, fValue2);
	}

	@Override
	public double getLowest() {
		return Math.min(fValue1, fValue2);
	}
}
