package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher screen; the media notification opens it with a deep link as its data.
 */
public class SplashscreenActivity extends Activity {
}
