/*
 * Maps densityDpi to a resource-qualifier name, taking the first bucket whose upper bound is not
 * below it. For example, 240 dpi gives hdpi, 250 gives xhdpi, and anything above the xxhigh bound
 * gives xxxhdpi.
 */
package ru.rambler.common.ad;

import android.util.DisplayMetrics;

public class Density {

    public static String getDensityName(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_TV) {
            return "tvdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }
}
