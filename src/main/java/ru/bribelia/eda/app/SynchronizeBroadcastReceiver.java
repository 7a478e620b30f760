/*
 * Keeps synchronization running on a repeating inexact wake-up alarm that broadcasts to this
 * receiver. Each broadcast starts SynchronizationService. The interval is five minutes while the
 * app is in the foreground and one hour otherwise. The interval an alarm was scheduled with
 * travels in the alarm intent's extra, so onReceive reschedules only when the foreground state
 * calls for a different interval.
 */
package ru.bribelia.eda.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.sevices.SynchronizationService;

public class SynchronizeBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "SynchronizeBroadcastReceiver";

	private static final String EXTRA_DELAY = TAG + ".extra.Delay";
	private static final int REQUEST_CODE = 1;

	/**
	 * Время повторной синхронизации, когда приложение находится в фоновом режиме
	 */
	public static final long DELAY_BACKGROUND = 1000 * 60 * 60; //1 hour

	/**
	 * Время повторной синхронизации, когда приложение находится на переднем плане
	 */
	public static final long DELAY_FOREGROUND = 1000 * 60 * 5; //5 minutes

	public static void setup(Context context, long delay){
		ALog.d(TAG, "Setting up synchronize receiver with " + delay + "ms delay");

		PendingIntent pendingIntent = SynchronizeBroadcastReceiver.getPendingIntent(context, delay);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.cancel matches by intent equality, which ignores extras, so an alarm set
		// earlier with any delay is removed first.
		alarmManager.cancel(pendingIntent);
		// The first broadcast comes about delay ms from now and then roughly every delay ms; for
		// example, DELAY_FOREGROUND gives 300000 ms.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, pendingIntent);
	}

	public static void cancel(Context context){
		ALog.d(TAG, "Canceling synchronize receiver");

		// A null delay still matches the scheduled alarm, because extras play no part in the
		// match.
		PendingIntent pendingIntent = SynchronizeBroadcastReceiver.getPendingIntent(context, null);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public static PendingIntent getPendingIntent(Context context, Long delay){
		Intent intent = new Intent(context, SynchronizeBroadcastReceiver.class);
		// The delay is stored as a Long object; onReceive reads it with getLongExtra, which falls
		// back to DELAY_BACKGROUND when it is null.
		intent.putExtra(EXTRA_DELAY, delay);

		// A fixed request code gives setup and cancel the same PendingIntent identity, and
		// FLAG_CANCEL_CURRENT replaces the old one so the new delay extra takes effect.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAppInForeground = ((EdaRegistry)EdaApplication.getRegistry()).isAppInForeground();
		long prevDelay = intent.getLongExtra(EXTRA_DELAY, DELAY_BACKGROUND);
		long currDelay = getDelay(isAppInForeground);

		ALog.d(TAG, "Synchronization broadcast received. App in foreground: " + isAppInForeground +
			", previous delay: " + prevDelay + ", next delay: " + currDelay);

		// Reschedule only when the required interval has changed
		if(prevDelay != currDelay) {
			// For example, an alarm set with 3600000 ms while in the background that fires with
			// the app in the foreground gets 300000 ms.
			SynchronizeBroadcastReceiver.setup(context, currDelay);
		}
		// The service starts on every broadcast, whether or not the alarm was rescheduled.
		context.startService(new Intent(context, SynchronizationService.class));
	}

	private long getDelay(boolean isAppInForeground) {
		return isAppInForeground ? DELAY_FOREGROUND :DELAY_BACKGROUND;
	}

}
