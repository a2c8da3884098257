/*
 * Text and colour of one legend label; the text starts empty and the colour dark grey.
 */
package org.solnera.core;

import android.graphics.Color;

public class LegendItem {

	private String fText = "";
	private int fColor = Color.DKGRAY;

	public String getText() {
		return fText;
	}

	public void setText(String text) {
		fText = text;
	}

	public int getColor() {
		return fColor;
	}

	public void setColor(int color) {
		fColor = color;
	}
}
