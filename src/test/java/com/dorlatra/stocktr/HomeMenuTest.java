/*
 * Drives MainActivity under Robolectric, in normal and popup mode, and checks where each home-menu
 * row and options item leads, how the add-portfolio dialog handles a taken name, and how a
 * config-driven update prompt behaves. The static helpers build the activity, click list rows and
 * dialog buttons, and read back the intent the click started. ListEditTest and LauncherTest reuse
 * them. The tests go through the shared DataModel singleton to check the list each tap made
 * current.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import data.DataModel;
import stubserver.StubEnv;
import util.json.JSONObject;

/** MainActivity, the home menu, its add-portfolio dialog and its popup form. */
public class HomeMenuTest extends AppTestBase {

    /**
     * Builds, creates, starts and resumes the activity. The isPopup extra chooses between the full
     * home screen and its popup form.
     */
    static MainActivity home(boolean popup) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isPopup", popup)).setup().get();
    }

    /**
     * Clicks the row's child view, passing the position as both position and id. It then pops the
     * next started intent from the shadow's queue, so each call consumes one intent and returns
     * null if the click started nothing.
     */
    static Intent tap(Activity a, int listId, int position) {
        ListView l = a.findViewById(listId);
        l.performItemClick(l.getChildAt(position), position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Idles the main looper after the click, so work the click posted, such as closing the dialog
     * or refreshing the list, has run before the caller asserts.
     */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The greedy regex drops everything up to the last dot, so both "com.x.StockListActivity" and
     * ".StockListActivity" become "StockListActivity".
     */
    static String cls(Intent in) {
        return in.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    @Test
    public void homeMenuListsOpenTheirScreens() {
        MainActivity a = home(false);
        assertEquals("StockTracker Ver(5.0.5)", ((TextView) a.findViewById(R.id.version)).getText().toString());
        // The first watchlist row carries the portfolio name with its symbol count in brackets.
        assertEquals("My Stocks (4)", ((ListView) a.findViewById(R.id.watchlist)).getAdapter().getItem(0));

        Intent in = tap(a, R.id.watchlist, 0);
        assertEquals("StockListActivity", cls(in));
        // The plain watchlist row starts the list screen with no extras, so that screen works from
        // the model's current list.
        assertNull(in.getExtras());
        assertEquals("StockListActivity", cls(tap(a, R.id.marketList, 2)));
        // Market row 2 opens the same list screen but first makes the model's future list current,
        // checked here by reference identity.
        assertTrue(DataModel.getDataModel().getCurList() == DataModel.getDataModel().future);
        in = tap(a, R.id.marketList, 5);
        assertEquals("EventCalendarActivity", cls(in));
        assertEquals("ipo", in.getStringExtra("cmd"));
        assertEquals("BitCoinActivity", cls(tap(a, R.id.marketList, 6)));
        assertEquals("BrokerListActivity", cls(tap(a, R.id.brokerList, 0)));
        assertEquals("LoginActivity", cls(tap(a, R.id.papertrade, 0)));
        assertEquals("StockListActivity", cls(tap(a, R.id.toolslist, 0)));
        // The tools row reuses the list screen, with the current list switched to one flagged
        // isAlert.
        assertTrue(DataModel.getDataModel().getCurList().isAlert);
        assertEquals("RssList", cls(tap(a, R.id.newsList, 0)));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuEdit));
        // Edit and import are started for a result, so they are read from the for-result queue,
        // not the plain started-activity queue.
        assertEquals("EditPortfolios", cls(shadowOf(a).getNextStartedActivityForResult().intent));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuImportGoogle));
        assertEquals("ImportGoogle", cls(shadowOf(a).getNextStartedActivityForResult().intent));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: a list sized from its rows' text alone is too short
    public void newPortfolioWithATakenNameIsRefused() throws Exception {
        MainActivity a = home(false);
        a.findViewById(R.id.addButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(d).getView();
        name.setText("My Stocks");
        click(d, AlertDialog.BUTTON_POSITIVE);
        // A name already in use keeps the dialog open, and the model still holds only the one
        // default portfolio.
        assertTrue(d.isShowing());
        assertEquals(1, DataModel.getDataModel().getAllPorfolios().size());

        name.setText("Tech");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // The accepted name is appended as row 1 with a count of zero.
        assertEquals("Tech (0)", ((ListView) a.findViewById(R.id.watchlist)).getAdapter().getItem(1));

        // with a third list, every list shows
        a.findViewById(R.id.addButton).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Funds");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertAllRowsShown((ListView) a.findViewById(R.id.watchlist));
    }

    @Test
    public void updateFromTheConfigIsOfferedOnce() throws Exception {
        // Adds forced-update fields to the stub config and writes it to conf.txt in the app's
        // files directory before the activity is built, so the activity finds it when it starts.
        JSONObject conf = new JSONObject(StubEnv.config());
        conf.put("updateVersionNumber", 2);
        conf.put("updateVersionName", "5.1");
        conf.put("forceUpdate", true);
        conf.put("updateMsg", "Faster quotes");
        FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "conf.txt"));
        w.write(conf.toString());
        w.close();

        MainActivity a = home(false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New update (5.1) available", shadowOf(d).getTitle().toString());
        // With forceUpdate set, the negative button is hidden and the user can only accept.
        assertFalse(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Accepting opens the store page for the app's package through a market: URI.
        assertEquals("market://details?id=com.dorlatra.stocktracker", shadowOf(a).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        // Clears the recorded dialogs and runs onStart again. No new dialog means the prompt is
        // not repeated for the same activity.
        a.onStart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void popupMenuClosesOrOpensThePopupForms() throws Exception {
        MainActivity a = home(true);
        Intent in = tap(a, R.id.marketList, 2);
        assertEquals("PopupStockListActivity", cls(in));
        assertTrue(in.getBooleanExtra("isPopup", false));
        // In popup mode the home form finishes itself once it has handed off to the popup list.
        assertTrue(a.isFinishing());
        Activity list = Robolectric.buildActivity(PopupStockListActivity.class, in).setup().get();
        assertEquals("Futures", list.getTitle());
        eventually(() -> assertTrue(AppTestBase.texts(list.findViewById(R.id.stocklist)).startsWith("Indexes|||E-mini S&P 500|")));

        // A fresh home is built because the previous one is already finishing.
        a = home(true);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuEdit));
        in = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("PopupEditPortfolios", cls(in));
        EditPortfolios edit = Robolectric.buildActivity(PopupEditPortfolios.class, in).setup().get();
        // The popup editor shows the one default portfolio with its Remove label, joined by "|" as
        // texts renders them.
        assertEquals("My Stocks|Remove|", AppTestBase.texts(edit.getListView()));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuImportGoogle));
        assertEquals("PopupImportGoogle", cls(shadowOf(a).getNextStartedActivityForResult().intent));
        tap(a, R.id.watchlist, 0);
        // Tapping a watchlist row also finishes the popup home.
        assertTrue(a.isFinishing());
    }
}
