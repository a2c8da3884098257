/*
 * Describes a sixty-minute bar length: name "60 Min", intraday, time parameter "60" and id 5;
 * startTime sets where its history begins.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class SixtyMinuteInterval extends Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public SixtyMinuteInterval() {
		super("60 Min", true);
		this.timeParam = "60";
		id = 5;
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
		// Moving back a month clamps the day when needed: from 31 May it lands on 30 April.
		c.add(Calendar.MONTH, -1);

		return c.getTimeInMillis();
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		// 60 × 60 seconds.
		return 3600;
	}
}
