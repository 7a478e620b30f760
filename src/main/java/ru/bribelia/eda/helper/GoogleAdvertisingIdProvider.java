package ru.bribelia.eda.helper;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id once, on a background thread; the id stays null until it is
 * known, and also when reading fails or the user limits ad tracking.
 */
public class GoogleAdvertisingIdProvider {

    private static final GoogleAdvertisingIdProvider instance = new GoogleAdvertisingIdProvider();

    /**
     * Volatile, so callers on other threads see the id once the background thread sets it.
     */
    private volatile String advertisingId;

    public static void initialize(final Context context) {
        // getAdvertisingIdInfo blocks and cannot run on the main thread; every call of initialize
        // starts a new read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (!info.isLimitAdTrackingEnabled()) {
                        instance.advertisingId = info.getId();
                    }
                } catch (Exception e) {
                    // the id stays unknown
                }
            }
        }).start();
    }

    public static GoogleAdvertisingIdProvider getInstance() {
        return instance;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }
}
