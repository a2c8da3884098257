/*
 * Starts the stub server with StubEnv.setUp, builds the launcher activity by class name, then
 * alternates real sleeps with main-looper time so the background threads' results get posted and
 * run. The window's decor view is then printed through print and drawn into a bitmap at its
 * laid-out size.
 */
package com.dorlatra.stocktr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubEnv;

/**
 * The start: runs the app's launcher screen against stubs/server, prints the texts on screen and writes target/start.png.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubEnv.setUp();
        // Loaded by name and narrowed with asSubclass, which throws ClassCastException at once if
        // the class is not an Activity.
        Class<? extends Activity> main = Class.forName("com.dorlatra.stocktracker.MainActivity2").asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main).setup().get();
        // real time passes too, so the config, the watch list and the quote stream arrive from their threads
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            // Runs the paused main looper's work for 100 ms after each real 100 ms sleep; 50
            // rounds give about 5 s of each.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap rejects zero sizes, so a view that was never laid out still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the folder so the stream can open when target does not exist yet.
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote target/start.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    static void print(View v) {
        // Hidden or gone views are skipped together with everything under them, and only non-empty
        // texts are printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
