/*
 * Stand-in: a helper class of the support library under its shrunk name, which no served package
 * holds. Only the checks and the dp-to-pixel helper that the app calls.
 */
package a.b.k;

import android.content.res.Resources;
import android.util.TypedValue;

public class k {

    public static class i {

        public static void b(Object object, String message) {
            if (object == null) {
                throw new NullPointerException(message);
            }
        }

        public static void b(boolean check, String message) {
            if (!check) {
                throw new IllegalStateException(message);
            }
        }

        /**
         * Returns dp as whole pixels for the resources' display metrics.
         */
        public static int a(Resources resources, float dp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
        }
    }
}
