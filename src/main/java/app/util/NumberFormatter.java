/*
 * Turns an int count into short display text. Counts below a thousand stay as plain digits; larger
 * ones become thousands or millions cut to one decimal.
 */
package app.util;

import java.util.Locale;

/**
 * Compact counts for display: 950 stays "950", 1234 gives "1.2K", 2500000 gives "2.5M".
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    public static String formatCount(int count) {
        if (Math.abs(count) < 1000) {
            return String.valueOf(count);
        }
        if (Math.abs(count) < 1000000) {
            return shorten(count / 1000.0) + "K";
        }
        return shorten(count / 1000000.0) + "M";
    }

    private static String shorten(double value) {
        // The value is floored at one decimal, not rounded. For 1299, 1.299 gives floor(12.99) /
        // 10 = 1.2, so the text is "1.2K", not "1.3K".
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // A whole value such as 1000 gives "1.0", which is trimmed to "1", so the result is "1K".
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
