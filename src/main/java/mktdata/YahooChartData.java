/*
 * Fetches chart bars for a ticker, trying the Google source first for interval ids below 6 and
 * falling back to a Yahoo chart CSV endpoint. The Yahoo path reads six-field rows whose first
 * field is either a yyyyMMdd date or Unix seconds. It merges nearby rows for intraday intervals
 * longer than five minutes and sorts the result by DataItem ordering. A failed download returns
 * null.
 */
package mktdata;

import data.UrlReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chartsy.main.data.DataItem;
import org.chartsy.main.data.Dataset;

public class YahooChartData {
	private static final long serialVersionUID = SerialVersion.APPVERSION;

	GoogleChartData google = new GoogleChartData();

	protected Dataset fetchData(String ticker, Interval intv) throws IOException, ParseException {
		try {
			// Any exception from the Google path is swallowed so the Yahoo request is tried,
			// including the NullPointerException raised when that path returns null; an empty
			// Google result also falls through.
			if (intv.id < 6) {
				Dataset fromGoogle = google.fetchData(ticker, intv);
				if (fromGoogle.getItemsCount() > 0) {
					return fromGoogle;
				}
			}
		} catch (Exception ee) {

		}

		List<DataItem> items = new ArrayList<DataItem>();
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String data = getDataURL(ticker, intv);
		String response = "";

		try {
			response = UrlReader.rest(data);
		} catch (Exception e) {
			return null;
		}
		if (response == null)
			return null;

		String[] lines = response.split("\n");

		for (String line : lines) {

			String[] vals = line.split(",");

			if (vals.length != 6)
				continue;
			// Lines whose first character sorts above '9', such as column names, are skipped.
			if (line.charAt(0) > '9')
				continue;

			long tick;

			double c;
			double h;
			double l;
			double o;

			// An eight-character first field is parsed as a date at local midnight, and anything
			// else is taken as Unix seconds and scaled to milliseconds.
			if (vals[0].length() == 8) {
				tick = format.parse(vals[0]).getTime();
			} else {
				tick = Long.parseLong(vals[0]) * 1000;
			}

			o = Double.parseDouble(vals[1]);
			h = Double.parseDouble(vals[2]);
			l = Double.parseDouble(vals[3]);
			c = Double.parseDouble(vals[4]);

			double v = Double.parseDouble(vals[5]);
			DataItem item = new DataItem(tick, c, h, l, o, v);

			// Intraday bars longer than five minutes: rows within one bar
			// length of the previous item are merged into it.

			int size = intv.getLengthInSeconds();
			// Id 5 doubles its length, so rows within twice the bar length are folded together.
			if (intv.id == 5) {
				size *= 2;
			}
			// Daily and longer intervals, and intraday bars of 300 seconds or less, are added row
			// by row without merging.
			if (intv.isIntraDay() && size > 300) {
				if (items.size() > 0) {
					DataItem lastItem = items.get(items.size() - 1);
					long t1 = lastItem.getTime();
					long t2 = item.getTime();
					// Example: with size 900, a row 600,000 ms after the last item is merged into
					// it, while one 900,000 ms after starts a new item.
					if (Math.abs(t1 - t2) < size * 1000) {
						lastItem.merge(item);
					} else {
						items.add(item);
					}

				} else {
					items.add(item);
				}

			} else {
				items.add(item);
			}

		}
		// Merging compares each row only with the last added item, so it follows feed order, and
		// this sort then orders the final list.
		Collections.sort(items);
		Dataset h = new Dataset(items);

		return h;

	}

	/**
	 * Appends today's item when its formatted date differs from the last item's and otherwise
	 * merges it into the last item; a null item leaves the dataset unchanged.
	 */
	protected void setTodayDateItem(Dataset h, String ticker) {
		DataItem item = getItemToday(ticker);
		DataItem last = h.getLast();

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/dd/MM");
		
		if (item != null && !(item.getDateTime(fmt)).equals(last.getDateTime(fmt))) {
			h.addDataItem(item);
		} else if (item != null) {
			last.merge(item);
		}

	}

	private String getDataURL(String ticker, Interval intv) throws UnsupportedEncodingException {

		String frmt = "http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=quote;range=%s/csv";

		// Id 1 asks for one day, ids 2 to 5 for two days, id 6 for two years, and any other id for
		// five years.
		String yRange = "1d";
		if (intv.id == 1) {
			yRange = "1d";
		} else if (intv.id >= 2 && intv.id <= 5) {
			yRange = "2d";
		} else if (intv.id == 6) {
			yRange = "2y";
		} else {
			yRange = "5y";
		}

		String url = String.format(frmt, ticker, yRange);

		return url;
	}

	/**
	 * Returns null in every case, so setTodayDateItem adds nothing here.
	 */
	protected DataItem getItemToday(String ticker) {
		return null;
	}
}
