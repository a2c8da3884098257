// Stand-in for the AppRate library (com.tjeannin.apprate): asks for a store rating once enough days and launches have passed.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {
    static final String PREFS = "apprate_prefs";
    static final String LAUNCHES = "launch_count";
    static final String FIRST_LAUNCH = "first_launch_time";
    static final String DONT_SHOW = "dont_show_again";

    private final Activity activity;
    private final boolean amazon;
    private long minDays;
    private long minLaunches;

    /**
     * amazon: rate in the Amazon Appstore instead of Google Play.
     */
    public AppRate(Activity activity, Boolean amazon) {
        this.activity = activity;
        this.amazon = amazon != null && amazon;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        minDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        minLaunches = launches;
        return this;
    }

    /**
     * Counts this launch and shows the rate dialog once both thresholds are passed, unless the
     * user has rated or declined for good.
     */
    public void init() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        if (prefs.getBoolean(DONT_SHOW, false)) return;

        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        long first = prefs.getLong(FIRST_LAUNCH, 0);
        if (first == 0) first = now;
        prefs.edit().putLong(LAUNCHES, launches).putLong(FIRST_LAUNCH, first).apply();

        if (launches < minLaunches || now - first < minDays * 24L * 60 * 60 * 1000) return;

        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + label)
                .setMessage("If you enjoy using " + label + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW, true).apply();
                        String pkg = activity.getPackageName();
                        Uri uri = Uri.parse(amazon ? "amzn://apps/android?p=" + pkg : "market://details?id=" + pkg);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start counting days and launches again.
                        prefs.edit().putLong(LAUNCHES, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
