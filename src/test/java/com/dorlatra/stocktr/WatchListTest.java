/*
 * Exercises the single watch-list screen, StockListActivity, under Robolectric against the shared
 * DataModel, and also the BitCoinActivity list in the last test. Most tests initialise the model,
 * choose a portfolio and build the activity through open(), which makes that portfolio the current
 * list before the activity is created. The static helpers touch, drag and swipe turn coordinates
 * into MotionEvents so that the swipe menu and pull-to-refresh run through real touch dispatch.
 * Tests that need a price stream drive a stub server through stubserver.StubEnv, and they undo any
 * price they pin.
 */
package com.dorlatra.stocktr;

import static com.dorlatra.stocktr.AppTestBase.texts;
import static com.dorlatra.stocktr.HomeMenuTest.cls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import data.DataModel;
import data.Portfolio;
import data.Stock;
import util.json.JSONObject;

/**
 * A 2000dp-tall screen keeps the few rows these tests use laid out as child views, which
 * getChildAt in swipe and in the first test relies on.
 */
@Config(qualifiers = "h2000dp")
/** One watch list on its own screen, StockListActivity, with its swipe menu and the futures board. */
public class WatchListTest extends AppTestBase {

    /**
     * Makes p the current list, then creates, starts and resumes the activity through setup() and
     * idles for 300 ms. Callers that need prices loaded still wait with eventually.
     */
    static StockListActivity open(Portfolio p) throws Exception {
        DataModel.getDataModel().setCurList(p);
        DataModel.getDataModel().setAttr("HELP_PLAYED", "true");  // a returning user: no swipe-menu demo holds a row
        StockListActivity a = Robolectric.buildActivity(StockListActivity.class).setup().get();
        idle(300);
        return a;
    }

    /**
     * Sends one event whose down time and event time are both now, with meta state 0. The event is
     * recycled after dispatch because obtain takes it from a shared pool.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger moved from (x0, y0) to (x1, y1) in five steps. */
    static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // The intermediate points are linear, with float math. For example, dragging x from 470 to
        // 10 visits 378, 286, 194, 102 and 10, so the view sees a gradual slide rather than a
        // jump.
        for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * position is an adapter position. Subtracting the first visible position turns it into a
     * child index, which works only while that row is on screen.
     */
    static SwipeMenuLayout swipe(ListView list, int position) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // Drags along the row's vertical middle, from 10 px inside the right edge to x = 10, which
        // is a right-to-left swipe.
        drag(list, list.getWidth() - 10, y, 10, y);
        idle(500);
        // The cast throws ClassCastException unless the list wraps each row in a SwipeMenuLayout.
        return (SwipeMenuLayout) row;
    }

    @Test
    public void listShowsRowsPositionsTotalsAndOpensTheDetail() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        Portfolio p = DataModel.getDataModel().getPortfolioByName("My Stocks");
        Stock aapl = p.getStock("AAPL");
        // Ten shares at 100.00 give the 1000.00 cost total and the "10 @ 100.00" row text checked
        // below.
        aapl.quantity = 10.0;
        aapl.avgPrice = 100.0;
        StockListActivity a = open(p);
        assertEquals("My Stocks", a.getTitle());

        ListView list = a.findViewById(R.id.stocklist);
        // Quotes arrive asynchronously, so the check is retried until AAPL's row shows the model's
        // current last price.
        eventually(() -> assertTrue(texts(list).contains("|" + Stock.getStock("AAPL").last + "|")));
        String rows = texts(list);
        assertTrue(rows, rows.contains("|AAPL|Apple Inc.|"));
        assertTrue(rows, rows.contains("|FB|Meta Platforms Inc.|"));
        assertTrue(rows, rows.contains("10 @ 100.00|"));
        assertEquals("1000.00", ((TextView) a.findViewById(R.id.valCostTotal)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.portfolioSummary).getVisibility());
        ImageView icon = a.findViewById(R.id.streamicon);
        assertEquals(R.drawable.greenicon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The stock order is GOOG, AAPL, IBM, FB, and position 2 is AAPL. List positions therefore
        // run one ahead of the stock index, and position 0 is not a stock row.
        View row = list.getChildAt(2);
        list.performItemClick(row, 2, 2);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals("StockDetailActivity", cls(in));
        assertEquals("AAPL", in.getStringExtra("ticker"));
    }

    @Test
    public void swipeMenuTradesThroughTheBrokersAndDeletes() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        // With Etrade registered as a broker, the SELL item is expected to start
        // BrokerTradeActivity with broker set to Etrade.
        DataModel.getDataModel().setBroker("Etrade", new JSONObject());
        StockListActivity a = open(DataModel.getDataModel().getPortfolioByName("My Stocks"));
        ListView list = a.findViewById(R.id.stocklist);
        SwipeMenuLayout row = swipe(list, 2);
        // The swipe leaves the touched row's Stock in the static field SwipeMenuLayout.stock.
        assertEquals("AAPL", ((Stock) SwipeMenuLayout.stock).symbol);
        assertEquals("BUY|SELL|Delete|", texts(row.getMenuItem(0)) + texts(row.getMenuItem(1)) + texts(row.getMenuItem(2)));
        // Item 1 is SELL, following the menu order asserted just above.
        row.getMenuItem(1).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals("BrokerTradeActivity", cls(in));
        assertEquals("AAPL SELL Etrade", in.getStringExtra("ticker") + " " + in.getStringExtra("action") + " " + in.getStringExtra("broker"));

        // Position 3 is IBM, which is stock index 2. Its Delete item must remove IBM both from the
        // stored portfolio and from the visible rows.
        row = swipe(list, 3);
        row.getMenuItem(2).performClick();
        idle(300);
        assertEquals("[GOOG, AAPL, FB]", DataModel.getDataModel().getPortfolioByName("My Stocks").getStockList().toString());
        String rows = texts(list);
        assertFalse(rows, rows.contains("IBM"));
    }

    @Test
    public void anEmptyListShowsItsHintAndEndsAPullAtOnce() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        Portfolio p = new Portfolio("Empty");
        DataModel.getDataModel().addPortfolio(p);
        StockListActivity a = open(p);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtEmptyHint).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.portfolioSummary).getVisibility());
        // This is a downward drag from near the top. With no stocks to reload, the refresh
        // progress must already be hidden when the drag returns.
        drag(a.findViewById(R.id.stocklist), 100, 5, 100, 400);
        assertEquals(View.GONE, a.findViewById(R.id.refresh_progress).getVisibility());
    }

    @Test
    public void futuresAreGroupedAndReloadedByAPull() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        StockListActivity a = open(DataModel.getDataModel().future);
        ListView list = a.findViewById(R.id.stocklist);
        // Futures rows are grouped: a group name such as Indexes, Energy or Metals appears ahead
        // of its contracts.
        eventually(() -> assertTrue(texts(list).startsWith("Indexes|||E-mini S&P 500|")));
        String rows = texts(list);
        assertTrue(rows, rows.contains("|Energy|||Crude Oil|"));
        assertEquals(View.GONE, a.findViewById(R.id.streamicon).getVisibility());

        drag(list, 100, 5, 100, 400);
        // The progress view shows straight after the pull and hides once the reload completes.
        // Only then is the Metals group checked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_progress).getVisibility());
        eventually(() -> assertEquals(View.GONE, a.findViewById(R.id.refresh_progress).getVisibility()));
        assertTrue(texts(list).contains("|Metals|||Gold|"));
    }

    @Test
    public void streamClosedByTheServerOpensAgainForTheNextList() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        Portfolio p = DataModel.getDataModel().getPortfolioByName("My Stocks");
        open(p);
        eventually(() -> assertTrue(data.DataStreamer.isConnected()));
        // The stub server drops its open streams, and DataStreamer must see the disconnect before
        // the list is reopened.
        stubserver.StubEnv.get("/_stub?cmd=closeStreams");
        eventually(() -> assertFalse(data.DataStreamer.isConnected()));
        // IBM is pinned at 123.45, so that price showing in the reopened list means quotes flow
        // over a new stream.
        stubserver.StubEnv.get("/_stub?cmd=pin&s=IBM&price=123.45");
        try {
            ListView list = open(p).findViewById(R.id.stocklist);
            eventually(() -> assertTrue(texts(list), texts(list).contains("|123.45|")));
        } finally {
            // Unpinning in finally keeps the fixed price from reaching later tests that use the
            // same stub server.
            stubserver.StubEnv.get("/_stub?cmd=pin&s=IBM");
        }
    }

    @Test
    public void aRestartedListKeepsOneAdFooter() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        // These lines repeat open() by hand because the test needs the ActivityController to drive
        // the restart.
        DataModel.getDataModel().setCurList(DataModel.getDataModel().getPortfolioByName("My Stocks"));
        DataModel.getDataModel().setAttr("HELP_PLAYED", "true");
        ActivityController<StockListActivity> c = Robolectric.buildActivity(StockListActivity.class).setup();
        c.pause().stop().restart().resume();  // restart() starts it too, as the system does
        // A footer added again on each start would make this count 2 after the restart.
        assertEquals(1, ((ListView) c.get().findViewById(R.id.stocklist)).getFooterViewsCount());
    }

    @Test
    public void swipeDeleteOnAHandedListRemovesItsOwnRow() throws Exception {
        // The launcher is only paused and stopped, not destroyed, so its loadWatchList can still
        // run while BitCoinActivity is in front.
        ActivityController<MainActivity2> launcher = Robolectric.buildActivity(MainActivity2.class).setup();
        DataModel.getDataModel().setAttr("HELP_PLAYED", "true");
        launcher.pause().stop();
        BitCoinActivity a = Robolectric.buildActivity(BitCoinActivity.class).setup().get();
        ListView list = a.findViewById(R.id.stocklist);
        eventually(() -> assertTrue(list.getChildCount() > 1));
        launcher.get().loadWatchList(null);  // as the watchlist sync refreshes the launcher meanwhile
        // Deleting row 1 must change only the bitcoin list, even after the launcher has rebuilt
        // its lists. My Stocks must keep all four stocks.
        swipe(list, 1).getMenuItem(2).performClick();
        eventually(() -> assertEquals("[BTC-EUR, BTC-GBP]", a.portfolio.getStockList().toString()));
        assertEquals("[GOOG, AAPL, IBM, FB]", DataModel.getDataModel().getPortfolioByName("My Stocks").getStockList().toString());
    }
}
