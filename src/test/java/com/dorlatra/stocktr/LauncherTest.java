/*
 * Checks the launcher activity and the persistence of the data model. The first test verifies that
 * the drawer fragment is attached, that the current list's rows fill with streamed prices, and
 * that the pull-to-refresh indicator clears once streaming resumes. The second saves a portfolio,
 * drops the model's db field and reinitialises it to read the portfolio back. The third swipes the
 * newest symbol's row open and deletes it with the swipe menu. Row gestures come from
 * WatchListTest.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.NavigationDrawerFragment;
import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import data.DataModel;
import data.Portfolio;
import data.Stock;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherShowsDrawerAndCurrentListWithStreamedQuotes() throws Exception {
        // The launcher's title and the first watchlist row both show the default portfolio, "My
        // Stocks".
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
        ListView watchlists = main.findViewById(R.id.watchlist);
        assertTrue(watchlists.getAdapter().getItem(0).toString().startsWith("My Stocks"));
        assertEquals("My Stocks", main.getTitle());

        // the rows of the list carry the prices the stream sent for their symbols
        ListView list = main.findViewById(R.id.stocklist);
        eventually(() -> {
            int priced = 0;
            // Only rows on screen are checked, and header or footer rows without a tick view are
            // skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tick = list.getChildAt(i).findViewById(R.id.tick);
                TextView last = list.getChildAt(i).findViewById(R.id.lastPrice);
                // The check passes when the tick text is a substring of the four default symbols,
                // so rows for other symbols are ignored.
                if (tick == null || !"GOOG AAPL IBM FB".contains(tick.getText())) continue;
                assertTrue(Stock.getStock(tick.getText().toString()).last.length() > 0);
                assertTrue(Double.parseDouble(last.getText().toString()) > 0);
                priced++;
            }
            // At least two priced rows are enough, since the rows that fit on screen can vary.
            assertTrue(priced >= 2);
        });

        // a pull on the streamed list ends once the list streams again
        WatchListTest.drag(list, 100, 5, 100, 400);
        // The refresh indicator shows straight after the pull.
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_progress).getVisibility());
        // Polls up to 50 times, idling 100 between checks, and stops early once the indicator is
        // hidden.
        for (int i = 0; i < 50 && main.findViewById(R.id.refresh_progress).getVisibility() == View.VISIBLE; i++) idle(100);
        assertEquals(View.GONE, main.findViewById(R.id.refresh_progress).getVisibility());
    }

    @Test
    public void addedListSurvivesRestartOfTheModel() throws Exception {
        DataModel.init(org.robolectric.RuntimeEnvironment.getApplication());
        Portfolio p = new Portfolio("Tech");
        p.addStock("MSFT").addStock("NVDA");
        DataModel.getDataModel().addPortfolio(p);
        // Saves, then nulls the singleton's db field so the next init rebuilds the model from
        // stored data instead of reusing the in-memory one.
        DataModel.save();
        set(DataModel.class, "db", null);

        DataModel.init(org.robolectric.RuntimeEnvironment.getApplication());
        Portfolio back = DataModel.getDataModel().getPortfolioByName("Tech");
        assertNotNull(back);
        // Both added symbols came back, and the default list was kept alongside the new one.
        assertEquals(2, back.getStockList().size());
        assertNotNull(DataModel.getDataModel().getPortfolioByName("My Stocks"));
    }

    @Test
    public void symbolAddedBySearchLeadsTheListAndItsDeleteRemovesIt() throws Exception {
        DataModel.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Marks the help as played, so no swipe-menu demo holds a row open.
        DataModel.getDataModel().setAttr("HELP_PLAYED", "true");
        Portfolio p = DataModel.getDataModel().getPortfolioByName("My Stocks");
        p.addStock("MSFT", "Microsoft Corporation");  // as the search screen adds it: the list's first row
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ListView list = main.findViewById(R.id.stocklist);
        eventually(() -> assertTrue(list.getChildCount() > list.getHeaderViewsCount()));
        // The first row after the headers is the newest symbol. The swipe opens its menu, and
        // SwipeMenuLayout.stock then holds that row's stock.
        com.baoyz.swipemenulistview.SwipeMenuLayout row = WatchListTest.swipe(list, list.getHeaderViewsCount());
        assertEquals("MSFT", ((Stock) com.baoyz.swipemenulistview.SwipeMenuLayout.stock).symbol);
        row.getMenuItem(2).performClick();
        // Menu item 2 deletes the row, which leaves the four default symbols in their original
        // order.
        eventually(() -> assertEquals("[GOOG, AAPL, IBM, FB]", p.getStockList().toString()));
    }
}
