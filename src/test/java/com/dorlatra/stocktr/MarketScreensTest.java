/*
 * Builds each market screen under Robolectric with the stub server behind it and checks the rows
 * it shows and the intent each tap starts. These screens are currency quotes, sector scans, the
 * event and IPO calendars, BitCoin quotes, the market mover lists and the popup forms opened from
 * the home menu. A @Before step initialises the shared DataModel as the launcher would. rows
 * flattens a list view for text comparison. listOf rebuilds the Portfolio that a tap hands to the
 * list screen as JSON.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;

import com.dorlatra.stocktracker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import data.DataModel;
import data.Portfolio;
import data.Stock;
import stubserver.StubEnv;
import util.json.JSONObject;

/** Market screens: currencies, signal scans, event calendar and IPOs, BitCoin, market mover, their popup forms. */
public class MarketScreensTest extends AppTestBase {

    @Before
    public void startModel() {
        DataModel.init(org.robolectric.RuntimeEnvironment.getApplication());  // as the launcher does
    }

    /**
     * Puts each visible row's joined texts on its own line, so a check can match several rows in
     * order with one string.
     */
    static String rows(ListView l) {
        String s = "";
        for (int i = 0; i < l.getChildCount(); i++) s += AppTestBase.texts(l.getChildAt(i)) + "\n";
        return s;
    }

    /**
     * Checks that the intent targets the list screen and rebuilds the Portfolio from the JSON in
     * its "po" extra.
     */
    static Portfolio listOf(Intent in) {
        assertEquals(StockListActivity.class.getName(), in.getComponent().getClassName());
        return new Portfolio(new JSONObject(in.getStringExtra("po")));
    }

    @Test
    public void currenciesShowStreamedBidAskSpreadAndOpenTheChart() throws Exception {
        CurrencyActivity act = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        ListView lv = act.findViewById(R.id.currency);
        // Counts currency rows without the footer, which is the ad footer counted in the last
        // test.
        assertEquals(37, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        Stock q = Stock.getStock("AUDCAD=X");
        eventually(() -> {
            // The spread in pips is (ask - bid) * 10000. For example, a bid of 0.9000 and an ask
            // of 0.9003 give 3.0.
            double pips = (Double.parseDouble(q.askPrice) - Double.parseDouble(q.bidPrice)) * 10000;
            String row = "AUD.CAD|" + q.bidPrice + "|" + String.format("%.1f", pips) + "|" + q.askPrice + "|";
            // The quote text goes in the assertion message, so a mismatch shows what had streamed.
            assertTrue(row, q.bidPrice.length() > 0 && AppTestBase.texts(lv.getChildAt(0)).startsWith(row));
        });

        shadowOf(lv).performItemClick(16);
        Intent in = shadowOf(act).getNextStartedActivity();
        assertEquals(AdvancedChartActivity2.class.getName(), in.getComponent().getClassName());
        // Currency row 16 opens the advanced chart for EURUSD=X.
        assertEquals("EURUSD=X", in.getStringExtra("ticker"));
    }

    @Test
    public void scansOfTheChosenMarketOpenAsLists() throws Exception {
        ScanLists scans = Robolectric.buildActivity(ScanLists.class).setup().get();
        ListView markets = scans.findViewById(R.id.listMarket);
        eventually(() -> assertTrue(rows(markets), rows(markets).startsWith("US Stocks|\nTechnology|")));
        shadowOf(markets).performItemClick(1);
        Intent in = shadowOf(scans).getNextStartedActivity();
        // Market row 1 is Technology, and that name goes to the scans screen as "mkt".
        assertEquals("Technology", in.getStringExtra("mkt"));

        ScansActivity act = Robolectric.buildActivity(ScansActivity.class, in).setup().get();
        ListView bull = act.findViewById(R.id.listBullish), bear = act.findViewById(R.id.listBearish);
        eventually(() -> {
            // Row 1 of each list carries the 20-day breakout scan.
            assertEquals("New 20-day high|", AppTestBase.texts(bull.getChildAt(1)));
            assertEquals("New 20-day low|", AppTestBase.texts(bear.getChildAt(1)));
        });
        // every list holds only the chosen market's stocks
        for (ListView l : new ListView[]{bull, bear})
            for (int i = 0; i < 3; i++) {
                shadowOf(l).performItemClick(i);
                // Each of the first three scans opens as a read-only list.
                Portfolio p = listOf(shadowOf(act).getNextStartedActivity());
                assertFalse(p.editable);
                for (String t : p.getStockList())
                    assertTrue(t, StubEnv.get("/snapshot?tick=" + t).contains("\"sector\":\"Technology\""));
            }
    }

    @Test
    public void eventCalendarDrawsDaysEventsAndTables() throws Exception {
        ActivityController<EventCalendarActivity> c = Robolectric.buildActivity(EventCalendarActivity.class).setup();
        ViewGroup content = c.get().findViewById(R.id.contentView);
        eventually(() -> assertTrue(AppTestBase.texts(content).contains("08:30|Initial Jobless Claims|Actual|Forecast|Previous|224K|230K|242K|")));
        String all = AppTestBase.texts(content);
        assertTrue(all, all.contains("02:00|Retail Sales m/m|Actual|Forecast|Previous|-|0.5%|-0.7%|"));
        int n = content.getChildCount();
        View first = content.getChildAt(0);
        // Stopping and starting again must rebuild the content. A new first child with the same
        // child count shows that the old views were replaced, not appended to.
        c.stop().start();  // drawn afresh, not twice
        eventually(() -> assertTrue(content.getChildAt(0) != first));
        assertEquals(n, content.getChildCount());
    }

    @Test
    public void iposShowTheirTable() throws Exception {
        EventCalendarActivity act = Robolectric.buildActivity(EventCalendarActivity.class,
                new Intent().putExtra("cmd", "ipo")).setup().get();
        ViewGroup content = act.findViewById(R.id.contentView);
        // With cmd "ipo", the content's first child is a table instead of the calendar.
        eventually(() -> assertTrue(content.getChildAt(0) instanceof TableLayout));
        TableLayout t = (TableLayout) content.getChildAt(0);
        // A header row plus six IPO rows.
        assertEquals(7, t.getChildCount());
        assertEquals("Company Name|Price Range|Date|", AppTestBase.texts(t.getChildAt(0)));
        assertTrue(AppTestBase.texts(t.getChildAt(1)).startsWith("NWRX\nNorthwind Robotics Inc.|14.00-16.00|"));
    }

    @Test
    public void bitCoinShowsStreamedQuotes() throws Exception {
        DataModel.getDataModel().setAttr("HELP_PLAYED", "true");  // a returning user: no swipe-menu demo holds a row
        BitCoinActivity act = Robolectric.buildActivity(BitCoinActivity.class).setup().get();
        assertEquals("BitCoin", act.getTitle());
        for (String s : new String[]{"BTC-USD", "BTC-EUR", "BTC-GBP"}) {
            // Waits for each pair separately: first a streamed last price, then that symbol and
            // price in the list rows.
            eventually(() -> {
                assertTrue(s, Stock.getStock(s).last.length() > 0);
                String texts = rows((ListView) act.findViewById(R.id.stocklist));
                assertTrue(texts, texts.contains(s) && texts.contains(Stock.getStock(s).last));
            });
        }
    }

    @Test
    public void marketMoverListsOpenAsLists() throws Exception {
        MarketMoverActivity act = Robolectric.buildActivity(MarketMoverActivity.class).setup().get();
        ListView l = act.findViewById(R.id.marketMover);
        eventually(() -> assertEquals("Top Gainers|\nTop Losers|\nMost Active|\n", rows(l)));
        shadowOf(l).performItemClick(0);
        // Top Gainers opens as a list of five symbols.
        assertEquals(5, listOf(shadowOf(act).getNextStartedActivity()).getStockList().size());
    }

    @Test
    public void popupMenuOpensPopupScreens() throws Exception {
        Intent popup = new Intent().putExtra("isPopup", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, popup).setup().get();
        ListView menu = main.findViewById(R.id.marketList);
        // In popup mode, market row 3 starts the popup event screen, and the isPopup flag is
        // passed on.
        shadowOf(menu).performItemClick(3);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupEventActivity.class.getName(), in.getComponent().getClassName());
        assertTrue(in.getBooleanExtra("isPopup", false));
        EventCalendarActivity ev = Robolectric.buildActivity(PopupEventActivity.class, in).setup().get();
        // The popup form sets its main view to a fixed width of 360.
        assertEquals(360, ev.findViewById(R.id.mainView).getLayoutParams().width);
        eventually(() -> assertTrue(((ViewGroup) ev.findViewById(R.id.contentView)).getChildCount() > 10));

        main = Robolectric.buildActivity(MainActivity.class, popup).setup().get();
        // A fresh home again, because the first one started another screen. In popup mode row 6
        // leads to the popup market mover.
        shadowOf((ListView) main.findViewById(R.id.marketList)).performItemClick(6);
        in = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupMarketMoverActivity.class.getName(), in.getComponent().getClassName());
        Activity mover = Robolectric.buildActivity(PopupMarketMoverActivity.class, in).setup().get();
        eventually(() -> assertEquals(3, ((ListView) mover.findViewById(R.id.marketMover)).getChildCount()));
        shadowOf((ListView) mover.findViewById(R.id.marketMover)).performItemClick(1);
        assertEquals("Top Losers", DataModel.getDataModel().getCurList().name);
        // In the popup mover a tap makes the chosen list current and closes the form.
        assertTrue(mover.isFinishing());
    }

    @Test
    public void restartedCurrenciesKeepOneAdFooter() throws Exception {
        ActivityController<CurrencyActivity> c = Robolectric.buildActivity(CurrencyActivity.class).setup();
        // A full pause, stop, restart and resume cycle must still leave exactly one footer.
        c.pause().stop().restart().resume();  // restart() starts it too, as the system does
        assertEquals(1, ((ListView) c.get().findViewById(R.id.currency)).getFooterViewsCount());
    }
}
