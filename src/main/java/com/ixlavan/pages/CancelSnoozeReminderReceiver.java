/*
 * Handles a cancel-snooze broadcast by passing its "count" and "isChild" extras (default 0 and
 * false) to MyApplication.cancelReminderAlarm, then logs the cancelled values under the "ixlavan"
 * tag.
 */
package com.ixlavan.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CancelSnoozeReminderReceiver extends BroadcastReceiver {
	int count;
	boolean isChild;
	Intent notify;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is cast to MyApplication so the alarm helper can be reached.
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		int count = intent.getIntExtra("count", 0);
		boolean isChild = intent.getBooleanExtra("isChild", false);
		myApp.cancelReminderAlarm(count, isChild);
		Log.d("ixlavan", "Cancelling Snooze");
		Log.d("ixlavan", "Count: "+count+" isChild: "+isChild);
	}

}
