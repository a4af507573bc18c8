/*
 * Tests the reminder pipeline and the boot work. fire schedules an alarm through the application,
 * hands its saved broadcast to AlarmReceiver and runs the RescheduleRepeatingAlarm service that
 * receiver starts; the tests then check the notification, the popup started and the snooze alarm.
 * boot sends ACTION_BOOT_COMPLETED to BootReceiver and runs the BootService it starts, which the
 * later tests check for auto-starring, re-arming reminders, its own next run and daily backups.
 * alarmCount finds alarms by PendingIntent request code, which these tests expect to equal the
 * item's count.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

/** The reminder pipeline (AlarmReceiver, RescheduleRepeatingAlarm, CancelSnoozeReminderReceiver) and BootService. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	MyApplication app;
	DBAdapter db;
	ShadowAlarmManager alarms;
	NotificationManager nm;
	long page, now;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		page = db.inserPage("Work", Color.RED, 1, true, 0);
		now = System.currentTimeMillis();
	}

	long task(int count, String title, long reminder, long completed) {
		// reminder and completed set the reminder_alarm and completed_date columns; 0 means none
		// and not completed.
		return db.inserTask(count, title, page, now, 0, false, false, reminder, null, false, completed, 0, null, false, false, 0, 0);
	}

	long child(int count, long parent, long reminder, long completed) {
		return db.inserChild(count, "Sub " + count, page, now, 0, false, false, reminder, null, false, completed, 0, null, parent, 0, 0);
	}

	/** The alarm set by MyApplication fires: AlarmReceiver starts RescheduleRepeatingAlarm, which runs. */
	void fire(int count, boolean isChild) {
		// Scheduling through the application makes the broadcast the same intent that a real alarm
		// would deliver.
		app.setReminderAlarm(now + 60000, count, isChild);
		Intent broadcast = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		new AlarmReceiver().onReceive(app, broadcast);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RescheduleRepeatingAlarm.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) runs the service once with no flags and start id 1.
		Robolectric.buildService(RescheduleRepeatingAlarm.class, service).create().startCommand(0, 1);
	}

	int alarmCount(int count) {
		int n = 0;
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == count) n++;
		return n;
	}

	@Test
	public void reminderPostsNotificationOpensPopupAndSnoozes() {
		long row = task(7, "Call Bob", now + 60000, 0);
		fire(7, false);

		// The notification id is the item's count; its title is the page name and its text the
		// item title.
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("Work", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Call Bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("content://settings/system/notification_sound"), n.sound);

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupWindow.class.getName(), popup.getComponent().getClassName());
		assertEquals(row, popup.getLongExtra("rowId", 0));
		assertEquals("Call Bob", popup.getStringExtra("title"));

		ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
		// The snooze is about five minutes after now; 5 seconds of slack covers the time the test
		// takes to run.
		assertTrue(Math.abs(snooze.triggerAtTime - (now + 5 * 60000)) < 5000);
		Intent again = shadowOf(snooze.operation).getSavedIntent();
		assertEquals(7, again.getIntExtra("count", 0));
		assertFalse(again.getBooleanExtra("isChild", true));
	}

	@Test
	public void popupAndSnoozeFollowTheirSwitches() {
		task(8, "Pay rent", now + 60000, 0);
		// With both switches off the notification still sounds, but no popup starts and no snooze
		// is set.
		app.putBoolean("show_reminder_popup", false);
		app.putBoolean("snooze_reminder", false);
		fire(8, false);

		assertNotNull(shadowOf(nm).getNotification(8).sound);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void silentWhileRemindersOffOrPageMuted() {
		task(9, "Quiet", now + 60000, 0);
		// Reminders turned off in settings, or muted on the page, still post the notification but
		// silently.
		app.putBoolean("display_reminders", false);
		fire(9, false);
		assertSilent(9);
		app.putBoolean("display_reminders", true);
		db.updatePageReminders(page, false);
		fire(9, false);
		assertSilent(9);
	}

	void assertSilent(int count) {
		Notification n = shadowOf(nm).getNotification(count);
		assertEquals("Quiet", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(n.sound);
		// defaults of 0 means no default sound, vibration or lights are requested.
		assertEquals(0, n.defaults);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, alarms.getScheduledAlarms().size());
		// Cancelling all notifications lets the second check find only the new one.
		nm.cancelAll();
	}

	@Test
	public void dismissingTheNotificationCancelsTheSnooze() {
		long parent = task(10, "List", 0, 0);
		child(11, parent, now + 60000, 0);
		fire(11, true);
		assertEquals(1, alarmCount(11));

		// The notification's delete intent goes to CancelSnoozeReminderReceiver, which removes the
		// snooze for that count.
		Intent dismissed = shadowOf(shadowOf(nm).getNotification(11).deleteIntent).getSavedIntent();
		new CancelSnoozeReminderReceiver().onReceive(app, dismissed);
		assertEquals(0, alarmCount(11));
	}

	@Test
	public void tappingAChildsNotificationOpensItInEditTask() {
		long parent = task(12, "List", 0, 0);
		// A second child inserted first makes sure the tap opens the child that fired, not just
		// the first one.
		child(14, parent, 0, 0);
		long sub = child(13, parent, now + 60000, 0);
		fire(13, true);
		// The popup start is taken off the queue so the next started activity is the one from
		// MainActivity.
		shadowOf(app).getNextStartedActivity();
		Intent tap = shadowOf(shadowOf(nm).getNotification(13).contentIntent).getSavedIntent();
		// The tap intent goes to MainActivity, which opens EditTask on the child table and cancels
		// the snooze.
		Robolectric.buildActivity(MainActivity.class, tap).setup();

		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(sub, edit.getLongExtra("rowId", 0));
		assertTrue(edit.getBooleanExtra("child_table", false));
		assertEquals(page, edit.getLongExtra("labelRowId", 0));
		assertEquals(0, alarmCount(13));
	}

	void boot() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BootService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BootService.class, service).create().startCommand(0, 1);
	}

	boolean starred(Cursor c) {
		boolean s = c.getInt(c.getColumnIndex("starred")) == 1;
		c.close();
		return s;
	}

	@Test
	public void bootStarsItemsWhoseAutoStarDayIsToday() {
		// The last argument is autostar: 1 stars on the due day and 3 two days before, so items
		// due now with 1, or in two days with 3, are starred while one due tomorrow with 1 is not.
		long dueToday = db.inserTask(20, "Today", page, now, now, false, true, 0, null, false, 0, 0, null, true, true, 0, 1);
		long twoDaysBefore = db.inserTask(21, "In two days", page, now, now + 2 * DAY, false, true, 0, null, false, 0, 0, null, false, false, 0, 3);
		long notYet = db.inserTask(22, "Tomorrow", page, now, now + DAY, false, true, 0, null, false, 0, 0, null, false, false, 0, 1);
		long childToday = db.inserChild(23, "Child", page, now, now, false, true, 0, null, false, 0, 0, null, dueToday, 0, 1);
		boot();

		assertTrue(starred(db.getTask(dueToday)));
		assertTrue(starred(db.getTask(twoDaysBefore)));
		assertFalse(starred(db.getTask(notYet)));
		assertTrue(starred(db.getChild(childToday)));
	}

	@Test
	public void bootRearmsOpenRemindersAndSchedulesItsNextRun() {
		// Open reminders, on tasks and children alike, are re-armed; completed ones are skipped.
		long open = task(30, "Open", now + DAY, 0);
		task(31, "Done", now + DAY, now);
		child(32, open, now + DAY, 0);
		child(33, open, now + DAY, now);
		boot();

		assertEquals(1, alarmCount(30));
		assertEquals(0, alarmCount(31));
		assertEquals(1, alarmCount(32));
		assertEquals(0, alarmCount(33));
		List<ScheduledAlarm> all = alarms.getScheduledAlarms();
		ScheduledAlarm next = null;
		// Request code -5 marks the alarm BootService sets to run BootReceiver again.
		for (ScheduledAlarm a : all) if (shadowOf(a.operation).getRequestCode() == -5) next = a;
		assertEquals(BootReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// That next run is due tomorrow at 00:05.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));
	}

	@Test
	public void bootBacksUpOnceADayAndDeletesBackupsOlderThan14Days() throws Exception {
		// Backups are written only while external storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Pages/backup");
		dir.mkdirs();
		File old = new File(dir, "auto_old.db"), recent = new File(dir, "auto_recent.db");
		old.createNewFile();
		recent.createNewFile();
		// The files sit either side of the 14-day cutoff: 15 days old is removed and 13 days old
		// is kept.
		old.setLastModified(now - 15 * DAY);
		recent.setLastModified(now - 13 * DAY);
		boot();

		assertFalse(old.exists());
		assertTrue(recent.exists());
		// The kept file plus one new backup make 2 files, and the backup time is saved in
		// last_database_backup.
		assertEquals(2, dir.listFiles().length);
		assertTrue(app.getLong("last_database_backup", 0) >= now);

		// A second boot on the same day adds no backup, so the count stays at 2.
		boot();
		assertEquals(2, dir.listFiles().length);
	}
}
