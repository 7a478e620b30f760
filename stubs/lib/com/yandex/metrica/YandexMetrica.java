// Stand-in for the Yandex Metrica SDK (the served 2.62 binds a service that Robolectric cannot run): reports nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }
}
