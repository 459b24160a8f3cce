/*
 * One app-wide constant: the scheme prefix the app's deep links begin with.
 */
package com.obvizo.v2;

public class CommonConstants {

    /**
     * The app's own deep-link scheme; its links open SplashscreenActivity.
     */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "testnps://";
}
