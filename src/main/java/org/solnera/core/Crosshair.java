package org.solnera.core;

import android.graphics.Color;

/**
 * Settings of the crosshair the view draws at a touched bar: whether touches show it (auto) and
 * the label text per plot.
 */
public class Crosshair {

	public interface ILabelFormatProvider {
		/** Text shown over plot for bar position xValue and value yValue (NaN outside the touched plot); "" for none. */
		String getLabel(Crosshair sender, Plot plot, double xValue, double yValue);
	}

	private boolean fAuto = false;
	private ILabelFormatProvider fLabelFormatProvider;
	private final Appearance fAppearance = new Appearance();

	public Crosshair() {
		fAppearance.setFill(true);
		fAppearance.setFillColors(Color.argb(0xCC, 0x33, 0x33, 0x33));
	}

	public boolean isAuto() {
		return fAuto;
	}

	public void setAuto(boolean auto) {
		fAuto = auto;
	}

	public ILabelFormatProvider getLabelFormatProvider() {
		return fLabelFormatProvider;
	}

	public void setLabelFormatProvider(ILabelFormatProvider provider) {
		fLabelFormatProvider = provider;
	}

	public Appearance getAppearance() {
		return fAppearance;
	}
}
