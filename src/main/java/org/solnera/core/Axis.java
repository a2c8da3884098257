package org.solnera.core;

/** One side of an area: its size (dp), grid line count and label texts. */
public class Axis {

	public enum Side {
		LEFT, RIGHT, TOP, BOTTOM, UNKNOWN
	}

	public interface ILabelFormatProvider {
		String getAxisLabel(Axis sender, double value);
	}

	private final Side fSide;
	private float fSize;
	private int fLinesCount = 5;
	private ILabelFormatProvider fLabelFormatProvider;
	private final AxisRange fAxisRange = new AxisRange();

	public Axis(Side side, float size) {
		fSide = side;
		fSize = size;
	}

	public float getSize() {
		return fSize;
	}

	public void setSize(float size) {
		fSize = size;
	}

	public int getLinesCount() {
		return fLinesCount;
	}

	/** Number of value grid lines (vertical axes). */
	public void setLinesCount(int count) {
		fLinesCount = count;
	}

	public ILabelFormatProvider getLabelFormatProvider() {
		return fLabelFormatProvider;
	}

	public void setLabelFormatProvider(ILabelFormatProvider provider) {
		fLabelFormatProvider = provider;
	}

	/** Label of a value (vertical axes) or an x position (horizontal axes; none without a provider). */
	public String getLabel(double value) {
		if (fLabelFormatProvider != null)
			return fLabelFormatProvider.getAxisLabel(this, value);
		if (fSide != Side.LEFT && fSide != Side.RIGHT)
			return "";
		// small values (currency rates, MACD) need four decimals to tell the lines apart
		return String.format(Math.abs(value) < 10 ? "%.4f" : "%.2f", value);
	}

	public AxisRange getAxisRange() {
		return fAxisRange;
	}
}
