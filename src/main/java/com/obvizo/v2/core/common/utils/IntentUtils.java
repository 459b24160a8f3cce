/*
 * Callers wrap their PendingIntent flags in this. For example, 0 comes back as FLAG_IMMUTABLE on
 * API 23 and later, and unchanged below that.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    /**
     * Adds FLAG_IMMUTABLE from API 23 on: an app that targets 31 or more must give every
     * PendingIntent a mutability flag.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
