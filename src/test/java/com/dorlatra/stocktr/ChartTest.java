/*
 * Robolectric tests that open the advanced chart against the stub server and compare what it holds
 * and draws with the server's raw CSV bars. They also check the chart settings screen and what it
 * saves, and the two chart feeds. The chart reads its bars off the main thread, so each test waits
 * through drawnFully or eventually before asserting. Some tests clear DataModel's static db field
 * and call init again, so the values they read back are the ones saved, not the ones held in
 * memory.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chartsy.main.data.Dataset;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.solnera.StockChartView;
import org.solnera.core.Area;
import org.solnera.core.Axis;
import org.solnera.points.StockPoint;
import org.solnera.series.SeriesBase;

import data.DataModel;
import mktdata.ChartDataService;
import stubserver.StubEnv;
import util.cache.TimerCache;
import util.json.JSONArray;
import util.json.JSONObject;

/** The advanced chart from the server's bars, its timeframes, lock and crosshair; chart settings; the chart feeds. */
public class ChartTest extends AppTestBase {

    /** The server's chartService bars (t,o,h,l,c,v per line); the last one, today's, still moves. */
    static String[][] bars(String tick, int iid) throws Exception {
        // The stub answers with one bar per line and comma-separated fields. Field 0 is the time
        // in seconds (multiplied by 1000 before use below), fields 1 to 4 are open, high, low and
        // close, and field 5 is the volume.
        String[] lines = StubEnv.get("/chartService?tick=" + tick + "&iid=" + iid).trim().split("\n");
        String[][] out = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) out[i] = lines[i].split(",");
        return out;
    }

    static double d(String s) {
        return Double.parseDouble(s);
    }

    /**
     * Builds one entry of the shape the settings' overlays and indicators arrays hold. The param
     * is left out when null, as for volume.
     */
    static JSONObject entry(String name, String param) {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("label", name);
        if (param != null) o.put("param", param);
        return o;
    }

    /** Texts the view draws after a touch at (x, y) */
    static List<String> drawn(StockChartView v, float x, float y) {
        // A touch-down at (x, y) makes the view show its crosshair before it is drawn.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        final List<String> texts = new ArrayList<String>();
        // The canvas is backed by a bitmap of the view's size, but its drawText records the text
        // instead of painting it. Only this String/float/float/Paint overload is recorded, so text
        // drawn through other overloads is not captured.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float tx, float ty, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The chart screen that from started, once the server's bars have come */
    static ActivityController<AdvancedChartActivity2> chartFrom(android.app.Activity from) throws Exception {
        // getNextStartedActivity hands over the intent that the previous screen started, so the
        // chart gets the same extras. setup() runs the lifecycle up to resumed.
        ActivityController<AdvancedChartActivity2> c = Robolectric.buildActivity(AdvancedChartActivity2.class, shadowOf(from).getNextStartedActivity()).setup();
        drawnFully(c.get());
        return c;
    }

    /** Waits until every series ends at the last bar: the bars are in (read off the main thread) and the indicators computed */
    static void drawnFully(AdvancedChartActivity2 chart) throws Exception {
        // The first series of the first area sets the bar count n.
        eventually(() -> {
            // A series that starts later keeps its start in getIndexOffset. CCI(14) holds n - 13
            // points (see the settings test), so it reaches the last bar only if its offset is 13.
            int n = chart.getStockChartView().getAreas().get(0).getSeries().get(0).getPointCount();
            assertTrue(n > 0);
            for (Area a : chart.getStockChartView().getAreas())
                for (SeriesBase s : a.getSeries()) assertEquals(n, s.getIndexOffset() + s.getPointCount());
        });
    }

    @Test
    public void chartShowsServerCandlesVolumeAndSavedIndicatorsAndReloadsOnTimeframe() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        // The settings are changed on the model's object before the chart opens, so the chart
        // builds these overlays and panes from them.
        JSONObject cs = DataModel.getDataModel().getChartSetting();
        cs.getJSONArray("overlays").put(entry("sma", "5"));
        cs.getJSONArray("indicators").put(entry("volume", null)).put(entry("macd", "5,10,3")).put(entry("adx", "14"));
        Intent in = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class).putExtra("ticker", "AAPL");
        StockDetailActivity detail = Robolectric.buildActivity(StockDetailActivity.class, in).setup().get();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.advChart));
        AdvancedChartActivity2 chart = chartFrom(detail).get();

        // the default timeframe is Daily, the server's iid 5
        assertEquals("AAPL Daily", chart.getTitle());
        String[][] day = bars("AAPL", 5);
        // The test checks the bar before the last one, n - 2, because today's bar still moves
        // while its values are fixed.
        int n = day.length, last = n - 2;
        List<Area> areas = chart.getStockChartView().getAreas();
        // One price area, plus one pane for each of the three indicator entries (volume, MACD,
        // ADX).
        assertEquals(4, areas.size());
        // The SMA overlay is the third series of the price area.
        SeriesBase price = areas.get(0).getSeries().get(0), sma = areas.get(0).getSeries().get(2);
        SeriesBase volume = areas.get(1).getSeries().get(0);
        assertEquals(n, price.getPointCount());
        StockPoint p = (StockPoint) price.getPointAt(last);
        assertEquals(d(day[last][1]), p.getOpen(), 0);
        assertEquals(d(day[last][4]), p.getClose(), 0);
        // Volume bars hold the bar's volume as their highest value.
        assertEquals(d(day[last][5]), volume.getPointAt(last).getHighest(), 0);
        // SMA(5) of the closes, at the bar it belongs to
        double sum = 0;
        // This averages the closes of bars last - 4 through last. The SMA series is indexed from
        // its own first point, so its value for bar last is at last minus its offset.
        for (int i = last - 4; i <= last; i++) sum += d(day[i][4]);
        assertEquals(sum / 5, sma.getPointAt(last - sma.getIndexOffset()).getValueAt(0), 1e-9);
        // every indicator series reaches the last bar
        for (Area a : areas.subList(2, 4))
            for (SeriesBase s : a.getSeries()) assertEquals(n, s.getIndexOffset() + s.getPointCount());

        // drawn: axis labels, legends, and on a touch the crosshair with the bar's date and OHLC
        StockChartView view = chart.getStockChartView();
        // The touch is a third of the way across and 40 pixels down, which places the crosshair on
        // some bar whose date the label below shows.
        List<String> texts = drawn(view, view.getWidth() / 3, 40);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("SMA(5)", "Volume", "MACD(5,10,3)", "ADX(14)")));
        // The recorded texts are matched as one joined string. The pattern captures the date and
        // the four prices, and the close has no space after its colon.
        Matcher m = Pattern.compile("(\\d\\d/\\d\\d/\\d{4}) Open: ([\\d.]+), High: ([\\d.]+), Low: ([\\d.]+), Close:([\\d.]+)").matcher(texts.toString());
        assertTrue(texts.toString(), m.find());
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String[] bar = null;
        // This finds the server bar whose timestamp, turned from seconds into milliseconds,
        // formats to the crosshair's date. If no bar matches, bar stays null and the next line
        // fails the test.
        for (String[] b : day) if (f.format(new Date(Long.parseLong(b[0]) * 1000)).equals(m.group(1))) bar = b;
        // The label shows prices as rounded text, so a tolerance of half a cent is allowed.
        for (int i = 1; i <= 4; i++) assertEquals(d(bar[i]), d(m.group(i + 1)), 0.005);
        // The commas come from List.toString, so this asks for one text that is exactly a
        // two-digit/two-digit date and is not the first text drawn.
        assertTrue(texts.toString(), texts.toString().matches(".*, \\d\\d/\\d\\d, .*"));

        // the timeframe popup: Weekly reloads the server's weekly bars
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.time_frame));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Weekly item, as a tap on it would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.weekly));
        String[][] week = bars("AAPL", 6);
        // price is the same series object as before, so the weekly bars must be filled into it in
        // place.
        eventually(() -> assertEquals(week.length, price.getPointCount()));
        assertEquals("AAPL Weekly", chart.getTitle());
        // The chosen iid is stored under chartIndex2.
        assertEquals("6", DataModel.getDataModel().getAttr("chartIndex2"));
        // The first weekly bar is checked because, unlike the last one, it no longer changes.
        assertEquals(d(week[0][2]), ((StockPoint) price.getPointAt(0)).getHigh(), 0);
    }

    @Test
    public void settingsAddEditRemoveAreSavedOnDoneAndTheChartShowsThem() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        CurrencyActivity board = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        ((ListView) board.findViewById(R.id.currency)).performItemClick(null, 16, 0);
        ActivityController<AdvancedChartActivity2> cc = chartFrom(board);
        AdvancedChartActivity2 chart = cc.get();
        assertEquals("EURUSD=X Daily", chart.getTitle());
        // a lock set from the menu stops panning, also after the chart is rebuilt
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.lock_unlock));
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.chart_setting));
        Intent next = shadowOf(chart).getNextStartedActivity();
        // The settings screen gets the intent the chart started.
        ActivityController<ChartSettingActivity> sc = Robolectric.buildActivity(ChartSettingActivity.class, next).setup();
        ChartSettingActivity s = sc.get();

        ViewGroup overlays = s.findViewById(R.id.overlays), indicators = s.findViewById(R.id.indicators);
        // Adds one SMA overlay and the RSI and CCI indicators. A new SMA shows its default
        // parameter of 26.
        pick(addButton(overlays), R.id.sma);
        pick(addButton(indicators), R.id.rsi);
        pick(addButton(indicators), R.id.cci);
        TextView name = overlays.getChildAt(0).findViewById(R.id.name);
        assertEquals("Simple moving average(26)", name.getText().toString());
        // edit: tapping the name asks for the parameter
        name.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText("10");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run so the dialog's result reaches the row's label.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Simple moving average(10)", name.getText().toString());
        // remove RSI
        indicators.getChildAt(0).findViewById(R.id.remove).performClick();
        // Remove hides the row instead of taking it out of the list.
        assertEquals(View.GONE, indicators.getChildAt(0).getVisibility());
        // back from another app: each entry once
        sc.pause().stop().restart().resume();
        // Rebuilding on restart must not add the entries a second time. The hidden RSI is gone and
        // one row is left in each list.
        assertEquals(1, overlays.getChildCount());
        assertEquals(1, indicators.getChildCount());

        // Done saves the settings and finishes the screen.
        s.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(s.isFinishing());
        set(DataModel.class, "db", null);
        DataModel.init(RuntimeEnvironment.getApplication());
        JSONObject cs = DataModel.getDataModel().getChartSetting();
        assertEquals("sma", cs.getJSONArray("overlays").getJSONObject(0).getString("name"));
        assertEquals("10", cs.getJSONArray("overlays").getJSONObject(0).getString("param"));
        JSONArray inds = cs.getJSONArray("indicators");
        assertEquals(1, inds.length());
        assertEquals("cci", inds.getJSONObject(0).getString("name"));

        // back on the chart: the SMA(10) overlay and the CCI pane, still locked
        cc.pause().stop().restart().resume();  // restart() starts it too, as the system does
        drawnFully(chart);
        List<Area> areas = chart.getStockChartView().getAreas();
        assertEquals(2, areas.size());
        assertEquals("SMA(10)", areas.get(0).getLegend().getItems().get(0).getText());
        assertEquals("CCI(14)", areas.get(1).getLegend().getItems().get(0).getText());
        int n = areas.get(0).getSeries().get(0).getPointCount();
        // CCI(14) has no value for the first 13 bars.
        assertEquals(n - 13, areas.get(1).getSeries().get(0).getPointCount());
        // Every area's bottom axis cannot move, so the lock set earlier held through the rebuild.
        for (Area a : areas) assertFalse(a.getAxis(Axis.Side.BOTTOM).getAxisRange().isMovable());

        // turning to landscape keeps the chart, back to portrait closes it
        Configuration cfg = new Configuration(chart.getResources().getConfiguration());
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        cc.configurationChange(cfg);
        assertFalse(chart.isFinishing());
        cfg.orientation = Configuration.ORIENTATION_PORTRAIT;
        cc.configurationChange(cfg);
        assertTrue(chart.isFinishing());
    }

    /** A load fills the series where the chart draws them, on the main thread: never under a draw */
    @Test
    public void aNewTimeframeFillsTheSeriesOnTheMainThread() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AdvancedChartActivity2.class).putExtra("ticker", "MSFT");
        AdvancedChartActivity2 chart = Robolectric.buildActivity(AdvancedChartActivity2.class, in).setup().get();
        drawnFully(chart);
        SeriesBase price = chart.getStockChartView().getAreas().get(0).getSeries().get(0);
        int days = price.getPointCount();
        // onMenuItemClick is called directly, so no main-looper task runs here.
        chart.onMenuItemClick(new RoboMenuItem(R.id.weekly));
        // while the main looper does not run, the weekly bars come but the series keep the days
        String weekly = chart.serviceUrl + "/chartService?tick=MSFT&iid=6";
        // The test polls the "chart" TimerCache, which is keyed by the full request URL, for up to
        // 500 × 10 ms = 5 s. While the test thread sleeps, the background fetch can finish and no
        // main-thread task runs.
        for (int i = 0; i < 500 && TimerCache.getIns("chart").get(weekly) == null; i++) Thread.sleep(10);
        assertNotNull(TimerCache.getIns("chart").get(weekly));
        // The weekly bars are already cached, yet the series still has the daily count. Filling
        // the series waits for the main thread.
        assertEquals(days, price.getPointCount());
        int weeks = bars("MSFT", 6).length;
        eventually(() -> assertEquals(weeks, price.getPointCount()));
    }

    @Test
    public void chartOpensEmptyWhileItsServiceIsDown() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        // The chart's service base is moved to BASE_URL + "down". The empty chart expected below
        // relies on reads from there failing.
        DataModel.sConf.put("serviceBaseUrl", DataModel.BASE_URL + "down");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AdvancedChartActivity2.class).putExtra("ticker", "IBM");
        AdvancedChartActivity2 chart = Robolectric.buildActivity(AdvancedChartActivity2.class, in).setup().get();
        // The cache's private map is read by reflection. A failed read is stored as null, which
        // get() cannot tell apart from a missing key, but containsKey can.
        java.lang.reflect.Field f = TimerCache.class.getDeclaredField("cache");
        f.setAccessible(true);
        // the failed read is kept in the cache (as null)
        eventually(() -> {
            try {
                assertTrue(((java.util.Map<?, ?>) f.get(TimerCache.getIns("chart"))).containsKey(chart.serviceUrl + "/chartService?tick=IBM&iid=5"));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // Idling lets any follow-up work run before the test checks that the chart stayed empty
        // but titled.
        idle(200);
        assertEquals("IBM Daily", chart.getTitle());
        assertEquals(0, chart.getStockChartView().getAreas().get(0).getSeries().get(0).getPointCount());
    }

    /**
     * The add button is the second child of the view placed just before the list in the list's
     * parent.
     */
    static View addButton(ViewGroup list) {
        ViewGroup parent = (ViewGroup) list.getParent();
        return ((ViewGroup) parent.getChildAt(parent.indexOfChild(list) - 1)).getChildAt(1);
    }

    /**
     * This clicks the button, then invokes the newest popup's listener with the given item.
     */
    static void pick(View button, int item) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void chartFeedsReadTheServersGoogleAndYahooCsv() throws Exception {
        // hourly from Google's getprices (30-minute rows merged per hour), daily from Yahoo's chartapi: chartService's bars
        for (int iid : new int[]{4, 5}) {
            // iid 4 and 5 are the hourly and daily feeds named above. Each Dataset must hold as
            // many items as the stub has bars.
            Dataset ds = ChartDataService.fetchData("AAPL", "" + iid);
            String[][] b = bars("AAPL", iid);
            assertEquals(b.length, ds.getItemsCount());
            // The last bar is skipped because it still moves.
            for (int i = 0; i < b.length - 1; i++) {
                assertEquals(d(b[i][1]), ds.getDataItem(i).getOpen(), 0);
                assertEquals(d(b[i][2]), ds.getDataItem(i).getHigh(), 0);
                assertEquals(d(b[i][3]), ds.getDataItem(i).getLow(), 0);
                assertEquals(d(b[i][4]), ds.getDataItem(i).getClose(), 0);
            }
        }
    }
}
