package org.solnera.points;

/** A bar spanning two values, e.g. from 0 up to a volume. */
public class BarPoint extends AbstractPoint {

	private final double fFrom, fTo;

	public BarPoint(double from, double to) {
		fFrom = from;
		fTo = to;
	}

	@Override
	public double getValueAt(int index) {
		return index == 0 ? fFrom : fTo;
	}

	@Override
	public double getHighest() {
		return Math.max(fFrom, fTo);
	}

	@Override
	public double getLowest() {
		return Math.min(fFrom, fTo);
	}
}
