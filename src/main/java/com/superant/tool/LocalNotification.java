/*
 * Arms a wake-up alarm one day ahead when onPause runs, and clears both that alarm and any posted
 * reminder when onResume runs. When the alarm fires, the nested Receiver posts a notification that
 * opens the app. Both sides build the same broadcast PendingIntent and use the same notification
 * ID, so each cancel matches what was set or posted.
 */
package com.superant.tool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.cpp.R;
import org.cocos2dx.lib.Cocos2dxActivity;

/** Schedules a come-back reminder one day after the game goes to the background. */
public class LocalNotification {
	private static final String TAG = "LocalNotification";
	/**
	 * Shared by Receiver's notify and onResume's cancel; if the two IDs differed, the reminder
	 * would stay on screen after the game returns.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static LocalNotification sInstance;

	public static synchronized LocalNotification getInstance() {
		if (sInstance == null) {
			sInstance = new LocalNotification();
		}
		return sInstance;
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Builds an equal PendingIntent on every call (request code 0 and the same explicit Intent to
	 * Receiver). PendingIntents compare by these, not by object, so the one given to cancel
	 * matches the one given to set.
	 */
	private static PendingIntent getAlarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class), 0);
	}

	public void onPause(boolean debug) {
		Context context = Cocos2dxActivity.getContext();
		// INTERVAL_DAY is 86,400,000 ms, so a pause at time T fires at T + 24 h. A later pause
		// replaces the earlier alarm because its PendingIntent matches.
		long triggerAt = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAt, getAlarmIntent(context));
		if (debug) {
			Log.d(TAG, "reminder scheduled at " + triggerAt);
		}
	}

	public void onResume(boolean debug) {
		Context context = Cocos2dxActivity.getContext();
		getAlarmManager(context).cancel(getAlarmIntent(context));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		if (debug) {
			Log.d(TAG, "reminder cancelled");
		}
	}

	/** Posts the reminder when the alarm fires; tapping it opens the game. */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Gets the app's launcher activity, so tapping the reminder starts the game as the
			// home screen would.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.notification_text))
					.setContentIntent(PendingIntent.getActivity(context, 0, launch, 0))
					.setAutoCancel(true)
					.build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}
}
