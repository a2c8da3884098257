// Stand-in for Chartsy's org.chartsy.main.data.DataItem (one OHLCV bar), written from the app's callers.
package org.chartsy.main.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataItem implements Comparable<DataItem> {

	private final long time;
	private double open, high, low, close, volume;

	public DataItem(long time, double open, double high, double low, double close, double volume) {
		this.time = time;
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
		this.volume = volume;
	}

	public long getTime() { return time; }
	public Date getDate() { return new Date(time); }
	public double getOpen() { return open; }
	public double getHigh() { return high; }
	public double getLow() { return low; }
	public double getClose() { return close; }

	/** Folds a later bar into this one: time and open stay, high/low widen, close and volume come from it. */
	public void merge(DataItem later) {
		high = Math.max(high, later.high);
		low = Math.min(low, later.low);
		close = later.close;
		volume += later.volume;
	}

	public String getDateTime(SimpleDateFormat format) {
		return format.format(getDate());
	}

	@Override
	public int compareTo(DataItem o) {
		return time < o.time ? -1 : (time == o.time ? 0 : 1);
	}
}
