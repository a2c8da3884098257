package org.solnera.core;

import android.graphics.Color;

/** How an area, plot or crosshair label is painted: optional fill and a font. */
public class Appearance {

	/** Text colour and size (in sp) of labels. */
	public class Font {

		private int fColor = Color.DKGRAY;
		private float fSize = 11;

		public int getColor() {
			return fColor;
		}

		public void setColor(int color) {
			fColor = color;
		}

		public float getSize() {
			return fSize;
		}
	}

	private final Font fFont = new Font();
	private boolean fFill = false;
	private int fFillColor = Color.WHITE;

	public Font getFont() {
		return fFont;
	}

	public boolean isFill() {
		return fFill;
	}

	/** Whether the fill colour is painted at all; unfilled parts show what lies below. */
	public void setFill(boolean fill) {
		fFill = fill;
	}

	public int getFillColor() {
		return fFillColor;
	}

	public void setFillColors(int color) {
		fFillColor = color;
	}
}
