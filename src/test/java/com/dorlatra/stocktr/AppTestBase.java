package com.dorlatra.stocktr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.DataModel;
import stubserver.StubEnv;

/** Starts the stand-ins and gives every test a fresh data model, as a new install of the app would have. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void setUpApp() throws Exception {
        for (String name : new String[]{"db", "sConf", "actInfo"}) set(DataModel.class, name, null);
        StubEnv.setUp();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Lets real time pass for the server's answers and the stream, running the main looper meanwhile. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Retries the check until it passes, for up to ten seconds: the server's answers and the stream come from other threads, and a row shows a new price a moment after the model has it. */
    public static void eventually(Runnable check) throws Exception {
        for (int i = 0; ; i++)
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (i == 100) throw e;
                idle(100);
            }
    }

    /** Every row of the list is laid out inside the list's height */
    public static void assertAllRowsShown(android.widget.ListView l) throws Exception {
        idle(100);
        org.junit.Assert.assertEquals(l.getAdapter().getCount(), l.getChildCount());
        org.junit.Assert.assertTrue(l.getChildAt(l.getChildCount() - 1).getBottom() <= l.getHeight());
    }

    /** The texts of a view and its children, each followed by "|" */
    public static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        String s = "";
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
        return s;
    }
}
