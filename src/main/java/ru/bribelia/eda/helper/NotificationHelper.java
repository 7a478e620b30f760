/*
 * Builds notifications from one shared default setup and posts or cancels them through a lazily
 * cached NotificationManager. Both create methods start from getDefaultBuilder; the progress
 * variant adds a bar out of 100 and marks the result ongoing. notify and cancelNotification tag
 * each notification with the package name, so an id is matched only together with that tag.
 */
package ru.bribelia.eda.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;

import ru.bribelia.eda.R;

public class NotificationHelper {

	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_PROGRESS_INDETERMINATE = -1;
	public static final int NOTIFICATION_PROGRESS_MIN = 0;
	public static final int NOTIFICATION_PROGRESS_MAX = 100;
	public static final int NOT_VALID = -1;

	private static NotificationManager mNotificationManager;
	private static String mNotificationTag;
	
	public static final int NOTIFICATION_TIME_DELAY = 3000;
	
	/**
	 * The manager and the tag are cached from the first context passed in and reused for all later
	 * calls.
	 */
	private static NotificationManager getNotificationManager(Context context) {
		if (mNotificationManager == null){
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationTag = context.getPackageName();
		}
		return mNotificationManager;
	}
	
	public static Notification createProgressNotification(Context context, Intent intent, String message,
			int progress, boolean isCancelable) {
		// Passing -1 gives a bar with no fixed position; otherwise progress is read against a
		// maximum of 100, e.g. 40 shows a bar 40% full.
		boolean indeterminate = (progress == NOTIFICATION_PROGRESS_INDETERMINATE);
		Builder builder = 
				getDefaultBuilder(context, intent, message, isCancelable).setProgress(NOTIFICATION_PROGRESS_MAX, progress, indeterminate);
		Notification notification = builder.build();
		// Set on the built notification so it is flagged ongoing, which keeps it from being swiped
		// away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;		

		return notification;
	}
	
	public static Notification createNotification(Context context, Intent intent, String message,
			boolean isCancelable) {
		Builder builder = 
				getDefaultBuilder(context, intent, message, isCancelable);
		Notification notification = builder.build();
		return notification;
	}
	
	
	public static void notify(Context context, int id, Notification notification) {
		// The receiver call runs before the arguments are evaluated, so mNotificationTag is
		// already set on first use.
		getNotificationManager(context).notify(mNotificationTag, id, notification);
	}
	
	public static void cancelNotification(Context context, int id) {
		getNotificationManager(context).cancel(mNotificationTag, id);
	}
	
	public static void cancelAllNotifications(Context context) {
		// Not limited to the tag, so it clears every notification this app has posted.
		getNotificationManager(context).cancelAll();
	}
	
	private static Builder getDefaultBuilder(Context context, Intent intent, String message,
			boolean isCancelable) {
		// Request code 0 with FLAG_UPDATE_CURRENT means intents that match by action, data and
		// component share one PendingIntent, whose extras are replaced by the latest call.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setOnlyAlertOnce(true)
		.setWhen(System.currentTimeMillis())
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setContentTitle(message)
		.setTicker(message)
		.setAutoCancel(isCancelable)
		.setContentIntent(pIntent);
		return builder;
	
	}
	
}
