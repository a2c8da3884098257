package org.solnera.series;

import org.solnera.points.BarPoint;

/** One bar per point, drawn between its from and to values. */
public class BarSeries extends SeriesBase {

	private boolean fVolumeBar = false;

	public BarPoint addPoint(double from, double to) {
		return add(new BarPoint(from, to));
	}

	public boolean isVolumeBar() {
		return fVolumeBar;
	}

	/** Volume bars are coloured by their point's ID (close - open): up green, down red. */
	public void setVolumeBar(boolean volumeBar) {
		fVolumeBar = volumeBar;
	}
}
