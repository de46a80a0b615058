/*
 * Small string and window helpers: a lexicographic max, a numeric-first min, a decimal-number
 * check, and a call that lets a window draw into the display cutout.
 */
package com.draronex.diagnostic.common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.regex.Pattern;

public final class DisplayUtils
{
    /**
     * Matches an optional minus, digits, then an optional point and more digits: "12", "-3." and
     * "4.5" match, while ".5", "+1" and "1e3" do not.
     */
    public static Pattern NUMBER_PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");
    
    // Returns the lexicographically greater string, or the non-empty one.
    public static String max(String first, final String second) {
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second)) {
            // Comparison is by character, not value: max("10", "9") returns "9" because '1' sorts
            // before '9'.
            if (first.compareTo(second) <= 0) {
                first = second;
            }
            return first;
        }
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return first;
    }
    
    // Returns the numerically smaller string, or the non-empty one. Where either is no number,
    // the result is max's.
    public static String min(String first, final String second) {
        if (TextUtils.isEmpty(first)) return second;
        if (TextUtils.isEmpty(second)) return first;
        try {
            // Compared as floats, so min("10", "9") returns "9"; on a tie the first string is
            // kept.
            return Float.parseFloat(first) <= Float.parseFloat(second) ? first : second;
        } catch (NumberFormatException e) {
            return max(first, second);
        }
    }
    
    public static boolean isNumeric(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            return false;
        }
        final String trim = s.trim();
        // Trimming first lets " 42 " count as numeric; null or empty input is false.
        return DisplayUtils.NUMBER_PATTERN.matcher(trim).matches();
    }
    
    public static void enableNotchCutout(final Window window) {
        if (window == null) {
            return;
        }
        try {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            if (Build.VERSION.SDK_INT >= 28) {
                // Value 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, which exists from API 28;
                // on older versions the attributes are set back unchanged.
                attributes.layoutInDisplayCutoutMode = 1;
            }
            window.setAttributes(attributes);
        }
        catch (Exception ex) {
            // Any failure is only logged and the caller is not told.
            Log.e("test", "hw add notch screen flag api error");
        }
    }
}
