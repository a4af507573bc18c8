/*
 * Tests the application object under Robolectric: the item counter it hands out, reminder alarm
 * scheduling and cancelling, rebuilding the page list, restoring deleted tasks and children, and
 * exporting and restoring a database backup. Each test takes the running application and its
 * DBAdapter from setUp and works on the one database that onCreate prepared.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	private MyApplication app;
	private DBAdapter db;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		// deletedItems is a static list, so it is emptied here; otherwise entries from an earlier
		// test would shift the indexes 0 and 1 that the restore test reads.
		MyApplication.deletedItems.clear();
	}

	@Test
	public void countIsNeverGivenTwiceAndContinuesAfterSetCount() {
		// On a fresh application the first count handed out is 1 and each later call adds one.
		int first = app.getCount();
		assertEquals(1, first);
		assertEquals(2, app.getCount());
		// After setCount(40) the next value is 41, so the stored number is the last count given
		// out, not the next free one.
		app.setCount(40);
		assertEquals(41, app.getCount());
		assertEquals(42, app.getCount());
	}

	@Test
	public void reminderInTheFutureIsScheduledAndCancelled_pastTimeIsNot() {
		// The shadow records alarms in memory, so the test can read back the type, the trigger
		// time and the PendingIntent.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// One minute ahead keeps the trigger in the future, which is the only case that is
		// scheduled.
		long at = System.currentTimeMillis() + 60000;
		app.setReminderAlarm(at, 7, true);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		assertTrue(alarm.operation.isBroadcast());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// The alarm is a broadcast to AlarmReceiver that carries the count and the isChild flag,
		// so the receiver can find the row again.
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("count", 0));
		assertTrue(intent.getBooleanExtra("isChild", false));

		// Cancelling with the same count and flag removes the alarm, so those two values together
		// identify a reminder's PendingIntent.
		app.cancelReminderAlarm(7, true);
		assertNull(alarms.getNextScheduledAlarm());

		// A trigger time in the past, and a time of 0, schedule nothing.
		app.setReminderAlarm(System.currentTimeMillis() - 1000, 8, false);
		app.setReminderAlarm(0, 9, false);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void refreshPagesCreatesTheFirstPageAndOrdersByPageOrder() {
		// onCreate already ran refreshPages on the empty database.
		assertEquals(1, MyApplication.pages.size());
		// The page that onCreate made must stay first after the refresh.
		long first = MyApplication.pages.get(0).getRowId();
		// The third argument is the page order: B is inserted first with order 2 and A second with
		// order 1, so the expected order is first, A, B rather than insertion order.
		long b = db.inserPage("B", 2, 2, true, 3);
		long a = db.inserPage("A", 1, 1, false, 0);
		app.refreshPages();
		assertEquals(3, MyApplication.pages.size());
		assertEquals(first, MyApplication.pages.get(0).getRowId());
		assertEquals(a, MyApplication.pages.get(1).getRowId());
		assertFalse(MyApplication.pages.get(1).isAlertsOn());
		assertEquals(b, MyApplication.pages.get(2).getRowId());
	}

	@Test
	public void deletedTaskAndChildComeBackWithTheirCountAndFields() {
		// The parent gets count 3 and its child count 4; the TaskObjects below mirror these rows,
		// so the restore can be checked against them.
		long parent = db.inserTask(3, "list", 5, 100, 2000, true, true, 3000, "note", true, 0, 4,
				"FREQ=DAILY", true, true, 1, 2);
		long child = db.inserChild(4, "child", 5, 110, 0, false, false, 0, null, false, 900, 1, null,
				parent, -1, 0);
		app.addDeletedTask(new TaskObject("list", "FREQ=DAILY", 3000, "note", true, parent, 4, 0, 100,
				2000, true, 0, true, false, true, 3));
		app.addDeletedTask(new TaskObject("child", null, 0, null, false, child, 1, 900, 110, 0, false,
				parent, false, true, false, 4));
		// Deleting the rows means writeToDatabase has to insert them again instead of finding
		// them.
		db.deleteTask(parent);
		db.deleteChild(child);

		DeletedTaskObject c = MyApplication.deletedItems.get(1);
		assertTrue(c.isChild());
		assertEquals(parent, c.getParentId());
		// The child is restored while its old parent row is still deleted, yet it keeps that
		// parent id, count 4 and its completed date of 900.
		Cursor restoredChild = db.getChild(app.writeToDatabase(c));
		assertEquals(4, restoredChild.getInt(restoredChild.getColumnIndex("count")));
		assertEquals(900, restoredChild.getLong(restoredChild.getColumnIndex("completed_date")));
		assertEquals(parent, restoredChild.getLong(restoredChild.getColumnIndex("parentId")));

		DeletedTaskObject t = MyApplication.deletedItems.get(0);
		assertEquals(3000, t.getReminderAlarm());
		Cursor task = db.getTask(app.writeToDatabase(t));
		assertEquals(3, task.getInt(task.getColumnIndex("count")));
		assertEquals("list", task.getString(task.getColumnIndex("task_title")));
		assertEquals(5, task.getLong(task.getColumnIndex("task_label")));
		assertEquals(100, task.getLong(task.getColumnIndex("created_at")));
		assertEquals(2000, task.getLong(task.getColumnIndex("due_date")));
		assertEquals("FREQ=DAILY", task.getString(task.getColumnIndex("rrule")));
		assertEquals(1, task.getInt(task.getColumnIndex("isParent")));
		// reminder_code and autostar come from the last two inserTask arguments, 1 and 2.
		assertEquals(1, task.getInt(task.getColumnIndex("reminder_code")));
		assertEquals(2, task.getInt(task.getColumnIndex("autostar")));
		// Writing both entries back leaves deletedItems at size 2, so writeToDatabase does not
		// remove what it restores.
		assertEquals(2, MyApplication.deletedItems.size());
	}

	@Test
	public void backupComesBackAfterAChange() {
		// SdIsPresent reports true only while external storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DbExportImport export = new DbExportImport(app, "test.db", "backup");
		assertTrue(export.SdIsPresent());
		// Only this row is in the database when the export runs.
		long kept = db.inserTask(1, "kept", 1, 0, 0, false, false, 0, null, false, 0, 0, null, false, false, -1, 0);
		assertTrue(export.exportDb());
		db.deleteTask(kept);
		// The deletion and the insert after the export are the changes the restore has to undo.
		db.inserTask(2, "later", 1, 0, 0, false, false, 0, null, false, 0, 0, null, false, false, -1, 0);

		// A new DbExportImport is used, so the restore depends only on the backup file and not on
		// the object that wrote it.
		assertTrue(new DbExportImport(app, "test.db", "backup").restoreDb());
		Cursor all = app.getAdapter().getAllTasks();
		// Exactly one row, "kept", shows the backup replaced the current tasks rather than merging
		// with them.
		assertEquals(1, all.getCount());
		assertEquals("kept", all.getString(all.getColumnIndex("task_title")));
		// A backup name with no file behind it makes restoreDb return false.
		assertFalse(new DbExportImport(app, "missing.db", "backup").restoreDb());
	}
}
