package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/** The launcher activity, which the notification opens with the item's link; its screens are not part of this code. */
public class SplashscreenActivity extends Activity {
}
