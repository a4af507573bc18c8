/*
 * Seeds cleared rows directly into the app's DBAdapter, opens CompletedList, and checks both the
 * list rows and the tables after each action. Every seeded row goes on the first page from
 * getAllPages. Restore is triggered by clicking a row's checkbox, and the main looper is idled
 * afterwards so that work posted to it finishes before the tables are read.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** CompletedList: the cleared items, restoring one, deleting all. */
@RunWith(RobolectricTestRunner.class)
public class CompletedListTest {
	private static final long HOUR = 3600000;
	private MyApplication myApp;
	private DBAdapter db;
	private long inbox;

	@Before
	public void setUp() {
		myApp = (MyApplication) RuntimeEnvironment.getApplication();
		db = myApp.getAdapter();
		Cursor c = db.getAllPages();
		// c.getLong(0) is read without moveToFirst, so this relies on getAllPages returning a
		// cursor already on its first row. That row's first column is used as the page id for
		// every seeded row.
		inbox = c.getLong(0);
		c.close();
	}

	/**
	 * Tests pass -1 for oldRowId or parentId when there is none. A child is linked to a cleared
	 * parent by giving it a parentId equal to the parent's oldRowId, for example 50 and 50. The
	 * fourth argument is set one hour before the completion time.
	 */
	private long cleared(String title, long completed, boolean isParent, long oldRowId, long parentId, long alarm) {
		return db.insertCleared(myApp.getCount(), title, inbox, completed - HOUR, 0, false, false, alarm, null,
				false, completed, 0, null, isParent, oldRowId, parentId, 0, 0);
	}

	private ListView open() {
		CompletedList activity = Robolectric.buildActivity(CompletedList.class).setup().get();
		// Idling runs the work posted during setup, so the ListView holds its rows before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private static View row(ListView list, String title) {
		// Searches only the child views currently laid out, so a row scrolled off screen is not
		// found and causes a throw.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.textView1)).getText().toString().equals(title))
				return row;
		}
		throw new AssertionError("no row " + title);
	}

	private static void uncheck(ListView list, String title) {
		row(list, title).findViewById(R.id.checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Cursor c) {
		// Reads the title from the cursor's current row without moving it, then closes the cursor;
		// an empty cursor gives null.
		String title = c.getCount() == 0 ? null : c.getString(c.getColumnIndex("task_title"));
		c.close();
		return title;
	}

	@Test
	public void showsTheClearedItemsNewestFirst() {
		long now = System.currentTimeMillis();
		// The older item is inserted first, so the check that "New" is row 0 shows the list orders
		// by completion time rather than by insert order.
		cleared("Old", now - 2 * HOUR, false, 1, -1, 0);
		cleared("New", now - HOUR, false, 2, -1, 0);

		ListView list = open();

		assertEquals(2, list.getCount());
		assertEquals("New", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertEquals("Old", ((TextView) list.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void restoresAnItemByUncheckingIt() {
		long now = System.currentTimeMillis();
		// Call Bob carries an alarm one hour ahead, and after the restore exactly one alarm is
		// expected to be scheduled.
		cleared("Call Bob", now, false, 7, -1, now + HOUR);
		cleared("Other", now - HOUR, false, 8, -1, 0);
		ListView list = open();

		uncheck(list, "Call Bob");

		// After the restore, the item is a live task with completed_date 0, the other row stays
		// cleared, and the list drops to one row.
		Cursor tasks = db.getAllTasks();
		assertEquals(1, tasks.getCount());
		assertEquals(0, tasks.getLong(tasks.getColumnIndex("completed_date")));
		assertEquals("Call Bob", title(tasks));
		assertEquals(1, db.getAllCleared().getCount());
		assertEquals(1, list.getCount());
		AlarmManager alarms = (AlarmManager) myApp.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void aChildGoesBackUnderItsParentReCreatedIfGone() {
		long now = System.currentTimeMillis();
		// Trip is a cleared parent with old id 50, and both children point to it with parentId 50.
		cleared("Trip", now - HOUR, true, 50, -1, 0);
		cleared("Tickets", now - 2 * HOUR, false, -1, 50, 0);
		cleared("Bags", now - 3 * HOUR, false, -1, 50, 0);
		ListView list = open();

		// Restoring one child re-creates Trip as a parent task with a new row id, read back as
		// trip. The sibling stays cleared but is now linked to that new id.
		uncheck(list, "Tickets");
		Cursor parent = db.getAllTasks();
		long trip = parent.getLong(0);
		assertEquals("Trip", parent.getString(parent.getColumnIndex("task_title")));
		assertEquals(1, parent.getInt(parent.getColumnIndex("isParent")));
		parent.close();
		assertEquals("Tickets", title(db.getAllChildrenForParent(trip)));
		assertEquals("Bags", title(db.getClearedForParent(trip)));

		// The second child joins the re-created parent instead of creating another, leaving one
		// task and no cleared rows.
		uncheck(list, "Bags");
		assertEquals(1, db.getAllTasks().getCount());
		assertEquals(2, db.getAllChildrenForParent(trip).getCount());
		assertEquals(0, db.getAllCleared().getCount());
	}

	@Test
	public void restoringAListBringsBackItsChildren() {
		long now = System.currentTimeMillis();
		cleared("Trip", now - HOUR, true, 50, -1, 0);
		cleared("Tickets", now - 2 * HOUR, false, -1, 50, 0);
		ListView list = open();

		// Restoring the parent also restores its child, which empties both the cleared table and
		// the list.
		uncheck(list, "Trip");

		Cursor parent = db.getAllTasks();
		long trip = parent.getLong(0);
		assertEquals(1, parent.getInt(parent.getColumnIndex("isParent")));
		parent.close();
		assertEquals("Tickets", title(db.getAllChildrenForParent(trip)));
		assertEquals(0, db.getAllCleared().getCount());
		assertEquals(0, list.getCount());
	}

	@Test
	public void deletesThemAll() {
		long now = System.currentTimeMillis();
		cleared("One", now, false, 1, -1, 0);
		cleared("Two", now, false, 2, -1, 0);
		CompletedList activity = Robolectric.buildActivity(CompletedList.class).setup().get();

		activity.findViewById(R.id.imageView2).performClick();
		// imageView2 is the delete-all control here. Advancing the looper clock by 150 ms lets
		// delayed work run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

		assertEquals(0, db.getAllCleared().getCount());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getCount());
	}
}
