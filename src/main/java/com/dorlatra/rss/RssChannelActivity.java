package com.dorlatra.rss;

import android.app.Activity;

/** A news channel ("url", "name"); only RssList's unused listener names it. */
public class RssChannelActivity extends Activity {
}
