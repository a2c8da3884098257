package util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlatra.stocktr.AppLifecyleListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import util.json.JSONObject;

public class Utils {

	/**
	 * Shows msg as a Crouton on the activity now in front (the one AppLifecyleListener last saw
	 * resumed). Safe from any thread; without a live activity nothing is shown.
	 */
	public static void showMsg(final String msg, final Style style) {
		if (AppLifecyleListener.instance == null)
			return;
		final Activity activity = AppLifecyleListener.instance.activity;
		if (activity == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing())
					Crouton.showText(activity, msg, style);
			}
		});
	}

	/**
	 * True during the regular US session: weekdays 9:30 to 16:00 New York time (holidays are not
	 * known).
	 */
	public static boolean isUSMktOpen() {
		Calendar USTime = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		int weekday = USTime.get(Calendar.DAY_OF_WEEK);
		if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY)
			return false;
		int minutes = USTime.get(Calendar.HOUR_OF_DAY) * 60 + USTime.get(Calendar.MINUTE);
		return minutes >= 9 * 60 + 30 && minutes < 16 * 60;
	}

	/**
	 * Sets the list's height to the height of all its rows, so that a list inside a scrolling
	 * layout shows every row without scrolling itself.
	 */
	public static void reLayoutList(ListView list) {
		reLayoutList(list, 0);
	}

	/**
	 * As reLayoutList(list), counting each row at least rowHeightDp high.
	 */
	public static void reLayoutList(ListView list, int rowHeightDp) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null)
			return;
		int minRow = (int) (rowHeightDp * list.getResources().getDisplayMetrics().density + 0.5f);
		int width = list.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View row = adapter.getView(i, null, list);
			// a row with a fixed layout height counts at that height, as the list lays it out
			ViewGroup.LayoutParams lp = row.getLayoutParams();
			row.measure(width, lp != null && lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += Math.max(row.getMeasuredHeight(), minRow);
		}
		if (count > 1)
			height += list.getDividerHeight() * (count - 1);
		height += list.getPaddingTop() + list.getPaddingBottom();

		ViewGroup.LayoutParams params = list.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		list.setLayoutParams(params);
		list.requestLayout();
	}

	static final Pattern OCC = Pattern.compile("^([A-Z0-9.]{1,6})\\s*(\\d{2})(\\d{2})(\\d{2})([CP])(\\d{8})$");

	/**
	 * Reads an OCC option symbol (root, YYMMDD, C or P, strike times 1000 in 8 digits), e.g.
	 * "AAPL170120C00150000", into symbol, right ("Call"/"Put"), year, month, day and strike. Null
	 * when the text is not one.
	 */
	public static JSONObject decodeOptionSymbol(String code) {
		if (code == null)
			return null;
		Matcher m = OCC.matcher(code.trim().toUpperCase());
		if (!m.matches())
			return null;
		JSONObject data = new JSONObject();
		data.put("symbol", m.group(1));
		data.put("year", "20" + m.group(2));
		data.put("month", m.group(3));
		data.put("day", m.group(4));
		data.put("right", m.group(5).equals("C") ? "Call" : "Put");
		data.put("strike", new java.math.BigDecimal(m.group(6)).movePointLeft(3).stripTrailingZeros().toPlainString());
		return data;
	}
}
