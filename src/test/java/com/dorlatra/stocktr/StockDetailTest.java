/*
 * Opens StockDetailActivity for a symbol under Robolectric and checks its quote overview and chart
 * range. It also covers the peers and earnings snapshot, the web tabs and their JavaScript bridge,
 * the discussion page, the options menu and the drawn day-range bar. Most checks read a WebView's
 * last loaded URL through its shadow, and the checks on views that follow streamed quotes go
 * through eventually. open is static so other test classes can reach the detail menu. The
 * chartIndex attribute persists in DataModel, so tests that depend on the chart range set it
 * first.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import data.DataModel;
import data.Stock;
import stubserver.StubEnv;
import util.json.JSONArray;
import util.json.JSONObject;

public class StockDetailTest extends AppTestBase {

    static StockDetailActivity open(String tick) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class).putExtra("ticker", tick);
        StockDetailActivity a = Robolectric.buildActivity(StockDetailActivity.class, in).setup().get();
        // Lets the first quotes and page loads run before the screen is handed back.
        idle(300);
        return a;
    }

    static String url(StockDetailActivity a, int id) {
        // The last URL handed to the WebView, including javascript: pushes as well as page loads.
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    /** Views follow the streamed quotes a moment after the quote changes: the check is retried for a while */
    @Test
    public void overviewShowsQuoteChartPeersAndEarningsFromTheSnapshot() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        // Stored index "5" makes the chart open on the 1y range; picking spinner entry 2 later
        // gives 1m and stores "2".
        DataModel.getDataModel().setAttr("chartIndex", "5");
        StockDetailActivity a = open("AAPL");
        Stock s = Stock.getStock("AAPL");
        eventually(() -> {
            assertEquals("AAPL - Apple Inc.", a.getTitle().toString());
            assertEquals(s.last, ((TextView) a.findViewById(R.id.txtPrice)).getText().toString());
            assertEquals(s.high52wk, ((TextView) a.findViewById(R.id.val52High)).getText().toString());
            assertEquals(s.askPrice + " x " + s.askSize, ((TextView) a.findViewById(R.id.askView)).getText().toString());
        });
        assertTrue(url(a, R.id.chartView).contains("chartdetailc.html?tick=AAPL&r=1y"));
        ((Spinner) a.findViewById(R.id.chartId)).setSelection(2);
        idle(100);
        assertTrue(url(a, R.id.chartView).contains("chartdetailc.html?tick=AAPL&r=1m"));
        assertEquals("2", DataModel.getDataModel().getAttr("chartIndex"));

        // the snapshot: peers of the sector with their streamed quotes, and the earnings table
        ListView related = a.findViewById(R.id.relatedList);
        // The related list shows one row for each peer in the snapshot.
        eventually(() -> assertEquals(s.snapshot.getJSONArray("peers").length(), related.getCount()));
        JSONArray peers = s.snapshot.getJSONArray("peers");
        assertTrue(peers.getArray().contains("MSFT") && !peers.getArray().contains("XOM"));
        eventually(() -> {
            String row = AppTestBase.texts(related.getChildAt(0));
            assertTrue(row, row.contains(peers.getString(0)) && row.contains(Stock.getStock(peers.getString(0)).last));
        });
        // The earnings view holds one table whose rows are counted here.
        ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(R.id.earningListView)).getChildAt(0);
        assertEquals(5, table.getChildCount());
        JSONObject q = s.snapshot.getJSONArray("earnings").getJSONObject(1);
        // Row 1 is the snapshot's earnings entry 1, its cells joined with "|" after each, the
        // surprise percent in parentheses.
        assertEquals(q.getString("date") + "|" + q.getString("estimate") + "|" + q.getString("reported") + "|"
                + q.getString("surprise") + "(" + q.getString("surprisePct") + ")|", AppTestBase.texts(table.getChildAt(1)));

        // a second screen within 5 minutes reuses the snapshot
        long time = s.snapshot.getLong("time");
        // A second screen for the same symbol opened at once, well inside the reuse window.
        ListView related2 = open("AAPL").findViewById(R.id.relatedList);
        eventually(() -> assertEquals(peers.length(), related2.getCount()));
        // An unchanged time means the snapshot was not fetched again.
        assertEquals(time, Stock.getStock("AAPL").snapshot.getLong("time"));
    }

    /** A signed-in user's return after more than 30 s reloads the watch lists, which build AAPL's entry anew */
    @Test
    public void aReturnThatReloadsTheListsKeepsThePeers() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        SignInSyncTest.registerLifecycle();
        SignInSyncTest.signIn(new Intent(), "Ann Lee");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class).putExtra("ticker", "AAPL");
        ActivityController<StockDetailActivity> c = Robolectric.buildActivity(StockDetailActivity.class, in).setup();
        ListView related = c.get().findViewById(R.id.relatedList);
        // Six peers before the reload, compared again after it.
        eventually(() -> assertEquals(6, related.getCount()));
        Stock shown = Stock.getStock("AAPL");
        c.pause().stop();
        // Moving the stored pause time back 31 s makes the resume count as a return after more
        // than 30 s.
        AppLifecyleListener.instance.pauseTime -= 31000;
        c.restart().resume();
        // The reload replaces the Stock object held for the symbol.
        eventually(() -> assertNotSame(shown, Stock.getStock("AAPL")));
        idle(300);
        // The adapter still has all six peers after that.
        assertEquals(6, related.getAdapter().getCount());
    }

    @Test
    public void earningsReachTheChartPageThatLoadsAfterThem() throws Exception {
        StockDetailActivity a = open("AAPL");
        // The earnings are pushed into the chart view as a javascript: URL.
        eventually(() -> assertTrue(url(a, R.id.earnChartView).startsWith("javascript:")));
        String push = url(a, R.id.earnChartView);
        // the chart page's own load ends after the push
        WebView chart = a.findViewById(R.id.earnChartView);
        chart.loadUrl("https://www.quoteshost.example/erchart.html?AAPL");
        // Calling onPageFinished directly stands for the page's own load ending; the last URL
        // equal to the push shows the earnings are pushed again then.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, "https://www.quoteshost.example/erchart.html?AAPL");
        assertEquals(push, url(a, R.id.earnChartView));
    }

    @Test
    public void swipeStepsTheChartRange() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        DataModel.getDataModel().setAttr("chartIndex", "1");
        StockDetailActivity a = open("MSFT");
        // Stored index "1" opens the chart on 5d.
        assertTrue(url(a, R.id.chartView).contains("r=5d"));
        // One swipe step moves the range from 5d to 1m.
        a.detailView.loadOnSwipe(1);
        eventually(() -> assertTrue(url(a, R.id.chartView), url(a, R.id.chartView).contains("r=1m")));
    }

    @Test
    public void tabsLoadTheirPagesAndBridges() throws Exception {
        // Navigation items 1 to 5 are the web tabs, paired by index with their pages and views.
        StockDetailActivity a = open("IBM");
        String[] pages = {"companynews.html?tick=IBM", "apptechc.html?tick=IBM", "analysis.html?tick=IBM", "appoptionc.html?tick=IBM", "discuss.html?tick=IBM"};
        int[] views = {R.id.newsWebview, R.id.techWebView, R.id.analysisWebView, R.id.optionWebView, R.id.discussView};
        for (int i = 0; i < 5; i++) {
            a.getActionBar().setSelectedNavigationItem(i + 1);
            idle(100);
            assertTrue(url(a, views[i]), url(a, views[i]).contains(pages[i]));
            // Only the first and the last of these tabs, news and discussion, have their bridge
            // checked.
            if (i != 0 && i != 4) continue;
            Object bridge = shadowOf((WebView) a.findViewById(views[i])).getJavascriptInterface("JSInterface");
            Method m = bridge.getClass().getMethod("goToStock", String.class);
            // The bridge object's class may not be public, so the method is made accessible before
            // it is invoked.
            m.setAccessible(true);
            // Calling goToStock as the page would must open a detail screen for the given symbol.
            m.invoke(bridge, "MSFT");
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(StockDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("MSFT", next.getStringExtra("ticker"));
        }
    }

    /** A link to another site opens in the browser, away from the page's bridge; the page's own links stay */
    @Test
    public void discussOpensLinksToOtherSitesOutside() throws Exception {
        StockDetailActivity a = open("IBM");
        a.getActionBar().setSelectedNavigationItem(5);
        eventually(() -> assertNotNull(a.findViewById(R.id.discussView)));
        WebView page = a.findViewById(R.id.discussView);
        // A link on the app's own site returns false, so the WebView loads it itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("https://www.tracker-host.example/discuss.html?tick=HPQ")));
        // A link to another site returns true and is sent out as an ACTION_VIEW intent.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("https://blog.example/ibm-review")));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://blog.example/ibm-review", next.getDataString());
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a tap on a link would give.
     */
    static WebResourceRequest tap(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
        };
    }

    @Test
    public void discussPostsACommentAndRefusesAShortOne() throws Exception {
        StockDetailActivity a = open("ORCL");
        a.getActionBar().setSelectedNavigationItem(5);
        idle(100);
        EditText box = a.findViewById(R.id.msgbox);
        box.setText("Strong quarter ahead");
        // With no user signed in, the post is refused and the text stays in the box.
        a.postComment(null);
        assertEquals("Strong quarter ahead", box.getText().toString()); // signed out: nothing is sent

        // Signs a user in by setting only a userId.
        DataModel.setUserInfoMain(new JSONObject("{\"userId\":\"42\"}"));
        box.setText("Up!");
        // Too short a comment is kept in the box and nothing reaches the server, whose page still
        // has no comments.
        a.postComment(null);
        assertEquals("Up!", box.getText().toString());
        assertTrue(StubEnv.get("/discuss.html?tick=ORCL").contains("No comments yet."));

        box.setText("Strong quarter ahead");
        ((WebView) a.findViewById(R.id.discussView)).loadUrl("about:blank");
        // The page was blanked first, so the reload after the server has the comment shows up as a
        // new URL.
        a.postComment(null);
        // the page is loaded again once the server has the comment
        eventually(() -> assertTrue(url(a, R.id.discussView).contains("discuss.html?tick=ORCL")));
        // The box is cleared once the comment is sent.
        assertEquals("", box.getText().toString());
        assertTrue(StubEnv.get("/discuss.html?tick=ORCL").contains("User 42"));
        assertTrue(StubEnv.get("/discuss.html?tick=ORCL").contains("Strong quarter ahead"));
    }

    @Test
    public void menuOpensTheScreensForTheSymbol() throws Exception {
        StockDetailActivity a = open("GOOG");
        // Each menu id is paired with the screen it should start; null means nothing is started,
        // as for notes while signed out, and paper trade asks for a sign-in.
        Object[][] items = {{R.id.addAlert, AlertsAddActivity.class}, {R.id.advChart, AdvancedChartActivity2.class},
                {R.id.brokerTrade, BrokerListActivity.class}, {R.id.paperTrade, LoginActivity.class}, {R.id.menuHome, MainActivity.class},
                {R.id.addNotes, null}};
        for (Object[] item : items) {
            a.onOptionsItemSelected(new RoboMenuItem((Integer) item[0]));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(item[1] == null ? null : ((Class<?>) item[1]).getName(), next == null ? null : next.getComponent().getClassName());
            // Screens that take a tick extra must get the shown symbol.
            if (next != null && next.hasExtra("tick")) assertEquals("GOOG", next.getStringExtra("tick"));
            // The advanced chart takes the symbol as ticker instead.
            if (item[1] == AdvancedChartActivity2.class) assertEquals("GOOG", next.getStringExtra("ticker"));
        }
        // Both user records are set, after which notes opens a URL with the userId and paper trade
        // opens the ticket.
        DataModel.setUserInfoMain(new JSONObject("{\"userId\":\"42\"}"));
        DataModel.setUserInfo(new JSONObject("{\"userId\":\"42\"}"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.addNotes));
        assertEquals("https://www.tracker-host.example/notes.html?tick=GOOG&userId=42", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.paperTrade));
        assertEquals(TradeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static int light(android.graphics.Bitmap b, int x, int y) {
        // Sum of the red, green and blue parts, from 0 for black to 765 for white.
        int c = b.getPixel(x, y);
        return android.graphics.Color.red(c) + android.graphics.Color.green(c) + android.graphics.Color.blue(c);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rangeBarDividersLookTheSameOnEveryFrame() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        View bar = open("AAPL").findViewById(R.id.dayRange);
        // x is the middle divider: bar width less 5 dp, in integer quarters, times two, e.g. width
        // 205 px at density 1 gives (205 − 5) / 4 = 50 and x = 100; y is the vertical middle.
        int x = 2 * ((int) (bar.getWidth() - 5 * bar.getResources().getDisplayMetrics().density) / 4), y = bar.getHeight() / 2;
        // Drawn twice, so the second frame must keep the divider too.
        for (int frame = 0; frame < 2; frame++) {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            bar.draw(new android.graphics.Canvas(b));
            // the middle divider is darker than the bar beside it
            assertTrue("frame " + frame, light(b, x - 1, y) + light(b, x, y) < 2 * light(b, x + 4, y));
        }
    }
}
