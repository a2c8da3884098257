/*
 * One-minute intraday interval with id 1 and 60-second bars, whose start is 9:30 one to three days
 * back depending on the weekday.
 */
package mktdata;

import java.io.Serializable;
import java.util.Calendar;

public class OneMinuteInterval extends Interval implements Serializable {

	private static final long serialVersionUID = SerialVersion.APPVERSION;

	public OneMinuteInterval() {
		super("1 Min", true);
		this.timeParam = "1";
		id = 1;
	}

	@Override
	public long startTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		// Goes back one day by default, three from Monday or Sunday and two from Saturday. So
		// Monday lands on Friday, and Saturday and Sunday both land on Thursday.
		int d = -1;

		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			d = -3;
		else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			d = -2;
		else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			d = -3;

		c.add(Calendar.DATE, d);

		return c.getTimeInMillis();
	}

	public String getTimeParam() {
		return timeParam;
	}

	@Override
	public int getLengthInSeconds() {
		return 60;
	}
}
