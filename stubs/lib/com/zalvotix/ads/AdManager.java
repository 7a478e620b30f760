// Stand-in for the ZalvoTix ads SDK (not served): remembers its settings and serves no ads.
package com.zalvotix.ads;

import android.content.Context;

public class AdManager {

    public enum AccessRule {
        NO_ACCESS
    }

    private static AdManager sInstance;

    private boolean mInitialized;
    private AccessRule mAccessToPersonalData;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void initialize(Context context) {
        mInitialized = true;
    }

    public void setAccessToPersonalData(AccessRule rule) {
        mAccessToPersonalData = rule;
    }
}
