// Stand-in for Chartsy's org.chartsy.main.data.Dataset (a list of bars), written from the app's callers.
package org.chartsy.main.data;

import java.util.ArrayList;
import java.util.List;

public class Dataset {

	private final List<DataItem> items;

	public Dataset() {
		items = new ArrayList<DataItem>();
	}

	public Dataset(List<DataItem> items) {
		this.items = items;
	}

	public int getItemsCount() { return items.size(); }

	public void addDataItem(DataItem item) { items.add(item); }

	public DataItem getDataItem(int i) { return items.get(i); }

	/** The last bar, or null when empty. */
	public DataItem getLast() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public double getCloseAt(int i) { return items.get(i).getClose(); }

	/** Close of the last bar; NaN when there is none (too few bars for an indicator). */
	public double getLastClose() {
		return items.isEmpty() ? Double.NaN : getLast().getClose();
	}

	public double[] getCloseValues() {
		double[] v = new double[items.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = items.get(i).getClose();
		return v;
	}
}
