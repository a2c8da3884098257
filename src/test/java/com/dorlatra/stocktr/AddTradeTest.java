/*
 * Robolectric tests of recording trades from a stock's detail screen. addTradeFromDetail picks the
 * detail menu's Add Trade item, answers the portfolio dialog when asked to, and returns the intent
 * that starts the trade screen. trade builds that screen from the intent, fills action, quantity
 * and price, and clicks Save. Each test then checks the portfolio in DataModel and what the
 * launcher list and the detail screen show, starting from the fresh model AppTestBase prepares.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import data.DataModel;
import data.Portfolio;

public class AddTradeTest extends AppTestBase {

    /** The detail menu's Add Trade for tick: the intent it starts (after the portfolio choice, if one is asked) */
    static Intent addTradeFromDetail(String tick, int pick) throws Exception {
        StockDetailActivity a = StockDetailTest.open(tick);
        // Passing a RoboMenuItem to onOptionsItemSelected runs the activity's menu handler without
        // opening a real menu.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuAddTrade));
        // A negative pick means the test expects the intent straight away. Otherwise the latest
        // dialog must be the portfolio chooser, and its item at pick is clicked.
        if (pick >= 0) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Select a portfolio:", shadowOf(d).getTitle().toString());
            shadowOf(d).clickOnItem(pick);
        }
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next started activity.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Fills the trade screen (action 0 buy, 1 sell) and saves */
    static AddTradeActivity trade(Intent in, int action, String qty, String price) {
        // setup() takes the activity through create, start and resume. One intent can build
        // several trade screens, as the first test does twice.
        AddTradeActivity t = Robolectric.buildActivity(AddTradeActivity.class, in).setup().get();
        ((Spinner) t.findViewById(R.id.tradeAction)).setSelection(action);
        ((EditText) t.findViewById(R.id.txtQuantity)).setText(qty);
        ((EditText) t.findViewById(R.id.txtPrice)).setText(price);
        // Save is found by its label among every view of the window rather than by id, and every
        // button with that label is clicked.
        for (View v : AlertsTest.views(t.getWindow().getDecorView()))
            if (v instanceof android.widget.Button && "Save".equals(((TextView) v).getText().toString())) v.performClick();
        // Callers check isFinishing on the returned screen to see that the save was accepted.
        return t;
    }

    @Test
    public void aTradeFromTheDetailMenuMakesAPositionTheListShows() throws Exception {
        Intent in = addTradeFromDetail("AAPL", -1);
        assertEquals(AddTradeActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("AAPL", in.getStringExtra("ticker"));
        assertNull(in.getStringExtra("portfolio"));
        assertTrue(trade(in, 0, "10", "100").isFinishing());
        assertTrue(trade(in, 0, "30", "120").isFinishing());

        // Buys of 10 at 100 and 30 at 120 give 40 shares at an average of (1000 + 3600) / 40 =
        // 115.
        Portfolio mine = DataModel.getDataModel().getPortfolioByName("My Stocks");
        assertEquals(40.0, mine.getStock("AAPL").quantity, 0);
        assertEquals(115.0, mine.getStock("AAPL").avgPrice, 1e-9);
        assertEquals(2, mine.getTrades().size());

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ListView list = main.findViewById(R.id.stocklist);
        eventually(() -> {
            // The stock's row sits after the list's headers, at its index in the portfolio's stock
            // list. eventually retries until the row shows the position.
            View row = list.getAdapter().getView(list.getHeaderViewsCount() + mine.getStockList().indexOf("AAPL"), null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.positionView).getVisibility());
            String texts = AppTestBase.texts(row);
            // texts ends each text with "|". The P/L depends on the live quote, so only its form
            // is checked: an optional minus and two decimals between separators.
            assertTrue(texts, texts.contains("40 @ 115.00|") && texts.matches(".*\\|P/L:-?[0-9]+\\.[0-9]{2}\\|.*"));
        });

        StockDetailActivity d = StockDetailTest.open("AAPL");
        assertEquals("40 @ 115.00", ((TextView) d.findViewById(R.id.valPosition)).getText().toString());
    }

    @Test
    public void aSellOfTheWholeHoldingClosesThePosition() throws Exception {
        Intent in = addTradeFromDetail("IBM", -1);
        trade(in, 0, "10", "100");
        // Selling all 10 at 110 after buying at 100 records a realised P/L of (110 - 100) x 10 =
        // 100 on the second trade and leaves quantity 0.
        trade(in, 1, "10", "110");
        Portfolio mine = DataModel.getDataModel().getPortfolioByName("My Stocks");
        assertEquals(0.0, mine.getStock("IBM").quantity, 0);
        assertEquals(100.0, mine.getTrades().get(1).pl, 1e-9);
        StockDetailActivity d = StockDetailTest.open("IBM");
        // With a zero quantity the detail screen hides its position row.
        assertEquals(View.GONE, d.findViewById(R.id.tableRowPosition).getVisibility());
    }

    @Test
    public void aListThatCantBeEditedAsksForThePortfolio() throws Exception {
        // A second portfolio is added to the model before the detail screen opens, and the test
        // expects Add Trade to ask for the portfolio. Pick 1 chooses the second entry, which the
        // assertion expects to be the new portfolio.
        DataModel.init(RuntimeEnvironment.getApplication());
        Portfolio tech = new Portfolio("Tech");
        DataModel.getDataModel().addPortfolio(tech);
        DataModel.getDataModel().setAlerts();
        Intent in = addTradeFromDetail("MSFT", 1);
        assertEquals("Tech", in.getStringExtra("portfolio"));
        AddTradeActivity t = trade(in, 0, "5", "400");
        assertTrue(t.isFinishing());
        assertEquals(5.0, tech.getStock("MSFT").quantity, 0);
        // The trade goes only into the chosen portfolio; the default one has no entry for the
        // stock.
        assertNull(DataModel.getDataModel().getPortfolioByName("My Stocks").getStock("MSFT"));
    }
}
