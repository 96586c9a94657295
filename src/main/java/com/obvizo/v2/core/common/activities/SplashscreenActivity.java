package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher activity. The notification opens it with the item's link in its data; the screens
 * that it routes to are not part of this code.
 */
public class SplashscreenActivity extends Activity {
}
