/*
 * Forwards an alarm broadcast to the RescheduleRepeatingAlarm service, copying its "count" and
 * "isChild" extras into the start intent (or 0 and false when they are absent).
 */
package com.ixlavan.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	int count;
	boolean isChild;
	Intent notify;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The fields are overwritten on every broadcast, so nothing carries over between calls.
		count = intent.getIntExtra("count", 0);
		isChild = intent.getBooleanExtra("isChild", false);
		notify = new Intent(context, RescheduleRepeatingAlarm.class);
		notify.putExtra("count", count);
		notify.putExtra("isChild", isChild);
		context.startService(notify);
	}

}
