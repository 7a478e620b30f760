/*
 * Shows a toast for upload-service message broadcasts while the app is in the foreground and
 * cancels the notification named in the intent. Any error is logged so a broadcast never crashes
 * the app.
 */
package ru.bribelia.eda.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.helper.NotificationHelper;

public class PhotoUploaderBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "PhotoUploaderBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
        try {
            boolean isAppInForeground = (registry != null && registry.isAppInForeground());
            if (isAppInForeground && "ru.bribelia.eda.sevices.PhotoUploadService.message".equals(intent.getAction())) {
                String text = intent.getStringExtra("MESSAGE_TEXT");
                if (text != null && text.length() > 0) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    // -1 is the default when no notification id was sent, and the notification is
                    // cancelled only after a non-empty toast.
                    int id = intent.getIntExtra("NOTIFICATION_ID", -1);
                    if (id != -1) {
                        NotificationHelper.cancelNotification(context, id);
                    }
                }
            }
        } catch (Throwable ex) {
            ALog.e(TAG, "Unable to show a \"toast\" notification. Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
