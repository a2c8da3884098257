package org.solnera.series;

import android.graphics.Color;

import java.util.ArrayList;

import org.solnera.core.Axis;
import org.solnera.points.AbstractPoint;

/**
 * Points of one series; point i sits at x = index offset + i, so an indicator's shorter series
 * can be right-aligned to its source.
 */
public abstract class SeriesBase {

	private final ArrayList<AbstractPoint> fPoints = new ArrayList<AbstractPoint>();
	private String fName;
	private boolean fVisible = true;
	private Axis.Side fYAxisSide = Axis.Side.RIGHT;
	private int fIndexOffset = 0;
	private int fColor = Color.DKGRAY;

	public ArrayList<AbstractPoint> getPoints() {
		return fPoints;
	}

	public int getPointCount() {
		return fPoints.size();
	}

	public AbstractPoint getPointAt(int i) {
		return fPoints.get(i);
	}

	protected <T extends AbstractPoint> T add(T p) {
		fPoints.add(p);
		return p;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public boolean isVisible() {
		return fVisible;
	}

	public void setVisible(boolean visible) {
		fVisible = visible;
	}

	public Axis.Side getYAxisSide() {
		return fYAxisSide;
	}

	/** The vertical axis whose labels this series is read against (an area has one value scale). */
	public void setYAxisSide(Axis.Side side) {
		fYAxisSide = side;
	}

	public int getIndexOffset() {
		return fIndexOffset;
	}

	public void setIndexOffset(int offset) {
		fIndexOffset = offset;
	}

	public int getColor() {
		return fColor;
	}

	public void setColor(int color) {
		fColor = color;
	}
}
