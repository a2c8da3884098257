/*
 * Signs users in through LoginActivity under Robolectric and checks what follows. The tests cover
 * the sync that sends local watch lists to the server and brings them back with server ids, the
 * drawer's profile view, and lists added or deleted on the device reaching the server. signIn and
 * registerLifecycle are static so the other test classes can reuse them. Both rely on the
 * lifecycle listener being registered, since it drives the sync and the reload on return. A list
 * counts as synced once its wid is nonzero.
 */
package com.dorlatra.stocktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatra.stocktracker.MainActivity2;
import com.dorlatra.stocktracker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import data.DataModel;
import data.Portfolio;
import de.keyboardsurfer.android.widget.crouton.Crouton;

public class SignInSyncTest extends AppTestBase {

    /** The app's lifecycle listener (sync, messages) registered on this test's application, with no message left queued */
    @Before
    public void lifecycle() {
        registerLifecycle();
    }

    static void registerLifecycle() {
        // Cancelled first, so a message queued by an earlier test does not hold back this test's
        // messages.
        Crouton.cancelAllCroutons();
        // as AppLifecyleListener.init does, without its timed first sync
        AppLifecyleListener.instance = new AppLifecyleListener();
        // Registered on the application, so every activity built afterwards reports its lifecycle
        // to the listener.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(AppLifecyleListener.instance);
    }

    /** Signs in through LoginActivity (opened by intent, as its callers do), and waits for the sync that follows; the screen it opened */
    static Intent signIn(Intent intent, String name) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.txtName)).setText(name);
        login.findViewById(R.id.btnSignIn).performClick();
        // The sign-in finishes LoginActivity at once; the sync runs after it in the background.
        assertTrue(login.isFinishing());
        // Polls up to 50 times at 100 ms until the list named "My Stocks" exists with a nonzero
        // wid, the sign that the sync's reply has come back.
        for (int i = 0; i < 50 && (DataModel.getDataModel().getPortfolioByName("My Stocks") == null
                || DataModel.getDataModel().getPortfolioByName("My Stocks").wid == 0); i++) idle(100);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signInFromDrawerUploadsLocalListsAndShowsProfile() throws Exception {
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 main = c.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.signinButton).getVisibility());
        main.findViewById(R.id.signinButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // an empty name is refused
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Clicking with no name typed sets an error on the field and signs nobody in.
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.txtName)).getError().toString());
        assertNull(DataModel.getUserinfo());

        signIn(next, "Ann Lee");
        // The uid is the typed name lower-cased, while the profile keeps the name as typed.
        assertEquals("ann lee", DataModel.getUserinfo().getString("uid"));
        assertEquals("Ann Lee", DataModel.getUserinfoMain().getString("name"));
        // the local lists went to the server and came back as the user's lists
        assertNotNull(DataModel.getDataModel().getPortfolioByName("My Stocks"));
        assertTrue(DataModel.getDataModel().getPortfolioByName("My Stocks").wid > 0);

        // restart() also runs onStart, where the drawer reads the signed-in state again.
        c.pause().stop().restart().resume();  // restart() starts it too, as the system does
        assertEquals(View.GONE, main.findViewById(R.id.signinButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profileView).getVisibility());
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.lblUserName)).getText().toString());
    }

    @Test
    public void newListSurvivesTheSyncAndADeletedOneGoes() throws Exception {
        DataModel.init(RuntimeEnvironment.getApplication());
        signIn(new Intent(), "Dan");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add button opens a dialog for the new list's name.
        home.findViewById(R.id.addButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's field is found by searching its views, not by id.
        editText(d.getWindow().getDecorView()).setText("Growth");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the new list is saved to the server, and the next sync keeps it
        idle(100);
        // Waits up to 5 s for the server to give the new list a wid.
        for (int i = 0; i < 50 && DataModel.getDataModel().getPortfolioByName("Growth").wid == 0; i++) idle(100);
        // reloadList is called directly to run a sync now; the new list must come through it with
        // its wid.
        AppLifecyleListener.instance.reloadList();
        Portfolio p = DataModel.getDataModel().getPortfolioByName("Growth");
        assertTrue(p.wid > 0);

        // the edit screen's result without it deletes it on the server
        List<Portfolio> rest = new ArrayList<Portfolio>(DataModel.getDataModel().getAllPorfolios());
        // The edit screen's result is every list except the new one.
        rest.remove(p);
        DataModel.getDataModel().setPortfolioListAftEdit(rest);
        // Each round idles and syncs again, stopping once the list is gone; at most 30 rounds,
        // about 3 s.
        for (int i = 0; i < 30; i++) {
            idle(100);
            AppLifecyleListener.instance.reloadList();
            if (DataModel.getDataModel().getPortfolioByName("Growth") == null) break;
        }
        assertNull(DataModel.getDataModel().getPortfolioByName("Growth"));
        // The other list is not touched by the delete.
        assertNotNull(DataModel.getDataModel().getPortfolioByName("My Stocks"));
    }

    /**
     * Depth-first search; returns the first EditText found, or null if there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
