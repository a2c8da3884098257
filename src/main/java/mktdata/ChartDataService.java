/*
 * Static entry point that turns an interval index given as text into one of eight interval
 * objects. It then hands the ticker and that interval to one shared fetcher.
 */
package mktdata;

import java.util.ArrayList;
import java.util.List;

import org.chartsy.main.data.Dataset;

public class ChartDataService {
	static YahooChartData fetcher = new YahooChartData();

	/**
	 * Insertion order defines the index callers pass: 0 is one minute, 1 five minutes, 5 daily and
	 * 7 monthly. This index differs from each interval's own id.
	 */
	static List<Interval> intvs = new ArrayList<Interval>();

	static {
		intvs.add(new OneMinuteInterval());
		intvs.add(new FiveMinuteInterval());
		intvs.add(new FifteenMinuteInterval());
		intvs.add(new ThirtyMinuteInterval());
		intvs.add(new SixtyMinuteInterval());
		intvs.add(new DailyInterval());
		intvs.add(new WeeklyInterval());
		intvs.add(new MonthlyInterval());

	}

	public static Dataset fetchData(String tick, String sintv) throws Exception {
		// A non-numeric string throws NumberFormatException and an index outside 0 to 7 throws
		// IndexOutOfBoundsException, and both propagate to the caller.
		int intv = Integer.parseInt(sintv);
		Interval interval = intvs.get(intv);
		return fetcher.fetchData(tick, interval);
	}

}
