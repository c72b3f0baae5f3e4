package app.text;

import android.graphics.Color;

import java.util.List;

/**
 * String joining helpers shared by the screens, and the colour list used by the chat viewer.
 */
public final class HtmlTagBuilder {

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder start(String a) {
        return new StringBuilder(a);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String append(String a, String b) {
        return a + b;
    }

    public static void addColor(String hex, List<Integer> colors) {
        colors.add(Color.parseColor(hex));
    }
}
