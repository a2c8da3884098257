package org.solnera.series;

import org.solnera.points.BarPoint;

/** Bars from value1 to value2 per point. */
public class BarSeries extends SeriesBase {

	private boolean fVolumeBar = false;

	public BarPoint addPoint(double value1, double value2) {
		return add(new BarPoint(value1, value2));
	}

	public boolean isVolumeBar() {
		return fVolumeBar;
	}

	/** Volume bars are coloured by their point's ID (close - open): up green, down red. */
	public void setVolumeBar(boolean volumeBar) {
		fVolumeBar = volumeBar;
	}
}
