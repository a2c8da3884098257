/*
 * Robolectric tests of price alerts against the server that StubEnv answers for. save adds an
 * alert through the detail menu and the add screen, and the tools list of either home screen shows
 * the token's alerts, met ones with their trigger time and waiting ones with their creation time.
 * The swipe menu deletes an alert both in the list and on the server, which StubEnv.get checks
 * directly. Server replies arrive on other threads, so each wait polls with idle or eventually
 * rather than assuming an order.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import data.DataModel;
import stubserver.StubEnv;

public class AlertsTest extends AppTestBase {

    /** Fills the add-alert screen for tick (opened by the detail menu's Add Alert) and saves: item and action are spinner positions */
    static AlertsAddActivity save(String tick, int item, int action, String value) throws Exception {
        StockDetailActivity detail = StockDetailTest.open(tick);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.addAlert));
        // The add screen is built from the intent the detail menu started, so it gets whatever the
        // detail screen passes to it.
        AlertsAddActivity a = Robolectric.buildActivity(AlertsAddActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ((Spinner) a.findViewById(R.id.alert_items)).setSelection(item);
        ((Spinner) a.findViewById(R.id.alert_action)).setSelection(action);
        ((EditText) a.findViewById(R.id.alert_value)).setText(value);
        // The latest dialog is remembered before saving so the loop below can tell when a new one
        // appears, such as the refusal for a value that is not a number.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save_alert));
        // Polls up to 50 times 100 ms until the screen finishes (saved) or a new dialog appears
        // (refused). It returns in either case, so callers check the outcome themselves.
        for (int i = 0; i < 50 && !a.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) idle(100);
        return a;
    }

    @Test
    public void alertsAreSavedListedTriggeredAndDeleted() throws Exception {
        // the launcher registers for push messages: the alerts are filed under its token, with no phone number asked
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        assertTrue(save("AAPL", 0, 0, "1").isFinishing());      // price > 1: met at once
        assertTrue(save("MSFT", 0, 1, "1").isFinishing());      // price < 1: waits

        ListView tools = main.findViewById(R.id.toolslist);
        // Clicking the first tools entry fills the launcher's own stock list with the alerts
        // rather than starting another screen.
        tools.performItemClick(tools.getChildAt(0), 0, 0);
        ListView list = main.findViewById(R.id.stocklist);
        int first = list.getHeaderViewsCount();
        // Waits until exactly two alert rows sit between the headers and the footers.
        for (int i = 0; i < 50 && list.getAdapter().getCount() - list.getFooterViewsCount() < first + 2; i++) idle(100);
        assertEquals(first + 2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The two rows' texts are joined, so the check holds whichever order the server lists them
        // in.
        String rows = AppTestBase.texts(list.getAdapter().getView(first, null, list)) + AppTestBase.texts(list.getAdapter().getView(first + 1, null, list));
        assertTrue(rows, rows.contains("Triggered at: ") && rows.contains("price>1|AAPL") && rows.contains("Created at: ") && rows.contains("price<1|MSFT"));

        // Delete on the first row's swipe menu removes it here and on the server
        idle(100);
        for (View v : views(list.getChildAt(first)))
            if (v instanceof TextView && "Delete".equals(((TextView) v).getText().toString())) v.performClick();
        for (int i = 0; i < 50 && list.getAdapter().getCount() - list.getFooterViewsCount() > first + 1; i++) idle(100);
        assertEquals(first + 1, list.getAdapter().getCount() - list.getFooterViewsCount());
        String left = "";
        // The server's list for the model's token is polled until the deleted alert is gone. left
        // keeps the last reply for the failure message.
        for (int i = 0; i < 50 && (left = StubEnv.get("/alert?cmd=list&token=" + DataModel.getDataModel().getToken())).contains("AAPL"); i++) idle(100);
        assertTrue(left, !left.contains("AAPL") && left.contains("MSFT"));
    }

    @Test
    public void homeAlertsOpensTheListOfTheTokensAlerts() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Spinner item 1 and action 1 give the condition shown as change<1000.
        save("IBM", 1, 1, "1000");                               // change < 1000: met at once
        ListView tools = home.findViewById(R.id.toolslist);
        tools.performItemClick(tools.getChildAt(0), 0, 0);
        // On this home screen the tools click starts a separate StockListActivity, which is built
        // here from the captured intent.
        Intent in = shadowOf(home).getNextStartedActivity();
        StockListActivity list = Robolectric.buildActivity(StockListActivity.class, in).setup().get();
        ListView lv = list.findViewById(R.id.stocklist);
        // Waits until the adapter has at least one row beyond its headers and footers.
        for (int i = 0; i < 50 && lv.getAdapter().getCount() <= lv.getHeaderViewsCount() + lv.getFooterViewsCount(); i++) idle(100);
        String row = AppTestBase.texts(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv));
        assertTrue(row, row.contains("Triggered at: ") && row.contains("change<1000|IBM"));
    }

    @Test
    public void aValueThatIsNoNumberIsRefusedByTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity2.class).setup();
        AlertsAddActivity a = save("AAPL", 0, 0, "abc");
        // The screen stays open because the refusal dialog appeared and ended save's loop.
        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter a number for the alert value", shadowOf(d).getMessage().toString());
        // Nothing was filed under the token, so the server lists an empty alerts array.
        assertEquals("{\"alerts\":[]}", StubEnv.get("/alert?cmd=list&token=" + DataModel.getDataModel().getToken()));
    }

    /**
     * Depth-first, with each parent before its children and the root included.
     */
    static java.util.List<View> views(View v) {
        java.util.List<View> l = new java.util.ArrayList<View>();
        l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(views(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** Deletes the first alert listed in lv: the waiting one moves up into the row that showed the second, a met one */
    static void deleteFirstOfMetMetWaiting(ListView lv) throws Exception {
        int first = lv.getHeaderViewsCount();
        eventually(() -> assertTrue(AppTestBase.texts(lv.getChildAt(first + 2)).contains("price<1|MSFT")));
        WatchListTest.swipe(lv, first).getMenuItem(2).performClick();   // Delete
        eventually(() -> {
            TextView time = lv.getChildAt(first + 1).findViewById(R.id.lblAlertTime);
            TextView text = lv.getChildAt(first + 1).findViewById(R.id.lblAlertText);
            assertEquals("price<1", text.getText().toString());
            assertEquals(0, (time.getPaintFlags() | text.getPaintFlags()) & Paint.STRIKE_THRU_TEXT_FLAG);
        });
    }

    /** Two alerts met at once, then one that waits */
    static void saveMetMetWaiting() throws Exception {
        // Both price > 1 alerts are met at once and the price < 1 one waits, giving the met, met,
        // waiting rows that deleteFirstOfMetMetWaiting looks for.
        save("AAPL", 0, 0, "1");
        save("IBM", 0, 0, "1");
        save("MSFT", 0, 1, "1");
    }

    @Test
    @Config(qualifiers = "h2000dp")  // the three rows on screen
    public void aWaitingAlertInTheLaunchersListIsNotStruckThrough() throws Exception {
        // The launcher is built before the alerts are saved, as in the first test.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        saveMetMetWaiting();
        ListView tools = main.findViewById(R.id.toolslist);
        tools.performItemClick(tools.getChildAt(0), 0, 0);
        deleteFirstOfMetMetWaiting((ListView) main.findViewById(R.id.stocklist));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aWaitingAlertInTheAlertsScreenIsNotStruckThrough() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        saveMetMetWaiting();
        ListView tools = home.findViewById(R.id.toolslist);
        tools.performItemClick(tools.getChildAt(0), 0, 0);
        StockListActivity list = Robolectric.buildActivity(StockListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        deleteFirstOfMetMetWaiting((ListView) list.findViewById(R.id.stocklist));
    }
}
