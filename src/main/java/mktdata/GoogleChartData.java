/*
 * Downloads price bars from a Google Finance text endpoint and parses them into a Dataset. The URL
 * builder maps the interval id to a bar span in seconds and a lookback period, and rewrites the
 * ticker. The parser skips header lines and rebuilds absolute times from a base timestamp plus row
 * offsets. For interval id 5 it merges bars that share an hour, and a failed or null download
 * yields null instead of an exception.
 */
package mktdata;

import data.UrlReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chartsy.main.data.DataItem;
import org.chartsy.main.data.Dataset;

import util.cache.TimerCache;

public class GoogleChartData {

	/**
	 * Tickers whose feed symbol differs from the caller's, looked up by the unmodified ticker;
	 * unlisted tickers go through the generic rewriting in getDataURL.
	 */
	static Map<String, String> tick = new HashMap<String, String>();
	static{		
		tick.put("^DJI", ".DJI");
		tick.put("^GSPC", ".INX");
		
	}
	
	static TimerCache cache=TimerCache.getIns("GoogleChartData");
	
	protected Dataset fetchData(String ticker, Interval intv) throws IOException, ParseException {

		List<DataItem> items = new ArrayList<DataItem>();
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
		int total = 0;
		long start = 0;
		for (String line : lines) {
			total++;
			// The first five lines are treated as header and skipped without being inspected.
			if (total < 6)
				continue;

			String[] vals = line.split(",");

			if (vals.length != 6)
				continue;

			char firstChar = line.charAt(0);
			long tick;

			double c;
			double h;
			double l;
			double o;

			// A row starting with 'a' carries an absolute Unix time in seconds, which becomes the
			// base that later offset rows add to.
			if (firstChar == 'a') {
				tick = Long.parseLong(vals[0].substring(1)) * 1000;
				start = tick;
			} else {
				// Other rows are read as offsets only when they start with a digit from 1 to 9,
				// and anything else, including a leading 0, is skipped.
				if (firstChar < '1' || firstChar > '9') {
					continue;
				} else {
					int offset = Integer.parseInt(vals[0]);
					int size = intv.getLengthInSeconds();
					// Id 5 is requested with 1800-second bars in getDataURL, so its length is
					// halved to match the feed's step; for example, offset 4 then lands
					// 4*1800*1000 = 7,200,000 ms after the base.
					if (intv.id == 5) {
						size /= 2;
					}

					// Casting to long before multiplying keeps large offsets from overflowing int
					// arithmetic.
					tick = (long) offset * (size) * 1000 + start;
				}
			}

			o = Double.parseDouble(vals[1]);
			h = Double.parseDouble(vals[2]);
			l = Double.parseDouble(vals[3]);
			c = Double.parseDouble(vals[4]);

			double v = Double.parseDouble(vals[5]);

			DataItem item = new DataItem(tick, c, h, l, o, v);
			// For id 5, a bar whose hour of day (default time zone) equals the previous item's is
			// merged into it instead of being added.
			if (items.size() > 0 && intv.id == 5) {
				DataItem prev = items.get(items.size() - 1);
				if (prev.getDate().getHours() == item.getDate().getHours()) {
					prev.merge(item);
				} else {
					items.add(item);
				}

			} else {
				items.add(item);
			}

		}

		Dataset h= new Dataset(items);
		
		return h;

	}

	private String getDataURL(String ticker, Interval intv) throws UnsupportedEncodingException {

		// Every listed case overwrites these defaults, and any id outside 1 to 7 gets an empty
		// period and a zero span.
		int span = 1800;
		String period = "30d";
		String url = "";
		switch (intv.id) {
		case 1:
			period = "2d";
			span = 60;
			break;
		case 2:
			period = "3d";
			span = 300;
			break;
		case 3:
			period = "10d";
			span = 900;
			break;
		case 4:
			period = "15d";
			span = 1800;
			break;
		case 5:
			period = "20d";
			span = 1800;
			break;
		case 6:
			period = "1y";
			span = 86400;
			break;
		case 7:
			period = "5y";
			span = 86400*5;
			break;
		default:
			period = "";
			span = 0;
			break;
		}

		
		// Strips the caret, then cuts at the first dot or equals sign past position 0, so "^GSPC"
		// becomes "GSPC" and "BRK.B" becomes "BRK".
		String newTick=ticker.replace("^", "");
		
		int idx=newTick.indexOf(".");
		if(idx>0){
			newTick=newTick.substring(0, idx);
		}
		
		idx=newTick.indexOf("=");
		
		if(idx>0){
			newTick=newTick.substring(0, idx);
		}
		
		// The lookup uses the original ticker, so "^DJI" maps to ".DJI", and the rewritten form is
		// used only when no entry exists.
		String feedTick=tick.get(ticker);
		if(feedTick==null){
			feedTick=newTick;
		}
		
		url = String.format("http://www.google.com/finance/getprices?q=%s&i=%d"+"&p=%s"	+ "&f=d,c,v,o,h,l", feedTick,span, period);

		return url;
	}

	/**
	 * Manual run that fetches bars for one ticker with the sixty-minute interval.
	 */
	public static void main(String[] args) throws Exception {
		long t = System.currentTimeMillis();
		GoogleChartData s = new GoogleChartData();
		Dataset ss=s.fetchData("FB", new SixtyMinuteInterval());
	}

}
