/*
 * Activity that only runs the platform's default creation and sets no layout or behaviour of its
 * own.
 */
package com.tallezo.xeroand;

import android.app.Activity;
import android.os.Bundle;

public class EntranceHomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
