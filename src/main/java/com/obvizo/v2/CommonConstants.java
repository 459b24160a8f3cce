package com.obvizo.v2;

public class CommonConstants {

    /**
     * The app's own deep-link scheme; links such as "testnps://#!section=12&item=34" open SplashscreenActivity.
     */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "testnps://";
}
