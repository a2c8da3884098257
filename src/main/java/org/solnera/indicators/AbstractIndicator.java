package org.solnera.indicators;

import org.chartsy.main.data.DataItem;
import org.chartsy.main.data.Dataset;
import org.solnera.core.Area;
import org.solnera.core.Legend;
import org.solnera.core.LegendItem;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

/**
 * An indicator computed from one value (valueIndex) of each point of a source series into its
 * destination series, which end at the source's last point.
 */
public abstract class AbstractIndicator implements Indicator {

	private final SeriesBase fSrc;
	private final int fValueIndex;
	private final SeriesBase[] fDst;
	private Area fArea;

	public AbstractIndicator(SeriesBase src, int valueIndex, SeriesBase... dstSeries) {
		fSrc = src;
		fValueIndex = valueIndex;
		fDst = dstSeries;
	}

	/** Takes the parameter text of the chart setting (e.g. "14" or "12,26,9"); bad text keeps the current values. */
	public abstract void setParam(String param);

	public abstract String getLegendLabel();

	public abstract void recalc();

	public SeriesBase getSrc() {
		return fSrc;
	}

	public Area getArea() {
		return fArea;
	}

	public void setArea(Area area) {
		fArea = area;
	}

	/** Shows the legend label in the indicator's area, in the colour of its first series. */
	public void setLegendText() {
		Legend legend = getArea().getLegend();
		legend.setVisible(true);
		LegendItem item = legend.addItem();
		item.setText(getLegendLabel());
		item.setColor(fDst[0].getColor());
	}

	/** The source values as a Dataset (value in open/high/low/close, point index as time). */
	protected Dataset getSrcDataset() {
		Dataset ds = new Dataset();
		for (int i = 0; i < fSrc.getPointCount(); i++) {
			double v = fSrc.getPointAt(i).getValueAt(fValueIndex);
			ds.addDataItem(new DataItem(i, v, v, v, v, 0));
		}
		return ds;
	}

	/** Replaces dst's points with the closes of values and right-aligns it to the source. */
	protected void setValues(SeriesBase dst, Dataset values) {
		dst.getPoints().clear();
		for (int i = 0; i < values.getItemsCount(); i++) {
			if (dst instanceof BarSeries)
				((BarSeries) dst).addPoint(0, values.getCloseAt(i));
			else
				((LinearSeries) dst).addPoint(values.getCloseAt(i));
		}
		resetDstIndexOffset(fSrc, dst);
	}

	/** Places dst so that its last point is at the same x as src's last point. */
	protected void resetDstIndexOffset(SeriesBase src, SeriesBase dst) {
		dst.setIndexOffset(src.getIndexOffset() + src.getPointCount() - dst.getPointCount());
	}

	/** count comma-separated periods, each 1..249, or null when param is not that. */
	protected static int[] parsePeriods(String param, int count) {
		try {
			String[] parts = param.split(",");
			if (parts.length != count)
				return null;
			int[] v = new int[count];
			for (int i = 0; i < count; i++) {
				v[i] = Integer.parseInt(parts[i].trim());
				if (v[i] < 1 || v[i] > 249)
					return null;
			}
			return v;
		} catch (Exception ex) {
			return null;
		}
	}
}
