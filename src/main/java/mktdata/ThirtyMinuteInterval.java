/*
 * Describes a thirty-minute bar length: name "30 Min", intraday, time parameter "30" and id 4;
 * startTime sets where its history begins.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class ThirtyMinuteInterval extends Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public ThirtyMinuteInterval() {
		super("30 Min", true);
		this.timeParam = "30";
		id = 4;
	}

	/**
	 * Returns 9:30:00 today, one month back, in the default time zone.
	 */
	@Override
	public long startTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		// Moving back a month clamps the day when needed: from 31 July it lands on 30 June.
		c.add(Calendar.MONTH, -1);

		return c.getTimeInMillis();
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		// 30 × 60 seconds.
		return 1800;
	}
}
