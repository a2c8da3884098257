package org.solnera.core;

import java.util.ArrayList;

/** Labels drawn in a row at the top left of an area's plot, when visible. */
public class Legend {

	private final ArrayList<LegendItem> fItems = new ArrayList<LegendItem>();
	private boolean fVisible = false;

	public boolean isVisible() {
		return fVisible;
	}

	public void setVisible(boolean visible) {
		fVisible = visible;
	}

	public LegendItem addItem() {
		LegendItem item = new LegendItem();
		fItems.add(item);
		return item;
	}

	public ArrayList<LegendItem> getItems() {
		return fItems;
	}
}
