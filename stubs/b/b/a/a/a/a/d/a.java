/*
 * Stand-in for the phone-number hint service's client under its shrunk name (a sign-in service).
 * a(HintRequest) gives a PendingIntent for a hint picker; no picker answers it here, so the app
 * takes its own fallback, and this stand-in never makes up a number.
 */
package b.b.a.a.a.a.d;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintRequest;

public class a {

    public final Activity activity;

    public a(Activity activity, b options) {
        this.activity = activity;
    }

    public PendingIntent a(HintRequest request) {
        Intent picker = new Intent("com.google.android.gms.auth.api.credentials.PICKER");
        return PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE);
    }
}
