/*
 * Stand-in for the ad-attribution SDK's entry point: a plain stand-in that lets the app start;
 * it tracks nothing and sends nothing.
 */
package com.appsflyer;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }
}
