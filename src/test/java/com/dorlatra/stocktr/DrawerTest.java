/*
 * Robolectric tests of the launcher's drawer. Tapping a row either swaps the main list and the
 * title, or starts another screen, which is checked by the class name of the started intent. They
 * also cover the portfolio editor, whose changes reach the model only on Done, and moving lists
 * from an old db.txt into shared preferences. The class-wide h2000dp qualifier gives a tall
 * screen, and launch idles after setup so the first loads can land.
 */
package com.dorlatra.stocktr;

import static com.dorlatra.stocktr.AppTestBase.texts;
import static com.dorlatra.stocktr.HomeMenuTest.cls;
import static com.dorlatra.stocktr.HomeMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import data.DataModel;
import data.Portfolio;
import data.Stock;
import util.json.JSONObject;

/** The launcher's drawer: its rows (lists, markets, tools, brokers), list editing and the stored lists. */
@Config(qualifiers = "h2000dp")
public class DrawerTest extends AppTestBase {

    static MainActivity2 launch() throws Exception {
        MainActivity2 m = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle(1500);
        return m;
    }

    @Test
    public void marketRowsShowIndexesAndFuturesInTheList() throws Exception {
        MainActivity2 m = launch();
        // texts joins the row texts, each followed by '|'.
        tap(m, R.id.marketList, 0);
        assertEquals("Market Indexes", m.getTitle());
        eventually(() -> assertTrue(texts(m.findViewById(R.id.stocklist)).contains("|^FTSE|FTSE 100|")));
        String rows = texts(m.findViewById(R.id.stocklist));
        assertTrue(rows, rows.contains("Us Stocks|") && rows.contains("Asia Pacific Stocks|"));
        assertTrue(rows, rows.contains("|^DJI|Dow Jones Industrial Average|") && rows.contains("|^FTSE|FTSE 100|"));
        // No row carries a BUY text.
        assertTrue(rows, !rows.contains("BUY|"));
        // The test waits until the FTSE row shows the last price held by its Stock.
        eventually(() -> assertTrue(texts(m.findViewById(R.id.stocklist)).contains("|" + Stock.getStock("^FTSE").last + "|")));

        tap(m, R.id.marketList, 2);
        assertEquals("Futures", m.getTitle());
        ListView list = m.findViewById(R.id.stocklist);
        eventually(() -> assertTrue(texts(list).contains("|Crude Oil|")));
        rows = texts(list);
        assertTrue(rows, rows.contains("Energy|"));
        assertEquals(View.GONE, m.findViewById(R.id.streamicon).getVisibility());
        // Dragging from y = 5 down to y = 400 starts a refresh. The progress shows and then hides
        // once it ends.
        WatchListTest.drag(list, 100, 5, 100, 400);
        assertEquals(View.VISIBLE, m.findViewById(R.id.refresh_progress).getVisibility());
        eventually(() -> assertEquals(View.GONE, m.findViewById(R.id.refresh_progress).getVisibility()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: a list sized from its rows' text alone is too short
    public void drawerRowsPickTheListOrOpenTheirScreens() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        DataModel.getDataModel().addPortfolio(new Portfolio("Tech").addStock("MSFT"));
        DataModel.getDataModel().addPortfolio(new Portfolio("Funds"));
        DataModel.getDataModel().setBroker("Etrade", new JSONObject());
        MainActivity2 m = launch();
        assertAllRowsShown((ListView) m.findViewById(R.id.watchlist));
        tap(m, R.id.watchlist, 1);
        assertEquals("Tech", m.getTitle());
        // curList stores the index of the chosen drawer row, so Tech is at 1.
        assertEquals("1", DataModel.getDataModel().getAttr("curList"));

        // A null entry marks a row that swaps the list in place: row 0 is Market Indexes and row 2
        // is Futures. The loop step skips row 2 and visits i = 1, 3, 4, 5, 6, 7.
        String[] screens = {null, "CurrencyActivity", null, "ScanLists", "EventCalendarActivity", "EventCalendarActivity",
                "BitCoinActivity", "MarketMoverActivity"};
        for (int i = 1; i < 8; i += i == 1 ? 2 : 1) {
            Intent in = tap(m, R.id.marketList, i);
            assertEquals(screens[i], cls(in));
            // Rows 4 and 5 open the same screen, and only row 5 passes the cmd "ipo".
            assertEquals(i == 5 ? "ipo" : null, in.getStringExtra("cmd"));
        }
        assertEquals("LoginActivity", cls(tap(m, R.id.papertrade, 0)));
        assertEquals("RssList", cls(tap(m, R.id.newsList, 0)));
        assertEquals("BrokerListActivity", cls(tap(m, R.id.brokerList, 0)));
        // Row 1 is the Etrade broker set above, and its name goes with the intent.
        Intent in = tap(m, R.id.brokerList, 1);
        assertEquals("BrokerAccountActivity", cls(in));
        assertEquals("Etrade", in.getStringExtra("broker"));
        tap(m, R.id.toolslist, 0);
        assertEquals("Alerts", m.getTitle());

        m.findViewById(R.id.editButton).performClick();
        // The edit button starts EditPortfolios for a result.
        assertEquals("EditPortfolios", cls(shadowOf(m).getNextStartedActivityForResult().intent));
        m.findViewById(R.id.addButton).performClick();
        assertEquals("New Portforlio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void editPortfoliosReordersRemovesAndSaves() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        DataModel.getDataModel().addPortfolio(new Portfolio("Tech"));
        DataModel.getDataModel().addPortfolio(new Portfolio("Funds"));
        EditPortfolios e = Robolectric.buildActivity(EditPortfolios.class).setup().get();
        ListView l = e.getListView();
        // The lists start as My Stocks, Tech, Funds. Dragging row 2 to the top gives Funds, My
        // Stocks, Tech, and removing row 2 then drops Tech.
        ListEditTest.dragRow(l, 2, 0);
        idle(100);
        l.getChildAt(2).findViewById(R.id.remove).performClick();
        idle(100);
        assertEquals("Funds|Remove|My Stocks|Remove|", texts(l));
        // The model still holds all three lists, because the edit is saved only by Done.
        assertEquals(3, DataModel.getDataModel().getAllPorfolios().size());

        e.findViewById(R.id.donebutton).performClick();
        assertTrue(e.isFinishing());
        // The cleared db makes init read back what Done saved.
        AppTestBase.set(DataModel.class, "db", null);
        DataModel.init(RuntimeEnvironment.getApplication());
        assertEquals("[Funds, My Stocks]", DataModel.getDataModel().getPorfoliosList().toString());
    }

    @Test
    public void listsFromTheOldDbFileAreMovedToThePreferences() throws Exception {
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "db.txt");
        FileWriter w = new FileWriter(db);
        // The list template is written with single quotes, which are turned into double quotes to
        // form the JSON. The keys are used as they stand in that file.
        String list = "{'name':'%s','cash':0,'editable':%s,'stocks':[%s]}";
        w.write(String.format("{'indces':%s,'portfolios':[%s]}", String.format(list, "Market Indexes", false, ""),
                String.format(list, "Old List", true, "'IBM'")).replace('\'', '"'));
        w.close();

        MainActivity2 m = launch();
        // A drawer row shows the list's name and its stock count.
        assertEquals("Old List (1)", ((ListView) m.findViewById(R.id.watchlist)).getAdapter().getItem(0));
        assertEquals("Old List", m.getTitle());
        // The old file is deleted once its lists are moved.
        assertFalse(db.exists());
        String prefs = m.getSharedPreferences(m.getString(R.string.user_prefs_file), 0).getString("output", "");
        assertTrue(prefs, prefs.contains("Old List"));
    }
}
