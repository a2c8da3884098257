/*
 * Robolectric tests of linking broker accounts and trading through them, against the server
 * reached by StubEnv, whose /_stub commands expire sessions or make a broker ask a security
 * question. link links a login directly through UrlReader and stores it in DataModel as the app
 * does. account opens the account screen and waits for its title, and ticket opens the order
 * ticket and waits until the broker's accounts are stored. Tests drive list clicks, swipe-menu
 * items, popup menus, dialogs and toasts, then read rows and texts with row and text.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import data.DataModel;
import data.Stock;
import data.UrlReader;
import stubserver.StubEnv;
import util.json.JSONObject;

public class BrokerTest extends AppTestBase {

    @Before
    public void model() {
        // JUnit runs the base class's @Before first, so the model AppTestBase cleared is created
        // here before link or getAttr use it without an activity.
        DataModel.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void brokerListLinksThroughTheLoginPageAndErasesAll() throws Exception {
        BrokerListActivity brokers = Robolectric.buildActivity(BrokerListActivity.class).setup().get();
        ListView list = brokers.findViewById(R.id.listBrokers);
        // The broker list has eight entries; entry 1 is the broker this test links.
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume it.
        // getNextStartedActivity then takes it.
        eventually(() -> assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()));
        Intent browser = shadowOf(brokers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the browser signs in on the broker's page, which sends it back to the return address
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString() + "&username=jane&password=pw").openConnection();
        c.setInstanceFollowRedirects(false);
        // The return address is wrapped as a browsable VIEW intent and resolved through the
        // package manager, showing that the broker list activity is the one registered to receive
        // it.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(BrokerListActivity.class.getName(), brokers.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        brokers = Robolectric.buildActivity(BrokerListActivity.class, back).setup().get();
        // The returning broker list stores the link asynchronously, as JSON text under the
        // broker's name.
        eventually(() -> assertNotNull(DataModel.getDataModel().getAttr("Etrade")));
        JSONObject link = new JSONObject(DataModel.getDataModel().getAttr("Etrade"));
        assertEquals("Etrade", link.getString("name"));
        // The server builds the userId as the broker name, a hyphen, and the login.
        assertEquals("Etrade-jane", link.getString("userId"));
        // setAdapter rebuilds the rows so the linked broker shows the checkmark. The idle lets the
        // list lay out before getChildAt.
        brokers.setAdapter();
        list = brokers.findViewById(R.id.listBrokers);
        idle(100);
        ImageView icon = list.getChildAt(1).findViewById(R.id.ImageView01);
        assertEquals(R.drawable.checkmark, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // eraseAllAccounts is a click handler called with a null view; it removes the stored link.
        brokers.eraseAllAccounts(null);
        assertNull(DataModel.getDataModel().getAttr("Etrade"));
    }

    @Test
    public void fidelitySetupLinksWithIdAndPassword() throws Exception {
        FidelityAccountSetup setup = Robolectric.buildActivity(FidelityAccountSetup.class).setup().get();
        // The setup screen's handler, called with a null view, starts the link form for its own
        // broker, so the form hides its broker chooser.
        setup.onFidelity(null);
        AccountLinkActivity form = Robolectric.buildActivity(AccountLinkActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.brokerChoice).getVisibility());
        ((EditText) form.findViewById(R.id.txtBrokerId)).setText("ann");
        ((EditText) form.findViewById(R.id.txtBrokerPassword)).setText("secret");
        // With id and password filled in, linking stores name, userId and userToken and finishes
        // the form.
        form.onLink(null);
        eventually(() -> assertNotNull(DataModel.getDataModel().getAttr("Fidelity")));
        JSONObject link = new JSONObject(DataModel.getDataModel().getAttr("Fidelity"));
        assertEquals("Fidelity-ann", link.getString("userId"));
        assertTrue(link.has("userToken"));
        assertTrue(form.isFinishing());

        // the trade buttons of the lists start it with no broker: it is chosen from the broker list, id and password are required
        form = Robolectric.buildActivity(AccountLinkActivity.class).setup().get();
        // With no extras the form offers all eight brokers. Linking with an empty id sets an error
        // on the id field instead.
        assertEquals(8, ((Spinner) form.findViewById(R.id.brokerChoice)).getAdapter().getCount());
        form.onLink(null);
        assertNotNull(((EditText) form.findViewById(R.id.txtBrokerId)).getError());
    }

    @Test
    public void drawerRowOpensTheAccountWithHoldingsTradesAndAccountSwitch() throws Exception {
        link("Etrade", "joe");
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The flag is put into sConf after the launcher is built. Drawer row 0 then starts the
        // setup screen and row 1 the linked broker's account, named by the broker extra.
        DataModel.sConf.put("FIDELITY_ADS_ENABLED", "true");
        ListView drawer = main.findViewById(R.id.brokerList);
        drawer.performItemClick(null, 0, 0);
        assertEquals(FidelityAccountSetup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Etrade", open.getStringExtra("broker"));

        BrokerAccountActivity acct = Robolectric.buildActivity(BrokerAccountActivity.class, open).setup().get();
        ListView list = acct.findViewById(R.id.positionsList);
        eventually(() -> assertNotNull(row(list, "AAPL")));
        // The title is the broker name, " - ", and the account name.
        assertEquals("Etrade - Etrade Individual", acct.getTitle());
        SwipeMenuLayout aapl = row(list, "AAPL");
        assertTrue(text(aapl, R.id.lblPosition).startsWith("10 @ "));
        eventually(() -> {
            // The expected total is 10 shares of the first stock plus 20 of the second at their
            // last prices, plus 25000 cash. Stock.last is text, and 1.0 of slack allows for quotes
            // moving between reads.
            double value = 10 * Double.parseDouble(Stock.getStock("AAPL").last) + 20 * Double.parseDouble(Stock.getStock("MSFT").last) + 25000;
            assertEquals(value, Double.parseDouble(text(acct, R.id.txtTotalValue)), 1.0);
        });

        // On a holding's swipe menu, item 0 starts a BUY ticket and item 2 a SELL of the whole
        // holding, so quantity "10".
        aapl.getMenuItem(0).performClick();
        Intent buy = shadowOf(acct).getNextStartedActivity();
        assertEquals(BrokerTradeActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("AAPL", buy.getStringExtra("ticker"));
        assertEquals("BUY", buy.getStringExtra("action"));
        aapl.getMenuItem(2).performClick();
        Intent close = shadowOf(acct).getNextStartedActivity();
        assertEquals("SELL", close.getStringExtra("action"));
        assertEquals("10", close.getStringExtra("quantity"));

        // Options item 1 switches to the second account, which holds only 10000.00 cash.
        acct.onOptionsItemSelected(new RoboMenuItem(1));
        eventually(() -> assertEquals("Etrade - Etrade IRA", acct.getTitle()));
        assertEquals("10000.00", text(acct, R.id.txtTotalValue));
    }

    @Test
    public void ticketPlacesTheOrderInTheAccountChosenInItsMenu() throws Exception {
        link("Etrade", "kim");
        BrokerTradeActivity ticket = ticket("AAPL", "BUY");
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_account));
        PopupMenu accounts = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with item 1, choosing the second account; the
        // ticket title becomes broker, hyphen, account.
        shadowOf(accounts).getOnMenuItemClickListener().onMenuItemClick(accounts.getMenu().getItem(1));
        assertEquals("Etrade-Etrade IRA", ticket.getTitle());
        ((Spinner) ticket.findViewById(R.id.tradeType)).setSelection(1);
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("3");
        ((EditText) ticket.findViewById(R.id.txtPrice)).setText("1.00");
        // Type 1 is a limit order, as the confirmation shows: 3 shares at 1.00 give an estimated
        // cost of 3.00.
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        eventually(() -> assertEquals("buy AAPL 3@Limit 1.00\n Estimated Total Cost: 3.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming sends the order. The toast ends with its summary, and the ticket then
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("placed: buy 3 AAPL limit 1.00")));
        assertTrue(ticket.isFinishing());

        // the account screen shows the open order in the chosen account; Cancel withdraws it
        BrokerAccountActivity acct = account("Etrade");
        assertEquals("Etrade - Etrade IRA", acct.getTitle());
        ListView list = acct.findViewById(R.id.positionsList);
        ((PullRefreshListView) list).onRefreshing();
        eventually(() -> assertNotNull(row(list, "AAPL")));
        SwipeMenuLayout order = row(list, "AAPL");
        // An open order's row shows side, quantity and limit price rather than a holding.
        assertEquals("BUY 3 @ 1.00", text(order, R.id.lblPosition));
        // the open order is not a holding: the total stays the cash, with a quote for AAPL in
        eventually(() -> assertNotNull(Stock.getStock("AAPL").last));
        // The quote has arrived and the extra idle gives the total time to update, yet the total
        // stays the cash.
        idle(200);
        assertEquals("10000.00", text(acct, R.id.txtTotalValue));
        // Item 2 on an order row cancels it, and the row disappears once the account reloads.
        order.getMenuItem(2).performClick();
        eventually(() -> assertNull(row(list, "AAPL")));
    }

    @Test
    public void expiredSessionIsAuthenticatedAgain() throws Exception {
        link("TD", "lee");
        // Opening the account once stores its account data in the link; it is finished straight
        // away.
        account("TD").finish();
        JSONObject stored = new JSONObject(DataModel.getDataModel().getAttr("TD"));
        // The stored cash is changed to "1", so the screen first shows the stored value. After
        // sessions expire, the refresh must sign in again before it shows the server's 25000.
        stored.getJSONObject("defaultAccount").put("availableCash", "1");
        DataModel.getDataModel().setAttr("TD", stored.toString());
        StubEnv.get("/_stub?cmd=expireSessions");

        BrokerAccountActivity acct = Robolectric.buildActivity(BrokerAccountActivity.class, new Intent().putExtra("broker", "TD")).setup().get();
        assertEquals("1", text(acct, R.id.txtCash));
        ((PullRefreshListView) acct.findViewById(R.id.positionsList)).onRefreshing();
        eventually(() -> assertEquals(25000, Double.parseDouble(text(acct, R.id.txtCash)), 0.001));
        // The refresh indicator is cleared once the new sign-in and reload finish.
        assertFalse(((PullRefreshListView) acct.findViewById(R.id.positionsList)).refreshing());
    }

    /** The broker's security question shown after the given dialog; the busy dialogs before it are alert dialogs too */
    static AlertDialog question(AlertDialog before) throws Exception {
        // Busy dialogs may come and go first, so this waits for a dialog other than before that
        // carries the question text.
        eventually(() -> {
            assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("What is your favourite colour?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void securityQuestionIsAnsweredBeforeTheAccountLoads() throws Exception {
        // With this login the broker asks its security question before the account loads.
        link("Schwab", "question-sue");
        BrokerAccountActivity acct = Robolectric.buildActivity(BrokerAccountActivity.class, new Intent().putExtra("broker", "Schwab")).setup().get();
        AlertDialog ask = null;
        // The loop expects the question twice: after the first answer it is asked again, and the
        // account loads only after the second.
        for (String answer : new String[]{"red", "Blue"}) {
            ask = question(ask);
            ((EditText) shadowOf(ask).getView()).setText(answer);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        eventually(() -> assertNotNull(row((ListView) acct.findViewById(R.id.positionsList), "AAPL")));
        assertEquals("Schwab - Schwab Individual", acct.getTitle());
    }

    @Test
    public void refusedOrderShowsTheBrokersMessage() throws Exception {
        link("Etrade", "max");
        BrokerTradeActivity ticket = ticket("MSFT", "SELL");
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("500");
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Selling 500 when the account holds 20 is refused; the toast carries the broker's message
        // and the ticket stays open.
        eventually(() -> assertEquals("Order rejected\nYou can sell at most 20 shares of MSFT.", ShadowToast.getTextOfLatestToast()));
        assertFalse(ticket.isFinishing());
    }

    /** A broker login linked on the server, stored as the app stores a link (name, userId, userToken) */
    static void link(String broker, String login) {
        // The request carries the same fields the app sends to link a login, and the reply's
        // userId and userToken go into the stored link.
        JSONObject req = new JSONObject();
        req.put("apiKey", "YOUR_API_KEY");
        req.put("id", login);
        req.put("password", "pw");
        req.put("broker", broker);
        JSONObject res = new JSONObject(UrlReader.tradeRest("https://ems.tradingticket.com/api/v1/user/oAuthLink", req));
        JSONObject link = new JSONObject();
        link.put("name", broker);
        link.put("userId", res.getString("userId"));
        link.put("userToken", res.getString("userToken"));
        DataModel.getDataModel().setBroker(broker, link);
    }

    static BrokerAccountActivity account(String broker) throws Exception {
        BrokerAccountActivity acct = Robolectric.buildActivity(BrokerAccountActivity.class, new Intent().putExtra("broker", broker)).setup().get();
        // The account is ready once its title shows broker and account name joined by " - ".
        eventually(() -> assertTrue(acct.getTitle().toString().contains(" - ")));
        return acct;
    }

    static BrokerTradeActivity ticket(String ticker, String action) throws Exception {
        Intent i = new Intent().putExtra("ticker", ticker).putExtra("broker", "Etrade").putExtra("action", action);
        BrokerTradeActivity ticket = Robolectric.buildActivity(BrokerTradeActivity.class, i).setup().get();
        // The ticket is ready once the stored link has an accounts list, which the account menu
        // needs.
        eventually(() -> assertTrue(new JSONObject(DataModel.getDataModel().getAttr("Etrade")).has("accounts")));
        return ticket;
    }

    /** The visible row whose content shows the account entry for symbol */
    static SwipeMenuLayout row(ListView list, String symbol) {
        // Only rows laid out now are searched. Rows are SwipeMenuLayouts whose content view is
        // tagged with a Stock, and null means no visible row matches, which tests use to see a row
        // vanish.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof SwipeMenuLayout && ((SwipeMenuLayout) v).getContentView().getTag() instanceof Stock
                    && symbol.equals(((Stock) ((SwipeMenuLayout) v).getContentView().getTag()).symbol)) return (SwipeMenuLayout) v;
        }
        return null;
    }

    static String text(Object in, int id) {
        // in may be a view or an activity; either way the id is looked up and its text returned.
        View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")  // every row of the account on screen
    public void cancelThatSignsInWithASecurityQuestionWithdrawsTheOrder() throws Exception {
        link("Etrade", "ruth");
        BrokerTradeActivity ticket = ticket("IBM", "BUY");
        ((Spinner) ticket.findViewById(R.id.tradeType)).setSelection(1);
        ((EditText) ticket.findViewById(R.id.txtQuantity)).setText("2");
        ((EditText) ticket.findViewById(R.id.txtPrice)).setText("1.00");
        ticket.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        eventually(() -> assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("buy IBM 2@")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("placed")));
        BrokerAccountActivity acct = account("Etrade");
        ListView list = acct.findViewById(R.id.positionsList);
        ((PullRefreshListView) list).onRefreshing();
        eventually(() -> assertNotNull(row(list, "IBM")));

        // the session has ended and the broker asks its question at the next sign-in, which the cancel starts
        StubEnv.get("/_stub?cmd=expireSessions");
        StubEnv.get("/_stub?cmd=askQuestion&userId=Etrade-ruth");
        // The current dialog is remembered so question waits for one shown after the cancel.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(list, "IBM").getMenuItem(2).performClick();
        AlertDialog ask = question(before);
        ((EditText) shadowOf(ask).getView()).setText("blue");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertNull(row(list, "IBM")));
    }
}
