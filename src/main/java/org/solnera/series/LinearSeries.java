package org.solnera.series;

import org.solnera.points.LinePoint;

/** A line through one value per point. */
public class LinearSeries extends SeriesBase {

	public LinePoint addPoint(double value) {
		return add(new LinePoint(value));
	}

	public LinePoint addPointAtFirst(double value) {
		LinePoint p = new LinePoint(value);
		getPoints().add(0, p);
		return p;
	}
}
