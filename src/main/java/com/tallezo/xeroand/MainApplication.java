/*
 * Application subclass that, when the process starts, initialises the Facebook SDK and fetches the
 * AppsFlyer library instance.
 */
package com.tallezo.xeroand;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);

        AppsFlyerLib.getInstance();
    }
}
