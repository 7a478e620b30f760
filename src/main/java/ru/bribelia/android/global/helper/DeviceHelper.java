package ru.bribelia.android.global.helper;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceHelper {

    /**
     * Returns ANDROID_ID, or a random UUID when the device has none; never null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            // This fallback is new on every call, so on a device without ANDROID_ID two calls
            // return different ids.
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    /**
     * Returns the screen size in pixels as "widthxheight", e.g. "1080x1920".
     */
    public static String getDeviceScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
