// Stand-in for Google Analytics v2 EasyTracker (not served; only dead code calls it): its tracker sends nothing.
package com.google.analytics.tracking.android;

public class EasyTracker {

    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static Tracker getTracker() {
        return sTracker;
    }
}
