/*
 * Starts BootService on every broadcast received; BootService also schedules its own daily alarm
 * to this receiver, so the service reruns each night.
 */
package com.ixlavan.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bootServiceIntent = new Intent(context, BootService.class);
		context.startService(bootServiceIntent);
	}

}
