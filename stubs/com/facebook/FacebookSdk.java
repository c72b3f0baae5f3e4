/*
 * Stand-in for the analytics/sign-in SDK's entry point: a plain stand-in that lets the app start;
 * it records nothing and sends nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
