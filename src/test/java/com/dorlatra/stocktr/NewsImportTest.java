/*
 * Tests the news page, the article reader, the in-app browser and the Google portfolio import.
 * Where the loaded page would call the app, the test plays that part itself: it fetches the page,
 * calls the registered JavaScript bridge, and then checks the activities, URLs, dialogs and saved
 * data that result. Pages are fetched from the stub server over plain URLs. The import test
 * finally reinitialises DataModel from storage to confirm that the imported portfolios were saved.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.dorlatra.stocktracker.R;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import data.DataModel;
import data.Portfolio;

/** News page, article reader, in-app browser, and the Google portfolio import (the page's part played by the test). */
public class NewsImportTest extends AppTestBase {

    @Before
    public void startModel() {
        DataModel.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The "\A" delimiter makes next() return the whole stream as one string.
     */
    static String read(String url) throws Exception {
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Returns the URL the shadow last recorded as loaded into that WebView.
     */
    static String loaded(android.app.Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void newsPageArticleOpensThroughTheReader() throws Exception {
        RssList news = Robolectric.buildActivity(RssList.class).setup().get();
        String page = loaded(news, R.id.newsWebview);
        // the page's part: its first headline calls the bridge
        Matcher m = Pattern.compile("gotoUrl\\('([^']*)','([^']*)'\\)").matcher(read(page));
        assertTrue(m.find());
        String link = m.group(1).replace("&amp;", "&");
        RssList.JavaScriptInterface bridge = (RssList.JavaScriptInterface)
                shadowOf((WebView) news.findViewById(R.id.newsWebview)).getJavascriptInterface("JSInterface");
        bridge.gotoUrl(link, m.group(2));
        Intent in = shadowOf(news).getNextStartedActivity();
        assertEquals(RssViewActivity.class.getName(), in.getComponent().getClassName());

        RssViewActivity view = Robolectric.buildActivity(RssViewActivity.class, in).setup().get();
        assertEquals(m.group(2), view.getTitle());
        String article = loaded(view, R.id.webView);
        // The reader loads the article through the news reader URL with the raw link appended.
        assertEquals(DataModel.getNewsReaderUrl() + link, article);
        assertTrue(read(article), read(article).contains("opened at"));

        bridge.goToStock("IBM");
        // The bridge's stock call starts a screen with the ticker extra.
        assertEquals("IBM", shadowOf(news).getNextStartedActivity().getStringExtra("ticker"));
    }

    @Test
    public void browserAndPopupNewsLoadTheirUrl() throws Exception {
        Intent in = new Intent().putExtra("url", "https://www.tracker-host.example/notes.html").putExtra("title", "Notes");
        BroswerView b = Robolectric.buildActivity(BroswerView.class, in).setup().get();
        assertEquals("Notes", b.getTitle());
        // The browser loads the given URL unchanged and takes its title from the extra.
        assertEquals("https://www.tracker-host.example/notes.html", loaded(b, R.id.webViewBro));

        PopupNewsViewActivity p = Robolectric.buildActivity(PopupNewsViewActivity.class, in).setup().get();
        // The popup news form routes the same URL through the news reader prefix.
        assertEquals(DataModel.getNewsReaderUrl() + "https://www.tracker-host.example/notes.html", loaded(p, R.id.webView));
    }

    @Test
    public void importFillsListsSavesAndReports() throws Exception {
        ImportGoogle act = Robolectric.buildActivity(ImportGoogle.class).setup().get();
        WebView wv = act.findViewById(R.id.webView);
        // The import starts at the Google sign-in page.
        assertTrue(loaded(act, R.id.webView).startsWith("https://accounts.google.com/ServiceLogin"));
        // Simulates the finished load of the portfolio page, after which the activity injects a
        // javascript: URL that calls GoogleImport.doImport.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://www.google.com/finance/portfolio?action=view");
        eventually(() -> assertTrue(loaded(act, R.id.webView), loaded(act, R.id.webView).matches("javascript:.*GoogleImport\\.doImport\\(.*")));

        // the injected script's part: the bridge is called on the WebView's own thread
        final ImportGoogle.JavaScriptInterface bridge = (ImportGoogle.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("GoogleImport");
        bridge.doImport("not json");
        // Input that is not JSON produces no report dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The bridge runs off the main thread, as it would from the page. Joining the thread and
        // then idling lets the work it posted to the main thread, including the dialog, run.
        Thread page = new Thread(() -> bridge.doImport("[{\"name\":\"My Stocks\",\"stocks\":[{\"tick\":\"AAPL\",\"share\":\"10\",\"price\":\"150.5\"}]},"
                + "{\"name\":\"Growth\",\"stocks\":[{\"tick\":\"NVDA\",\"share\":\"5\",\"price\":\"100\"},{\"tick\":\"MSFT\",\"share\":\"n/a\",\"price\":\"300\"}]}]"));
        page.start();
        page.join();
        idle(200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The counts cover both portfolios and all three stocks, including MSFT with its
        // unreadable share count.
        assertEquals("Imported 2 portfolios, 3 stocks", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // Dismissing the report closes the import screen.
        assertTrue(act.isFinishing());

        set(DataModel.class, "db", null);  // read back what was saved
        DataModel.init(RuntimeEnvironment.getApplication());
        Portfolio mine = DataModel.getDataModel().getPortfolioByName("My Stocks"), growth = DataModel.getDataModel().getPortfolioByName("Growth");
        // AAPL was already one of the four default symbols, so the list stays at 4 while AAPL
        // takes the imported 10 shares at 150.5.
        assertEquals(4, mine.getStockList().size());
        assertEquals(10.0, mine.getStock("AAPL").quantity, 0);
        assertEquals(150.5, mine.getStock("AAPL").avgPrice, 0);
        assertEquals(5.0, growth.getStock("NVDA").quantity, 0);
        // MSFT's "n/a" share count is stored as 0 shares.
        assertEquals(0.0, growth.getStock("MSFT").quantity, 0);
    }
}
