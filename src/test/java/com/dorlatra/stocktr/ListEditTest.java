/*
 * Tests the list screen's options menu against the shared DataModel. The first test opens the
 * portfolio editor, removes a row, reorders by long-press drag, is refused a duplicate title, then
 * saves a new title. The second opens the symbol search, which either adds the chosen symbol to
 * the current list or only returns it to the caller. The menu helper triggers an item and returns
 * the intent started for a result. dragRow builds the reorder gesture from raw touch events.
 */
package com.dorlatra.stocktr;

import static com.dorlatra.stocktr.AppTestBase.texts;
import static com.dorlatra.stocktr.HomeMenuTest.cls;
import static com.dorlatra.stocktr.WatchListTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import data.DataModel;
import data.Portfolio;

/** The list screen's menu: edit the list and add a symbol by search. */
public class ListEditTest extends AppTestBase {

    /**
     * Returns the intent started for a result, so it suits only menu items that start an activity
     * that way.
     */
    static Intent menu(Activity a, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** A long press on row from, then a drag to row to: the drag-and-drop editors' reorder. */
    static void dragRow(ListView l, int from, int to) throws Exception {
        // Aims 10 below each row's top so the touch lands inside that row. The pause after
        // ACTION_DOWN lets the long press register before the move, and both the move and the
        // release happen at the target row.
        float y0 = l.getChildAt(from).getTop() + 10, y1 = l.getChildAt(to).getTop() + 10;
        touch(l, MotionEvent.ACTION_DOWN, 20, y0);
        idle(800);
        touch(l, MotionEvent.ACTION_MOVE, 20, y1);
        touch(l, MotionEvent.ACTION_UP, 20, y1);
    }

    @Test
    public void editListRenamesRemovesAndReorders() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        DataModel.getDataModel().addPortfolio(new Portfolio("Tech"));
        StockListActivity list = WatchListTest.open(DataModel.getDataModel().getPortfolioByName("My Stocks"));
        Intent in = menu(list, R.id.menuEdit);
        assertEquals("EditPorffoliotActivity", cls(in));

        EditPorffoliotActivity e = Robolectric.buildActivity(EditPorffoliotActivity.class, in).setup().get();
        EditText title = e.findViewById(R.id.listTitle);
        assertEquals("My Stocks", title.getText().toString());
        ListView l = e.getListView();
        // Row 2 of the defaults GOOG, AAPL, IBM, FB is IBM, so its removal leaves GOOG, AAPL, FB.
        l.getChildAt(2).findViewById(R.id.remove).performClick();
        idle(100);
        // Dragging row 0 (GOOG) onto row 2 moves it to the end, giving AAPL, FB, GOOG.
        dragRow(l, 0, 2);
        idle(100);
        assertEquals("AAPL|Remove|FB|Remove|GOOG|Remove|", texts(l));

        title.setText("Tech");
        e.findViewById(R.id.donebutton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A title matching another portfolio brings up an error dialog, and the editor stays open
        // with its edits.
        assertEquals("Duplicated portfolio name", shadowOf(d).getMessage().toString());
        assertFalse(e.isFinishing());

        title.setText("Core");
        e.findViewById(R.id.donebutton).performClick();
        assertTrue(e.isFinishing());
        // With a free name the editor finishes with RESULT_OK, and the model's current list
        // carries both the new name and the new order.
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Portfolio p = DataModel.getDataModel().getCurList();
        assertEquals("Core", p.name);
        assertEquals("[AAPL, FB, GOOG]", p.getStockList().toString());
    }

    @Test
    public void searchAddsTheChosenSymbolOrHandsItBack() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        StockListActivity list = WatchListTest.open(DataModel.getDataModel().getPortfolioByName("My Stocks"));
        Intent in = menu(list, R.id.menuAdd);
        // Opened from the list screen, the search is tagged with srcView "stocklist", which makes
        // a pick change the list.
        assertEquals("stocklist", in.getStringExtra("srcView"));

        TickSearchActivity s = Robolectric.buildActivity(TickSearchActivity.class, in).setup().get();
        EditText box = s.findViewById(R.id.searchBox);
        ListView res = s.findViewById(R.id.resultView);
        box.setText("zzqq");
        idle(800);
        // A query with no matches leaves the result list empty once the idle has let the search
        // run.
        assertEquals(0, res.getCount());
        box.setText("micro");
        eventually(() -> assertEquals("MSFT|Microsoft Corporation|", texts(res)));
        res.performItemClick(res.getChildAt(0), 0, 0);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The picked symbol is put at the front of the current list, ahead of the four defaults.
        assertEquals("[MSFT, GOOG, AAPL, IBM, FB]", DataModel.getDataModel().getCurListById().getStockList().toString());

        // a caller that only wants a symbol (alerts, trades) gets it back
        s = Robolectric.buildActivity(TickSearchActivity.class, new Intent().putExtra("srcView", "alerts")).setup().get();
        ListView ib = s.findViewById(R.id.resultView);
        ((EditText) s.findViewById(R.id.searchBox)).setText("IB");
        eventually(() -> assertTrue(ib.getChildCount() > 0));
        ib.performItemClick(ib.getChildAt(0), 0, 0);
        assertEquals("IBM", shadowOf(s).getResultIntent().getStringExtra("tick"));
        // The size stays at 5, so the list from the first pick is unchanged.
        assertEquals(5, DataModel.getDataModel().getCurListById().getStockList().size());
    }
}
