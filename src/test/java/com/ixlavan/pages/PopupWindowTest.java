/*
 * Tests the reminder popup activity: what it shows for an item or a list, completing and deleting
 * with a confirmation dialog for lists, starring, handing off to EditTask, dismissing, the snooze
 * cancelled by a touch and the broadcast that closes it. setUp creates a red "Work" page, and each
 * test inserts its own tasks or children on it. open posts a notification under the item's count
 * before starting the popup, so tests can check that the popup removes it. col reads one column
 * and closes the cursor, giving -1 when the row is gone, and confirm presses the positive button
 * of the latest dialog and runs what that posts.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reminder popup: PopupWindow as RescheduleRepeatingAlarm starts it. */
@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {
	MyApplication app;
	DBAdapter db;
	/**
	 * Alarms are read from the shadow, so the tests can count scheduled alarms and their trigger
	 * times.
	 */
	ShadowAlarmManager alarms;
	NotificationManager nm;
	long page, now;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The page is red so the header colour check has a known value.
		page = db.inserPage("Work", Color.RED, 1, true, 0);
		now = System.currentTimeMillis();
	}

	long task(int count, String title, String rrule, boolean isParent) {
		// Tasks are created now with no due date; the rrule and isParent arguments decide whether
		// the item repeats or is a list.
		return db.inserTask(count, title, page, now, 0, false, false, 0, null, false, 0, 0, rrule, isParent, true, 0, 0);
	}

	long child(int count, long parent) {
		return db.inserChild(count, "Sub " + count, page, now, 0, false, false, 0, null, false, 0, 0, null, parent, 0, 0);
	}

	PopupWindow open(long rowId, boolean isChild, String title, int count) {
		// The notification id is the item's count, which is the id the popup is expected to clear.
		nm.notify(count, new Notification());
		Intent i = new Intent(app, PopupWindow.class).putExtra("rowId", rowId).putExtra("isChild", isChild).putExtra("title", title);
		return Robolectric.buildActivity(PopupWindow.class, i).setup().get();
	}

	long col(Cursor c, String name) {
		// getCount() is 0 once a row is deleted, which becomes -1; otherwise the cursor from the
		// adapter is read at its current row.
		long v = c.getCount() == 0 ? -1 : c.getLong(c.getColumnIndex(name));
		c.close();
		return v;
	}

	void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button click posts, such as writes and
		// finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheItemUnderItsPage() {
		long list = task(1, "Groceries", "FREQ=DAILY", true);
		child(2, list);
		child(3, list);
		PopupWindow p = open(list, false, "Groceries", 1);

		assertEquals("Work", ((TextView) p.findViewById(R.id.pageTitle)).getText().toString());
		assertEquals("Groceries", ((TextView) p.findViewById(R.id.titleText)).getText().toString());
		// A due date of 0 is shown as "None", and the two children give "2 subitems".
		assertEquals("Due date: None", ((TextView) p.findViewById(R.id.dueDate)).getText().toString());
		assertEquals("2 subitems", ((TextView) p.findViewById(R.id.subitems)).getText().toString());
		// a child's reminder arriving at the open popup shows no subitems
		p.onNewIntent(new Intent(app, PopupWindow.class).putExtra("rowId", child(4, list)).putExtra("isChild", true).putExtra("title", "Sub 4"));
		assertEquals(View.GONE, p.findViewById(R.id.subitems).getVisibility());
		p.onNewIntent(new Intent(app, PopupWindow.class).putExtra("rowId", list).putExtra("isChild", false).putExtra("title", "Groceries"));
		// The repeat icon appears for an item with an rrule.
		assertEquals(View.VISIBLE, p.findViewById(R.id.repeatIcon).getVisibility());
		LayerDrawable header = (LayerDrawable) p.findViewById(R.id.popupHeaderContainer).getBackground();
		// The header background is a layer list whose "shape" layer takes the page colour.
		assertEquals(Color.RED, ((GradientDrawable) header.findDrawableByLayerId(R.id.shape)).getColor().getDefaultColor());
	}

	@Test
	public void completesAnItemAndAListAfterConfirmation() {
		long row = task(1, "Call Bob", null, false);
		// A plain item is completed at once by the checkbox, with no dialog.
		open(row, false, "Call Bob", 1).findViewById(R.id.checkbox).performClick();
		assertTrue(col(db.getTask(row), "completed_date") > 0);

		long list = task(2, "Trip", null, true);
		long sub = child(3, list);
		PopupWindow p = open(list, false, "Trip", 2);
		p.findViewById(R.id.checkbox).performClick();
		// A list is not completed until the warning dialog is confirmed.
		assertEquals(0, col(db.getTask(list), "completed_date"));
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm();
		assertTrue(col(db.getTask(list), "completed_date") > 0);
		assertTrue(((CheckBox) p.findViewById(R.id.checkbox)).isChecked());
		// Confirming shows no further dialog, and the list's children are completed too.
		assertSame(warning, ShadowAlertDialog.getLatestDialog());
		assertTrue(col(db.getChild(sub), "completed_date") > 0);
	}

	@Test
	public void completingARepeatingItemMovesItToItsNextDate() {
		Calendar due = Calendar.getInstance();
		due.set(Calendar.HOUR_OF_DAY, 9);
		due.set(Calendar.MINUTE, 0);
		long today = due.getTimeInMillis();
		// Due date and reminder are both today at 9:00 and the rrule is daily, so completing it
		// should move both forward by a day.
		long row = db.inserTask(5, "Water plants", page, today, today, true, true, today, null, false, 0, 0, "FREQ=DAILY", false, false, 0, 0);
		PopupWindow p = open(row, false, "Water plants", 5);
		p.findViewById(R.id.checkbox).performClick();
		// the touch on close or edit leaves the next day's alarm in place
		long t = SystemClock.uptimeMillis();
		// The touch that a close or edit would make must not cancel the alarm for the next day.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));

		due.add(Calendar.DATE, 1);
		Cursor c = db.getTask(row);
		// The due date is compared to the minute; the reminder below must match exactly.
		assertEquals(due.getTimeInMillis() / 60000, c.getLong(c.getColumnIndex("due_date")) / 60000);
		assertEquals(due.getTimeInMillis(), c.getLong(c.getColumnIndex("reminder_alarm")));
		assertEquals(0, c.getLong(c.getColumnIndex("completed_date")));
		c.close();
		// Exactly one alarm remains, set for the next day's reminder.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(due.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
		Cursor all = db.getAllTasks();
		// Completing adds a second row: a completed copy at position 1 with no rrule, while the
		// original row moves on.
		assertEquals(2, all.getCount());
		all.moveToPosition(1);
		assertTrue(all.getLong(all.getColumnIndex("completed_date")) > 0);
		assertNull(all.getString(all.getColumnIndex("rrule")));
		all.close();

		// the next reminder reuses the popup and can be checked
		p.onNewIntent(new Intent(app, PopupWindow.class).putExtra("rowId", task(6, "Call Bob", null, false)).putExtra("title", "Call Bob"));
		CheckBox box = (CheckBox) p.findViewById(R.id.checkbox);
		assertTrue(box.isEnabled());
		assertFalse(box.isChecked());
		// The checkbox and the due date text must be reset from the item shown before.
		assertFalse(((TextView) p.findViewById(R.id.dueDate)).getTypeface().isBold());
	}

	@Test
	public void anAlreadyCompletedItemOrListOpensAsItIs() {
		// completed_date 1000 means the item is already done; opening it shows the box checked and
		// leaves the date as it was.
		long row = db.inserTask(1, "Call Bob", page, now, 0, false, false, 0, null, false, 1000, 0, null, false, true, 0, 0);
		assertTrue(((CheckBox) open(row, false, "Call Bob", 1).findViewById(R.id.checkbox)).isChecked());
		assertEquals(1000, col(db.getTask(row), "completed_date"));

		long list = db.inserTask(2, "Trip", page, now, 0, false, false, 0, null, false, 1000, 0, null, true, true, 0, 0);
		child(3, list);
		assertTrue(((CheckBox) open(list, false, "Trip", 2).findViewById(R.id.checkbox)).isChecked());
		assertEquals(1000, col(db.getTask(list), "completed_date"));
		// An already completed list opens with no warning dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void listWithARepeatingSubitemIsNotCompleted() {
		long list = task(1, "Trip", "FREQ=WEEKLY", true);
		// The child repeats daily, which keeps the list from being completed.
		db.inserChild(2, "Sub", page, now, 0, false, false, 0, null, false, 0, 0, "FREQ=DAILY", list, 0, 0);
		PopupWindow p = open(list, false, "Trip", 1);
		p.findViewById(R.id.checkbox).performClick();
		confirm();
		assertEquals(0, col(db.getTask(list), "completed_date"));
		// No completed copy is added either, so only the list row exists.
		assertEquals(1, db.getAllTasks().getCount());
	}

	@Test
	public void starToggles() {
		long row = task(1, "Call Bob", null, false);
		View star = open(row, false, "Call Bob", 1).findViewById(R.id.starred);
		star.performClick();
		// Each click flips the starred column between 1 and 0.
		assertEquals(1, col(db.getTask(row), "starred"));
		star.performClick();
		assertEquals(0, col(db.getTask(row), "starred"));
	}

	@Test
	public void deletesAnItemAndAListAfterConfirmation() {
		long row = task(1, "Call Bob", null, false);
		PopupWindow p = open(row, false, "Call Bob", 1);
		// A plain item is deleted at once; its notification is cleared and the popup finishes.
		p.findViewById(R.id.popupDelete).performClick();
		assertEquals(-1, col(db.getTask(row), "_id"));
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(p.isFinishing());

		long list = task(2, "Trip", null, true);
		long sub = child(3, list);
		p = open(list, false, "Trip", 2);
		p.findViewById(R.id.popupDelete).performClick();
		// For a list the popup stays open until the delete is confirmed, and then the list and its
		// child are removed.
		assertFalse(p.isFinishing());
		confirm();
		assertEquals(-1, col(db.getTask(list), "_id"));
		assertEquals(-1, col(db.getChild(sub), "_id"));
		assertTrue(p.isFinishing());

		// deleting a list's last subitem leaves the list a plain item
		long other = task(4, "Shop", null, true);
		long last = child(5, other);
		// Deleting a list's only child clears isParent on the list.
		open(last, true, "Sub 5", 5).findViewById(R.id.popupDelete).performClick();
		assertEquals(-1, col(db.getChild(last), "_id"));
		assertEquals(0, col(db.getTask(other), "isParent"));
	}

	@Test
	public void editOpensTheItemInEditTaskThroughMainActivity() {
		long row = task(1, "Call Bob", null, false);
		PopupWindow p = open(row, false, "Call Bob", 1);
		// Edit starts MainActivity, clears the notification and finishes the popup.
		p.findViewById(R.id.popupEdit).performClick();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(p.isFinishing());

		// MainActivity in turn opens EditTask with the item's row id and page id.
		Robolectric.buildActivity(MainActivity.class, main).setup();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(row, edit.getLongExtra("rowId", 0));
		assertEquals(page, edit.getLongExtra("labelRowId", 0));
	}

	@Test
	public void dismissClearsTheNotification() {
		long row = task(1, "Call Bob", null, false);
		PopupWindow p = open(row, false, "Call Bob", 1);
		// Dismiss clears the notification and finishes without completing the item.
		p.findViewById(R.id.popupDismiss).performClick();
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(p.isFinishing());
		assertEquals(0, col(db.getTask(row), "completed_date"));
	}

	@Test
	public void touchStopsTheSnoozeAndTheAppClosesThePopup() {
		long row = task(1, "Call Bob", null, false);
		PopupWindow p = open(row, false, "Call Bob", 1);
		// A snooze alarm is set for five minutes on the item's count, as the reminder service
		// would.
		app.setReminderAlarm(now + 5 * 60000, 1, false);
		assertEquals(1, alarms.getScheduledAlarms().size());
		long t = SystemClock.uptimeMillis();
		// A touch on the popup cancels the snooze alarm.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0, alarms.getScheduledAlarms().size());

		// The application's finish broadcast closes the popup once the looper delivers it.
		app.sendBroadcast(new Intent("com.ixlavan.pages.finish.popup.activity"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
	}
}
