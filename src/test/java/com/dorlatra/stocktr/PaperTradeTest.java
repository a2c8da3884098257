/*
 * Drives the paper-trading screens under Robolectric against the stub server and compares what
 * they show with the server's account JSON. Each test signs a user in with SignInSyncTest.signIn
 * and waits for the account with openAccount. Orders are then placed either straight on the server
 * with order or through the app's ticket screens. The helpers share the static DataModel.actInfo
 * and the server's state, so reading an account before it has loaded gives nothing to compare.
 * Background requests are awaited with capped idle(100) loops, and each loop is followed by an
 * assertion, so a request that never completes fails the test instead of hanging it.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import data.DataModel;
import data.Stock;
import stubserver.StubEnv;
import util.json.JSONObject;

public class PaperTradeTest extends AppTestBase {

    /**
     * Before each test a fresh lifecycle listener is installed and queued messages are cancelled,
     * so the sync after sign-in runs as in the app and no message from an earlier test is still
     * waiting on screen.
     */
    @Before
    public void registerLifecycle() {
        SignInSyncTest.registerLifecycle();
    }

    /** Account i of the user as the server has it now */
    static JSONObject account(String uid, int i) throws Exception {
        // Each call reads the server again, so a JSONObject fetched earlier does not see later
        // orders or cancels; the accounts array comes from the actInfo command with type=1.
        return new JSONObject(StubEnv.get("/service?cmd=actInfo&type=1&uid=" + uid)).getJSONArray("accounts").getJSONObject(i);
    }

    /** An order sent straight to the server */
    static JSONObject order(JSONObject act, String sym, int qty, int type, double price) throws Exception {
        // The price is formatted with %s from a double, so 0 goes out as 0.0 and 1.25 as 1.25; the
        // server's reply is returned parsed, and the account is identified only by its aid.
        return new JSONObject(StubEnv.get(String.format("/service?cmd=openOrder&aid=%s&symbol=%s&quantity=%d&type=%d&price=%s",
                act.getString("aid"), sym, qty, type, price)));
    }

    /** The account screen once its account has arrived */
    static AccountActivity openAccount(ActivityController<AccountActivity> c) throws Exception {
        // The controller must already be set up; the account arrives in the background, so this
        // waits until the account-number label contains actNum in parentheses, e.g. actNum 123
        // must show as "(123)".
        AccountActivity act = c.get();
        eventually(() -> assertTrue(text(act, R.id.txtAccountNumber).contains("(" + DataModel.actInfo.getString("actNum") + ")")));
        return act;
    }

    static String text(Activity a, int id) {
        // The id must belong to a TextView or a subclass, otherwise the cast throws; a missing
        // view throws NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of every row of the list, on screen or not */
    static String rows(ListView list) {
        // Rows are built with the adapter's getView and no convertView instead of reading the
        // ListView's children, so rows off screen or not yet laid out are included; texts are
        // simply joined, so callers test with contains.
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) s += AppTestBase.texts(list.getAdapter().getView(i, null, list));
        return s;
    }

    static String screen(Activity a) {
        // Searches the whole window's decor view, so texts shown outside the content view are
        // found too.
        return AppTestBase.texts(a.getWindow().getDecorView());
    }

    @Test
    public void paperTradeShowsAccountSwitchesAccountsAndCancelsAnOrder() throws Exception {
        // The home screen is kept so its paper-trade list can be clicked again after logout.
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        SignInSyncTest.signIn(new Intent(), "Bob");
        // Two orders for the same symbol go in before the screen opens: one at price 0, which
        // later shows as a holding of 10, and one at 1.25, which stays pending as "BUY 5 @ 1.25".
        order(account("bob", 0), "IBM", 10, 1, 0);
        order(account("bob", 0), "IBM", 5, 1, 1.25);
        // Read after both orders, so its cash is what the screen must show.
        JSONObject main = account("bob", 0);
        ((ListView) home.findViewById(R.id.papertrade)).performItemClick(null, 0, 0);
        // Robolectric records started intents instead of launching them; the test builds each next
        // activity itself from the recorded intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity act = openAccount(Robolectric.buildActivity(AccountActivity.class, next).setup());

        assertEquals(main.getString("cash"), text(act, R.id.txtCash));
        assertTrue(text(act, R.id.txtAccountNumber).startsWith("Main(PT"));
        assertEquals("Bob", text(act, R.id.userName));
        ListView list = act.findViewById(R.id.positionsList);
        String rows = rows(list);
        // The joined rows are the failure message, so a failing check shows what the list held.
        assertTrue(rows, rows.contains("IBM") && rows.contains("10 @ ") && rows.contains("BUY 5 @ 1.25"));
        // the pending order is not counted as held
        eventually(() -> assertEquals(main.getDouble("cash") + 10 * Double.parseDouble(Stock.getStock("IBM").last),
                Double.parseDouble(text(act, R.id.txtTotalValue)), 1.0));

        // swipe Cancel on the pending order (list position: pull header, table header, 2 sections, 1 position)
        ((SwipeMenuLayout) list.getAdapter().getView(5, null, list)).getMenuItem(2).performClick();
        // The cancel goes to the server in the background; the list is polled up to 30 times at
        // 100 ms, about 3 s, until the pending row is gone.
        for (int i = 0; i < 30 && rows(list).contains("BUY 5"); i++) idle(100);
        assertFalse(rows(list).contains("BUY 5"));
        // Pending orders are listed in the account's trades array, so zero there means the server
        // dropped the order too.
        assertEquals(0, account("bob", 0).getJSONArray("trades").length());

        act.findViewById(R.id.txtAccountNumber).performClick();
        // Clicking the account label shows a popup listing the user's accounts; ShadowPopupMenu
        // returns the last one shown.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        // Item 1 is picked through the popup's listener, and the switch of DataModel.actInfo is
        // read straight after, so it must happen before the listener returns.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("Contest", DataModel.actInfo.getString("name"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.leaderboard).getVisibility());
        assertTrue(text(act, R.id.userRank).startsWith("Rank:"));

        // The handlers accept a null view; each link is checked through the url extra of the
        // intent it starts.
        act.onLeaderboard(null);
        assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra("url").contains("leaderboard.jsp?contestId=1"));
        act.onTradeLog(null);
        // The trade-log link carries the aid of the account now selected, the contest one.
        assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra("url").contains("tradelog.html?aid=" + DataModel.actInfo.getString("aid")));
        act.onContest(null);
        assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra("url").contains("contestlist.html?userId=" + DataModel.getUserinfo().getString("userId")));

        // logged out, Paper Trade asks for a sign-in again
        act.onOptionsItemSelected(new RoboMenuItem(R.id.act_logout));
        // Logging out finishes the account screen.
        assertTrue(act.isFinishing());
        ((ListView) home.findViewById(R.id.papertrade)).performItemClick(null, 0, 0);
        // Once signed out, the same list item starts LoginActivity instead of the account screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the next user's sign-in opens their account; an order placed before it has loaded opens it too, and then lands in it
        next = SignInSyncTest.signIn(new Intent(), "Gus");
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // This order is sent before the new user's account has loaded: the ticket stays open and
        // the intent it starts is the account screen, which the next line builds so the account
        // loads.
        TradeActivity early = stockScreenOrder("MSFT", "3");
        assertFalse(early.isFinishing());
        openAccount(Robolectric.buildActivity(AccountActivity.class, shadowOf(early).getNextStartedActivity()).setup());
        // With the account loaded, the same order is accepted and the ticket finishes.
        assertTrue(stockScreenOrder("MSFT", "3").isFinishing());
        // The order went to the second user's account, and the first user's single holding is
        // untouched.
        assertEquals("MSFT", account("gus", 0).getJSONArray("positions").getJSONObject(0).getString("symbol"));
        assertEquals(1, account("bob", 0).getJSONArray("positions").length());
    }

    /** Detail menu Paper Trade, a quantity, Send: the ticket */
    static TradeActivity stockScreenOrder(String tick, String quantity) throws Exception {
        // open already idles 300 ms, so the detail screen's menu is ready.
        StockDetailActivity detail = StockDetailTest.open(tick);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.paperTrade));
        TradeActivity ticket = Robolectric.buildActivity(TradeActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText(quantity);
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Polls up to 50 times at 100 ms; it also stops at once while DataModel.actInfo is null,
        // the case where no account has loaded and the ticket stays open, so callers tell the two
        // outcomes apart with isFinishing.
        for (int i = 0; i < 50 && !ticket.isFinishing() && DataModel.actInfo != null; i++) idle(100);
        return ticket;
    }

    @Test
    public void ticketFillsAMarketOrderAndShowsARefusedOne() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        SignInSyncTest.signIn(new Intent(), "Cy");
        // Built without an intent, and the controller is kept so the screen can be paused and
        // restarted later.
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity act = openAccount(c);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.act_trade));
        TradeActivity ticket = Robolectric.buildActivity(TradeActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        // Clicking the ticker starts a picker; its result is fed back with receiveResult and a
        // tick extra, as if a symbol had been chosen.
        ticket.findViewById(R.id.ticker).performClick();
        shadowOf(ticket).receiveResult(shadowOf(ticket).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("tick", "MSFT"));
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("10");
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        for (int i = 0; i < 50 && !ticket.isFinishing(); i++) idle(100);
        // The ticket finishes only once the order is accepted.
        assertTrue(ticket.isFinishing());
        JSONObject pos = account("cy", 0).getJSONArray("positions").getJSONObject(0);
        assertEquals("MSFT", pos.getString("symbol"));
        // Quantity is stored as a number, so it is compared as a double with no tolerance.
        assertEquals(10, pos.getDouble("quantity"), 0);

        // back on the account, swipe SELL on the holding and ask for more shares than it has
        c.pause().stop().restart().resume();  // restart() starts it too, as the system does
        ListView list = act.findViewById(R.id.positionsList);
        // The account screen reloads on restart, so the new holding appears after a while.
        eventually(() -> assertTrue(rows(list).contains("MSFT")));
        ((SwipeMenuLayout) list.getAdapter().getView(3, null, list)).getMenuItem(1).performClick();
        // Swipe-menu item 1 on adapter row 3, the holding below the headers, starts a ticket whose
        // action extra is SELL.
        Intent sell = shadowOf(act).getNextStartedActivity();
        assertEquals("SELL", sell.getStringExtra("action"));
        ticket = Robolectric.buildActivity(TradeActivity.class, sell).setup().get();
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("25");
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        for (int i = 0; i < 50 && !screen(ticket).contains("Not enough shares"); i++) idle(100);
        // 25 is more than the 10 held, so the refusal names the 10 available and the ticket stays
        // open.
        assertTrue(screen(ticket), screen(ticket).contains("Not enough shares: 10 available"));
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void refreshWithTheServerDownEndsAndSaysSo() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        SignInSyncTest.signIn(new Intent(), "Hal");
        AccountActivity act = openAccount(Robolectric.buildActivity(AccountActivity.class).setup());
        PullRefreshListView list = act.findViewById(R.id.positionsList);
        // TRADE_URL is a static field shared by every test, so it is saved here and restored in
        // the finally block.
        String service = DataModel.TRADE_URL;
        // Points the trade service at a path under BASE_URL so the refresh's request fails.
        DataModel.TRADE_URL = DataModel.BASE_URL + "down";
        try {
            // Calling onRefreshing directly starts a refresh as a pull on the list would.
            list.onRefreshing();
            // The refreshing state must end even when the request fails.
            eventually(() -> assertFalse(list.refreshing()));
            assertTrue(screen(act), screen(act).contains("Network Error"));
        } finally {
            DataModel.TRADE_URL = service;
        }
    }

    @Test
    public void limitOrderWaitsUntilThePriceCrossesIt() throws Exception {
        // Pins the stub's price for this symbol at 50; the finally block unpins it so other tests
        // get normal quotes.
        StubEnv.get("/_stub?cmd=pin&s=KO&price=50");
        try {
            DataModel.init(RuntimeEnvironment.getApplication());
            SignInSyncTest.signIn(new Intent(), "Dee");
            openAccount(Robolectric.buildActivity(AccountActivity.class).setup());
            Intent buy = new Intent().putExtra("ticker", "KO").putExtra("action", "BUY");
            TradeActivity ticket = Robolectric.buildActivity(TradeActivity.class, buy).setup().get();
            ((Spinner) ticket.findViewById(R.id.tradeType)).setSelection(1);
            ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("10");
            ((EditText) ticket.findViewById(R.id.txtPrice)).setText("45");
            // With the price set to 45 and the market pinned at 50, the order is accepted but not
            // filled: one entry in trades, no position.
            ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
            for (int i = 0; i < 50 && !ticket.isFinishing(); i++) idle(100);
            JSONObject a = account("dee", 0);
            assertEquals(1, a.getJSONArray("trades").length());
            assertEquals(0, a.getJSONArray("positions").length());

            // Moving the pinned price to 44, under the order's price, fills it on the next read of
            // the account.
            StubEnv.get("/_stub?cmd=pin&s=KO&price=44");
            a = account("dee", 0);
            assertEquals(0, a.getJSONArray("trades").length());
            JSONObject pos = a.getJSONArray("positions").getJSONObject(0);
            assertEquals(10, pos.getDouble("quantity"), 0);
            // Cash starts at 100000 and drops by the fill cost, e.g. a fill at 44 leaves 100000 −
            // 10 × 44 = 99560.
            assertEquals(100000 - 10 * pos.getDouble("price"), a.getDouble("cash"), 0.01);
            // The fill price is below the order's price of 45.
            assertTrue(pos.getDouble("price") < 45);
        } finally {
            StubEnv.get("/_stub?cmd=pin&s=KO");
        }
    }

    @Test
    public void currencyBoardTradesLotsOnThePaperAccount() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        SignInSyncTest.signIn(new Intent(), "Flo");
        AccountActivity act = openAccount(Robolectric.buildActivity(AccountActivity.class).setup());
        act.onOptionsItemSelected(new RoboMenuItem(R.id.act_fxtrade));
        Intent fx = shadowOf(act).getNextStartedActivity();
        // The currency board is opened in trading mode through the trade extra.
        assertEquals("YES", fx.getStringExtra("trade"));
        CurrencyActivity board = Robolectric.buildActivity(CurrencyActivity.class, fx).setup().get();
        // The board's title is the current account's name.
        assertEquals("Main", board.getTitle().toString());
        ListView list = board.findViewById(R.id.currency);
        // The row is found by the symbol's index in CurrencyActivity.currencies, which matches the
        // adapter order.
        int row = java.util.Arrays.asList(CurrencyActivity.currencies).indexOf("EURUSD=X");
        // Two rounds on the same row: 2 lots are expected to execute and 500 to be refused for
        // margin.
        for (String[] lots : new String[][]{{"2", "executed successfully"}, {"500", "Insufficient margin"}}) {
            // A fresh row view is built each round, so nothing typed in the first round carries
            // over.
            View v = list.getAdapter().getView(row, null, list);
            assertEquals("EUR.USD", ((TextView) v.findViewById(R.id.tick)).getText().toString());
            ((EditText) v.findViewById(R.id.curQuantity)).setText(lots[0]);
            ((android.view.ViewGroup) v.findViewById(R.id.tradeSection)).getChildAt(2).performClick();
            // a message waits for the one before it (the sync's, the first order's) to go
            for (int i = 0; i < 100 && !screen(board).contains(lots[1]); i++) idle(100);
            // The board's texts are the failure message.
            assertTrue(screen(board), screen(board).contains(lots[1]));
        }
        // Only the 2-lot order left a position.
        JSONObject pos = account("flo", 0).getJSONArray("positions").getJSONObject(0);
        assertEquals("EURUSD=X", pos.getString("symbol"));
        assertEquals(2, pos.getDouble("quantity"), 0);
    }
}
