/*
 * Robolectric tests for ItemEntry and EditTask, with TaskNotes and SelectLabel driven through
 * started intents and handed results. Each test inserts rows through DBAdapter and drives a screen
 * by clicks, dialog choices and editor actions. It then reads the saved rows back and inspects
 * alarms through the ShadowAlarmManager. Edits are written when the screen is left with the back
 * key or its previous button, so every database check follows one of those. edit() opens EditTask
 * for a task or child row, and setUp reads the inbox page id that all items are filed under.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskEditingTest {

	private MyApplication app;
	private DBAdapter db;
	private long inbox;
	/**
	 * Shadow of the system AlarmManager; getNextScheduledAlarm returns null when no reminder is
	 * armed.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		inbox = MyApplication.pages.get(0).getRowId();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Inserts an open top-level item with no due date; count becomes its count column.
	 */
	private long addTask(String title, int count) {
		return db.inserTask(count, title, inbox, 1000, 0, false, false, 0, null, false, 0, 0, null, false, false, -1, 0);
	}

	/**
	 * child_table chooses whether rowId is read as a task or as a child row.
	 */
	private Activity edit(long rowId, boolean child) {
		Intent intent = new Intent(app, EditTask.class).putExtra("rowId", rowId).putExtra("child_table", child)
				.putExtra("labelRowId", 0);
		return Robolectric.buildActivity(EditTask.class, intent).setup().get();
	}

	/**
	 * Sends a back key press straight to onKeyDown, the path the screens use to save before
	 * finishing.
	 */
	private static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Sets the entry box and fires the editor action as the keyboard's Next or Done key would.
	 */
	private static void type(Activity activity, String text, int action) {
		EditText box = (EditText) activity.findViewById(R.id.editText1);
		box.setText(text);
		box.onEditorAction(action);
	}

	@Test
	public void itemEntryAddsItemsAndSubitemsAndBackSavesThePendingText() {
		// New items take the default auto-star value, so both the list and its children are
		// expected to store 3.
		app.putInt("auto_star_default_value", 3);
		ActivityController<ItemEntry> screen = Robolectric.buildActivity(ItemEntry.class,
				new Intent().putExtra("labelRowId", inbox)).setup();
		Activity entry = screen.get();
		Switch subitems = (Switch) entry.findViewById(R.id.subitemsSwitch);
		// The subitems switch stays disabled until there is an item to attach subitems to.
		assertFalse(subitems.isEnabled());

		// " Groceries " is stored trimmed, and the blank "   " entry adds nothing. With the switch
		// on, "Milk" becomes a child of Groceries, which turns Groceries into a parent.
		type(entry, " Groceries ", EditorInfo.IME_ACTION_NEXT);
		type(entry, "   ", EditorInfo.IME_ACTION_DONE);
		subitems.setChecked(true);
		type(entry, "Milk", EditorInfo.IME_ACTION_DONE);
		// the list's row is drawn as a parent (view type 1), as after a return to the screen
		ListView rows = (ListView) entry.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getItemViewType(0));
		// Pausing and resuming reloads the list, which must still draw Groceries as a parent.
		screen.pause().resume();
		assertEquals(1, rows.getAdapter().getItemViewType(0));
		((EditText) entry.findViewById(R.id.editText1)).setText("Eggs");
		// "Eggs" is left typed but not submitted; back saves it as a second child.
		back(entry);
		assertTrue(entry.isFinishing());

		Cursor list = db.getAllTasksForLabelManualSort(inbox);
		assertEquals(1, list.getCount());
		assertEquals("Groceries", list.getString(list.getColumnIndex("task_title")));
		assertEquals(3, list.getInt(list.getColumnIndex("autostar")));
		assertEquals(1, list.getInt(list.getColumnIndex("isParent")));
		Cursor children = db.getAllChildrenForParent(list.getLong(0));
		// in the order they were typed
		assertEquals(2, children.getCount());
		assertEquals("Milk", children.getString(children.getColumnIndex("task_title")));
		assertEquals(3, children.getInt(children.getColumnIndex("autostar")));
		children.moveToNext();
		assertEquals("Eggs", children.getString(children.getColumnIndex("task_title")));
	}

	@Test
	public void itemEntryRowOpensEditTaskButThePlaceholderDoesNot() {
		Activity entry = Robolectric.buildActivity(ItemEntry.class,
				new Intent().putExtra("labelRowId", inbox)).setup().get();
		// After one entry the list holds the item's row plus a placeholder at position 1.
		type(entry, "Call Ann", EditorInfo.IME_ACTION_DONE);
		ListView list = (ListView) entry.findViewById(R.id.list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());

		// Tapping the placeholder starts nothing; tapping the item opens EditTask for its row on
		// the inbox page.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertNull(shadowOf(entry).getNextStartedActivity());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(entry).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), started.getComponent().getClassName());
		assertFalse(started.getBooleanExtra("child_table", true));
		assertEquals(inbox, started.getLongExtra("labelRowId", 0));
		Cursor task = db.getTask(started.getLongExtra("rowId", 0));
		assertEquals("Call Ann", task.getString(task.getColumnIndex("task_title")));
	}

	@Test
	public void editTaskChangesEachFieldAndArmsTheReminder() {
		// Defaults: due date value 1 and a default time of 08:30, with an auto reminder at value
		// 1. The picker therefore opens on tomorrow, as the day check below shows.
		app.putInt("due_date_default_value", 1);
		app.putInt("due_time_default_hour", 8);
		app.putInt("due_time_default_minute", 30);
		app.putBoolean("generate_auto_reminder", true);
		app.putInt("reminder_time_default_value", 1);
		long rowId = addTask("Dentist", 11);
		Activity edit = edit(rowId, false);

		((EditText) edit.findViewById(R.id.title)).setText("Dentist at 9");
		edit.findViewById(R.id.star).performClick();
		// The due details stay hidden until a due date is set.
		assertEquals(View.GONE, edit.findViewById(R.id.dueDetails).getVisibility());
		edit.findViewById(R.id.dueDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(day.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());

		// Moves the date to ten days from today before it is passed to onDateSet.
		day.add(Calendar.DAY_OF_MONTH, 9);
		((EditTask) edit).onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The Calendar is set to the default 08:30 with zero seconds and milliseconds so it can
		// match the stored value exactly.
		day.set(Calendar.HOUR_OF_DAY, 8);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.dueDetails).getVisibility());
		edit.findViewById(R.id.dueTime).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.getFragmentManager().findFragmentByTag("Timepickerdialog").isAdded());
		((EditTask) edit).onTimeSet(null, 10, 0, 0);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		long due = day.getTimeInMillis();
		// The default reminder (15 minutes before) follows the due time.
		assertEquals("Reminder: " + DateUtils.formatDateTime(app, due - 900000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
				((TextView) edit.findViewById(R.id.reminder)).getText().toString());

		// Reminder choice 3 stores code 3 and an alarm one hour (3600000 ms) before due. Repeat
		// choice 2 stores FREQ=WEEKLY, and auto-star choice 2 stores 2.
		edit.findViewById(R.id.reminder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		edit.findViewById(R.id.repeat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		edit.findViewById(R.id.autoStar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		edit.findViewById(R.id.previous).performClick();
		assertTrue(edit.isFinishing());

		Cursor task = db.getTask(rowId);
		assertEquals("Dentist at 9", task.getString(task.getColumnIndex("task_title")));
		assertEquals(1, task.getInt(task.getColumnIndex("starred")));
		assertEquals(due, task.getLong(task.getColumnIndex("due_date")));
		assertEquals(1, task.getInt(task.getColumnIndex("has_due_date")));
		assertEquals(1, task.getInt(task.getColumnIndex("has_due_date_time")));
		assertEquals(due - 3600000, task.getLong(task.getColumnIndex("reminder_alarm")));
		assertEquals(3, task.getInt(task.getColumnIndex("reminder_code")));
		assertEquals("FREQ=WEEKLY", task.getString(task.getColumnIndex("rrule")));
		// created_at ends up equal to the due time, and the count stays 11.
		assertEquals(due, task.getLong(task.getColumnIndex("created_at")));
		assertEquals(2, task.getInt(task.getColumnIndex("autostar")));
		assertEquals(11, task.getInt(task.getColumnIndex("count")));
		// The armed alarm fires one hour before due, and its intent carries the task's count of
		// 11.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(due - 3600000, alarm.getTriggerAtMs());
		assertEquals(11, shadowOf(alarm.operation).getSavedIntent().getIntExtra("count", 0));

		edit = edit(rowId, false);
		edit.findViewById(R.id.reminder).performClick();
		// The dialog's negative button removes the reminder: the alarm is cleared, the code is -1,
		// the due date stays, and no alarm is scheduled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		back(edit);
		task = db.getTask(rowId);
		assertEquals(0, task.getLong(task.getColumnIndex("reminder_alarm")));
		assertEquals(-1, task.getInt(task.getColumnIndex("reminder_code")));
		assertEquals(due, task.getLong(task.getColumnIndex("due_date")));
		assertNull(alarms.getNextScheduledAlarm());

		// Removing the due date clears what hangs on it.
		edit = edit(rowId, false);
		// Clearing the due date zeroes the date and both flags and removes the reminder and the
		// repeat rule.
		edit.findViewById(R.id.clearDueDate).performClick();
		back(edit);
		task = db.getTask(rowId);
		assertEquals(0, task.getLong(task.getColumnIndex("due_date")));
		assertEquals(0, task.getInt(task.getColumnIndex("has_due_date")));
		assertEquals(0, task.getInt(task.getColumnIndex("has_due_date_time")));
		assertEquals(0, task.getLong(task.getColumnIndex("reminder_alarm")));
		assertNull(task.getString(task.getColumnIndex("rrule")));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void aChildKeepsItsParentOrderAndTitleAndItsAlarmIsKeyedAsAChild() {
		// A list with count 20 and a child with count 21, task_order 4 and a due time one day
		// ahead.
		long parent = addTask("Trip", 20);
		long due = System.currentTimeMillis() + 86400000;
		long child = db.inserChild(21, "Passport", inbox, 1000, due, true, true, 0, null, false, 0, 4, null, parent, -1, 1);
		Activity edit = edit(child, true);
		// Children cannot be moved, so EditTask hides the page row for them.
		assertEquals(View.GONE, edit.findViewById(R.id.page).getVisibility());
		((EditText) edit.findViewById(R.id.title)).setText(" ");
		edit.findViewById(R.id.reminder).performClick();
		// Reminder choice 0 sets the alarm at the due time itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		back(edit);

		Cursor row = db.getChild(child);
		assertEquals("Passport", row.getString(row.getColumnIndex("task_title")));
		assertEquals(parent, row.getLong(row.getColumnIndex("parentId")));
		assertEquals(4, row.getInt(row.getColumnIndex("task_order")));
		assertEquals(due, row.getLong(row.getColumnIndex("reminder_alarm")));
		// The alarm intent carries the child's count 21 and the isChild flag.
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(21, alarm.getIntExtra("count", 0));
		assertTrue(alarm.getBooleanExtra("isChild", false));
	}

	@Test
	public void editTaskEditsTheNoteThroughTaskNotes() {
		// a completed item, whose reminder editing must not arm again
		long rowId = db.inserTask(30, "Report", inbox, 1000, 0, false, false, System.currentTimeMillis() + 60000, "draft", false, 5, 0, null, false, false, -1, 0);
		Activity edit = edit(rowId, false);
		// The note row starts TaskNotes with the note text and the page's header color.
		edit.findViewById(R.id.note).performClick();
		Intent toNotes = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("draft", toNotes.getStringExtra("note"));
		assertEquals(MyApplication.pages.get(0).getPageColor(), toNotes.getIntExtra("headerColor", 0));

		Activity notes = Robolectric.buildActivity(TaskNotes.class, toNotes).setup().get();
		((EditText) notes.findViewById(R.id.editText1)).append(" v2 \n");
		notes.findViewById(R.id.imageView1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
		shadowOf(edit).receiveResult(toNotes, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
		assertEquals("Note: draft v2", ((TextView) edit.findViewById(R.id.note)).getText().toString());
		back(edit);

		Cursor task = db.getTask(rowId);
		assertEquals("draft v2", task.getString(task.getColumnIndex("notes")));
		// The item is completed, so leaving the editor arms no alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void editTaskMovesAListWithItsChildrenToAnotherPage() {
		// A second page, so SelectLabel lists Inbox at row 0 and Work at row 1.
		long work = db.inserPage("Work", 0xff00aa00, 1, true, 3);
		app.refreshPages();
		long list = db.inserTask(40, "Launch", inbox, 1000, 0, false, false, 0, null, false, 0, 0, null, true, true, -1, 0);
		long child = db.inserChild(41, "Slides", inbox, 1000, 0, false, false, 0, null, false, 0, 0, null, list, -1, 0);
		Activity edit = edit(list, false);
		edit.findViewById(R.id.page).performClick();
		Intent toLabels = shadowOf(edit).getNextStartedActivityForResult().intent;

		// Back from SelectLabel gives no data and changes nothing.
		Activity labels = Robolectric.buildActivity(SelectLabel.class, toLabels).setup().get();
		// Backing out of SelectLabel returns no choice, and the page row still reads Inbox.
		back(labels);
		shadowOf(edit).receiveResult(toLabels, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
		assertEquals("Page: Inbox", ((TextView) edit.findViewById(R.id.page)).getText().toString());

		labels = Robolectric.buildActivity(SelectLabel.class, toLabels).setup().get();
		ListView pages = (ListView) labels.findViewById(R.id.listView1);
		shadowOf(pages).populateItems();
		// Row 1 is Work. Its result moves the list on save while it keeps isParent and
		// showChildren, and the child moves to Work with the same parentId.
		pages.performItemClick(pages.getChildAt(1), 1, 1);
		shadowOf(edit).receiveResult(toLabels, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
		assertEquals("Page: Work", ((TextView) edit.findViewById(R.id.page)).getText().toString());
		back(edit);

		Cursor task = db.getTask(list);
		assertEquals(work, task.getLong(task.getColumnIndex("task_label")));
		assertEquals(1, task.getInt(task.getColumnIndex("isParent")));
		assertEquals(1, task.getInt(task.getColumnIndex("showChildren")));
		Cursor moved = db.getChild(child);
		assertEquals(work, moved.getLong(moved.getColumnIndex("task_label")));
		assertEquals(list, moved.getLong(moved.getColumnIndex("parentId")));
	}
}
