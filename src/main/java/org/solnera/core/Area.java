package org.solnera.core;

import java.util.ArrayList;

import org.solnera.series.SeriesBase;

/**
 * One horizontal pane of the chart: its series share one value scale, drawn in the plot inside
 * the four axes. A pane with auto height shares what the fixed-height panes leave.
 */
public class Area {

	private final ArrayList<SeriesBase> fSeries = new ArrayList<SeriesBase>();
	private final Plot fPlot = new Plot();
	private final Legend fLegend = new Legend();
	private final Appearance fAppearance = new Appearance();
	private final Axis fLeft = new Axis(Axis.Side.LEFT, 0);
	private final Axis fTop = new Axis(Axis.Side.TOP, 0);
	private final Axis fRight = new Axis(Axis.Side.RIGHT, 50);
	private final Axis fBottom = new Axis(Axis.Side.BOTTOM, 0);
	private float fHeightInPercents = 0;
	private boolean fAutoHeight = true;

	public ArrayList<SeriesBase> getSeries() {
		return fSeries;
	}

	public Plot getPlot() {
		return fPlot;
	}

	public Legend getLegend() {
		return fLegend;
	}

	public Appearance getAppearance() {
		return fAppearance;
	}

	public float getHeightInPercents() {
		return fHeightInPercents;
	}

	/** Share of the view's height, 0..1, used when auto height is off. */
	public void setHeightInPercents(float height) {
		fHeightInPercents = height;
	}

	public boolean isAutoHeight() {
		return fAutoHeight;
	}

	public void setAutoHeight(boolean auto) {
		fAutoHeight = auto;
	}

	public Axis getLeftAxis() {
		return fLeft;
	}

	public Axis getTopAxis() {
		return fTop;
	}

	public Axis getRightAxis() {
		return fRight;
	}

	public Axis getBottomAxis() {
		return fBottom;
	}

	public Axis getAxis(Axis.Side side) {
		switch (side) {
		case LEFT:
			return fLeft;
		case TOP:
			return fTop;
		case RIGHT:
			return fRight;
		case BOTTOM:
			return fBottom;
		default:
			return null;
		}
	}
}
