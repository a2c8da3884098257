/*
 * Five-minute intraday interval with id 2 and a 300-second bar length, whose start time reaches
 * back one month.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class FiveMinuteInterval extends Interval implements Serializable {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public FiveMinuteInterval() {
		super("5 Min", true);
		this.timeParam = "5";
		id = 2;
	}

	@Override
	public long startTime() {
		// Takes today at 9:30:00 in the default time zone and steps back one calendar month, while
		// milliseconds keep their current value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.MONTH, -1);

		return c.getTimeInMillis() ;
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		return 300;
	}

}
