package com.example.servicejar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Starts CoreService, and keeps an alarm that starts it again.
 */
public class ServiceStarter {

	public static final String ACTION_START = "com.example.servicejar.action.START";

	private final Context context;

	public ServiceStarter(Context context) {
		this.context = context;
	}

	public void start() {
		context.startService(new Intent(ACTION_START));
		schedule();
	}

	public void schedule() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = PendingIntent.getService(context, 0, new Intent(ACTION_START), 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, operation);
	}
}
