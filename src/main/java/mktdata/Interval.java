package mktdata;

import java.io.Serializable;

/**
 * A bar length for chart data. id is the interval's position in ChartDataService's list plus
 * one; the chart fetchers pick their ranges by it.
 */
public abstract class Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	String name;
	boolean intraDay;
	String timeParam;
	int id;

	public Interval(String name, boolean intraDay) {
		this.name = name;
		this.intraDay = intraDay;
	}

	/**
	 * Start of the history to fetch, in milliseconds.
	 */
	public abstract long startTime();

	public abstract int getLengthInSeconds();

	public boolean isIntraDay() {
		return intraDay;
	}
}
