package org.solnera.core;

/**
 * The bars a horizontal axis shows: a window of visible bars that ends endOffset bars before the
 * last one. Moving shifts the window (pan), zooming changes its width.
 */
public class AxisRange {

	private static final double MIN_VISIBLE = 10;

	private boolean fMovable = false;
	private boolean fZoomable = false;
	private double fVisible = 80;
	private double fEndOffset = 0;

	public boolean isMovable() {
		return fMovable;
	}

	public void setMovable(boolean movable) {
		fMovable = movable;
	}

	public void setZoomable(boolean zoomable) {
		fZoomable = zoomable;
	}

	/** Number of bars across the plot, for count bars in all. */
	public double getVisibleCount(int count) {
		return Math.min(fVisible, count);
	}

	/** x of the plot's left edge (bar i is centred on i + 0.5). */
	public double getFirst(int count) {
		double end = count - Math.min(fEndOffset, Math.max(0, count - getVisibleCount(count)));
		return end - getVisibleCount(count);
	}

	/** Shifts the window back in time by bars (forward when negative). */
	public void move(double bars, int count) {
		if (fMovable)
			fEndOffset = Math.max(0, Math.min(fEndOffset + bars, count - getVisibleCount(count)));
	}

	public void zoom(double factor, int count) {
		if (fZoomable)
			fVisible = Math.max(MIN_VISIBLE, Math.min(fVisible / factor, Math.max(count, MIN_VISIBLE)));
	}
}
