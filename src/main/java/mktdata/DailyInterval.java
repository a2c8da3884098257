/*
 * Describes a daily bar length: name "Daily", not intraday, time parameter "D" and id 6; startTime
 * sets where its history begins.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class DailyInterval extends Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public DailyInterval() {
		super("Daily", false);
		this.timeParam = "D";
		id = 6;
	}

	/**
	 * Returns 9:30:00 today, two years back, in the default time zone.
	 */
	@Override
	public long startTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		// The year moves after the clock is set, so from 29 February it lands on 28 February.
		c.add(Calendar.YEAR, -2);

		return c.getTimeInMillis();
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		// 24 × 3,600 seconds.
		return 86400;
	}
}
