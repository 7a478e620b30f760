// Stand-in for the Google Analytics v2 tracker (not served; only dead code calls it): sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
    }

    public void sendView(String appScreen) {
    }
}
