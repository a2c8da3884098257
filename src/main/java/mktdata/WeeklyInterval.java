/*
 * Describes a weekly bar length: name "Weekly", not intraday, time parameter "W" and id 7;
 * startTime sets where its history begins.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class WeeklyInterval extends Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public WeeklyInterval() {
		super("Weekly", false);
		this.timeParam = "W";
		id = 7;
	}

	/**
	 * Returns 9:30:00 today, five years back, in the default time zone.
	 */
	@Override
	public long startTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		// Five years back from 29 February lands on 28 February, since Calendar clamps the day.
		c.add(Calendar.YEAR, -5);

		return c.getTimeInMillis();
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		// 7 × 86,400 seconds.
		return 604800;
	}
}
