/*
 * Robolectric tests for the Starred screen and the StarredTabs pager, driving row taps and
 * checking both the database and the rebuilt list. setUp sorts the first page (inbox)
 * alphabetically, adds a "Work" page and refreshes MyApplication.pages, so every test sees two
 * pages in that order. task() and child() insert rows with the current app counter. val() reads
 * one column and closes its cursor, and wait() advances the main looper's clock. Star and tick
 * taps change the database at once but leave the row shown. The list drops rows only after a
 * delayed rebuild, so tests idle about 1500 ms before checking titles.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starred and StarredTabs: starred items grouped by page, and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StarredTest {
	/**
	 * inbox and work are the row ids of the two pages every test uses.
	 */
	private MyApplication myApp;
	private DBAdapter db;
	private long inbox, work;

	@Before
	public void setUp() {
		myApp = (MyApplication) RuntimeEnvironment.getApplication();
		db = myApp.getAdapter();
		// Both flags are static; clearing them keeps one test's page jump or delete mode from
		// leaking into the next.
		MyApplication.pageSelected = false;
		MyApplication.DELETE_MODE = false;
		// The first page row from getAllPages is read without moveToFirst; its id becomes inbox.
		Cursor c = db.getAllPages();
		inbox = c.getLong(0);
		c.close();
		db.updatePageSort(inbox, 2); // alphabetical
		// Added after inbox, so it sits second in the page list and a jump to it reports position
		// 1.
		work = db.inserPage("Work", Color.RED, 1, true, 2);
		// Reloads MyApplication.pages so the new page is in the list the screens read.
		myApp.refreshPages();
	}

	/**
	 * completed is 0 for an open item; the tests pass 1000 for a completed one. isParent fills two
	 * arguments, so a list item is both marked as parent and set to show its children.
	 */
	private long task(String title, long page, boolean starred, long completed, boolean isParent) {
		return db.inserTask(myApp.getCount(), title, page, System.currentTimeMillis(), 0, false, false,
				0, null, starred, completed, 0, null, isParent, isParent, 0, 0);
	}

	/**
	 * Children are always filed under inbox, with parent linking them to their list.
	 */
	private long child(String title, long parent, boolean starred, long completed) {
		return db.inserChild(myApp.getCount(), title, inbox, System.currentTimeMillis(), 0, false, false,
				0, null, starred, completed, 0, null, parent, 0, 0);
	}

	/**
	 * Expects a cursor already on its row, and closes it, so each call needs a fresh query.
	 */
	private static long val(Cursor c, String column) {
		long v = c.getLong(c.getColumnIndex(column));
		c.close();
		return v;
	}

	/**
	 * wait(0) only runs what is already due; larger values also fire callbacks posted with delays
	 * up to that long.
	 */
	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads the adapter the activity supplied, so page header rows appear in the list by their
	 * page name next to item titles.
	 */
	private static List<String> titles(DragSortListView list) {
		ListAdapter adapter = list.getInputAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((TaskObjectStarred) adapter.getItem(i)).getTitle());
		return titles;
	}

	/** The shown row whose title (textView1 or pinText) reads text, ignoring case. */
	private static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.textView1);
			// Pinned page rows have no textView1 and carry their name in pinText.
			if (title == null)
				title = (TextView) row.findViewById(R.id.pinText);
			if (title.getText().toString().equalsIgnoreCase(text))
				return row;
		}
		// Thrown when no shown child view matches; only rows laid out on screen are searched.
		throw new AssertionError("no row " + text);
	}

	private static void click(ViewGroup list, String title, int id) {
		row(list, title).findViewById(id).performClick();
	}

	private Starred starred() {
		// wait(0) runs the posts queued during setup so the list is filled before the test reads
		// it.
		Starred activity = Robolectric.buildActivity(Starred.class).setup().get();
		wait(0);
		return activity;
	}

	private static DragSortListView list(Starred activity) {
		return (DragSortListView) activity.findViewById(R.id.listView1);
	}

	@Test
	public void listsStarredOpenItemsGroupedByPage() {
		// Worked case: only starred, open items show, grouped under page headers. "Old" is
		// completed and "Plain" unstarred, so both are left out. "Garden" is a starred list.
		// "Trip" is unstarred but shows because its child "Tickets" is starred, while "Bags" is
		// not shown. "Party" stays out because its only starred child is completed.
		task("Buy milk", inbox, true, 0, false);
		task("Old", inbox, true, 1000, false);
		task("Plain", inbox, false, 0, false);
		task("Garden", inbox, true, 0, true);
		long trip = task("Trip", inbox, false, 0, true);
		child("Tickets", trip, true, 0);
		child("Bags", trip, false, 0);
		long party = task("Party", inbox, false, 0, true);
		child("Cake", party, true, 1000);
		task("Report", work, true, 0, false);

		DragSortListView list = list(starred());

		assertEquals(Arrays.asList("Inbox", "Buy milk", "Garden", "Trip", "Tickets", "Work", "Report"),
				titles(list));
		// Index 3 is Trip: Inbox, Buy milk, Garden, Trip.
		TaskObjectStarred tripRow = (TaskObjectStarred) list.getInputAdapter().getItem(3);
		assertTrue(tripRow.isHeader());
		// A list header row's title is drawn upper-case; row() matches it anyway because it
		// ignores case.
		assertEquals("TRIP", ((TextView) row(list, "Trip").findViewById(R.id.textView1)).getText());
	}

	@Test
	public void jumpsToAPageFromItsBannerOrPinnedRow() {
		task("Buy milk", inbox, true, 0, false);
		task("Report", work, true, 0, false);

		Starred first = starred();
		// The banner shows the first page's name; tapping it selects position 0 and closes the
		// screen.
		TextView banner = (TextView) first.findViewById(R.id.pinnedText);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Inbox", banner.getText().toString());
		banner.performClick();
		assertTrue(MyApplication.pageSelected);
		assertEquals(0, MyApplication.pageSelectedPosition);
		assertTrue(first.isFinishing());

		Starred second = starred();
		// Tapping the Work group's pinned header selects position 1, Work's place in the page
		// list.
		click(list(second), "Work", R.id.pinnedHeader);
		assertEquals(1, MyApplication.pageSelectedPosition);
		assertTrue(second.isFinishing());
	}

	@Test
	public void starsAndUnstarsItems() {
		long milk = task("Buy milk", inbox, true, 0, false);
		long trip = task("Trip", inbox, false, 0, true);
		long tickets = child("Tickets", trip, true, 0);
		DragSortListView list = list(starred());

		// Unstarring the child and the item writes starred 0 at once. A second tap on Buy milk
		// stars it again before any rebuild.
		click(list, "Tickets", R.id.imageView1);
		click(list, "Buy milk", R.id.imageView1);
		assertEquals(0, val(db.getChild(tickets), "starred"));
		assertEquals(0, val(db.getTask(milk), "starred"));
		click(list, "Buy milk", R.id.imageView1);
		assertEquals(1, val(db.getTask(milk), "starred"));

		// After the rebuild Trip and Tickets are gone, because Trip no longer has a starred child,
		// and only Buy milk remains.
		wait(1500);
		assertEquals(Arrays.asList("Inbox", "Buy milk"), titles(list));
	}

	@Test
	public void completesReopensAndRepeats() {
		long milk = task("Buy milk", inbox, true, 0, false);
		// Today at 09:00 local time, used as both the creation and due time of the daily item.
		long nine = new LocalDate().toDateTimeAtStartOfDay().plusHours(9).getMillis();
		long daily = db.inserTask(myApp.getCount(), "Daily", inbox, nine, nine, true, true, 0, null,
				true, 0, 0, "FREQ=DAILY;INTERVAL=1", false, false, 0, 0);
		DragSortListView list = list(starred());

		// The tick toggles: the first click sets a completion time, the second clears it, and the
		// third leaves Buy milk completed.
		click(list, "Buy milk", R.id.checkBox1);
		assertTrue(val(db.getTask(milk), "completed_date") > 0);
		click(list, "Buy milk", R.id.checkBox1);
		assertEquals(0, val(db.getTask(milk), "completed_date"));
		click(list, "Buy milk", R.id.checkBox1);

		click(list, "Daily", R.id.checkBox1);
		// Completing a daily repeat moves its due date to tomorrow at the same 9 o'clock and keeps
		// it open. A completed copy without rrule is inserted as the next row id.
		DateTime next = new DateTime(val(db.getTask(daily), "due_date"));
		assertEquals(new LocalDate().plusDays(1), next.toLocalDate());
		assertEquals(9, next.getHourOfDay());
		assertEquals(0, val(db.getTask(daily), "completed_date"));
		Cursor copy = db.getTask(daily + 1);
		assertEquals("Daily", copy.getString(copy.getColumnIndex("task_title")));
		assertTrue(copy.getLong(copy.getColumnIndex("completed_date")) > 0);
		assertEquals(null, copy.getString(copy.getColumnIndex("rrule")));
		copy.close();

		wait(1500);
		// Buy milk was left completed, so only Daily stays after the rebuild.
		assertEquals(Arrays.asList("Inbox", "Daily"), titles(list));
	}

	@Test
	public void ticksOfTwoListsInQuickSuccessionBothApply() {
		long garden = task("Garden", inbox, true, 0, true);
		long weeds = child("Weeds", garden, false, 0);
		long trip = task("Trip", inbox, true, 0, true);
		DragSortListView list = list(starred());

		// Ticks on two lists 500 ms apart. Garden's completion also completes its child Weeds.
		// Trip's second tap undoes its own tick, so after the 1500 ms wait only Trip is still
		// listed.
		click(list, "Garden", R.id.checkBox1);
		wait(500);
		click(list, "Trip", R.id.checkBox1);
		click(list, "Trip", R.id.checkBox1); // a double tap still cancels its own tick
		wait(1500);

		assertTrue(val(db.getTask(garden), "completed_date") > 0);
		assertTrue(val(db.getChild(weeds), "completed_date") > 0);
		assertEquals(0, val(db.getTask(trip), "completed_date"));
		assertEquals(Arrays.asList("Inbox", "Trip"), titles(list));
	}

	@Test
	public void mutesAllReminders() {
		Starred activity = starred();
		View mute = activity.findViewById(R.id.mute_reminders);

		// The first tap turns reminders off and shows an info dialog; its OK button stores that
		// the info is not to be shown again.
		mute.performClick();
		assertFalse(myApp.getBoolean("display_reminders", true));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		wait(0);
		assertFalse(myApp.getBoolean("show_mute_alerts_info_starred", true));

		// The second tap turns reminders back on without a new dialog, so the latest dialog is
		// still the first one.
		mute.performClick();
		assertTrue(myApp.getBoolean("display_reminders", false));
		assertEquals(info, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void opensTheTitleThroughEditPageTitle() {
		ActivityController<Starred> controller = Robolectric.buildActivity(Starred.class).setup();
		TextView title = (TextView) controller.get().findViewById(R.id.textView1);
		assertEquals("Starred", title.getText().toString());

		// The title opens EditPageTitle. Its previous button saves the text, and the pause and
		// resume make Starred read the new title.
		title.performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(EditPageTitle.class.getName(), intent.getComponent().getClassName());
		EditPageTitle edit = Robolectric.buildActivity(EditPageTitle.class, intent).setup().get();
		((TextView) edit.findViewById(R.id.editText1)).setText("Today");
		edit.findViewById(R.id.previous).performClick();
		controller.pause().resume();

		assertEquals("Today", title.getText().toString());
	}

	private static DragSortListView tab(StarredTabs activity, int position) {
		// Selecting the action bar tab moves the pager. The page's fragment is found by the tag
		// FragmentPagerAdapter gives it: "android:switcher:" plus the pager id and position.
		activity.getActionBar().setSelectedNavigationItem(position);
		wait(0);
		return (DragSortListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView().findViewById(R.id.listView1);
	}

	@Test
	public void tabsShowAllItemsByPageAndTheStarredOnes() {
		// A mix of starred, plain, completed and child items across both pages.
		task("Buy milk", inbox, true, 0, false);
		task("Plain", inbox, false, 0, false);
		task("Done", inbox, false, 1000, false);
		long trip = task("Trip", inbox, false, 0, true);
		child("Tickets", trip, true, 0);
		child("Bags", trip, false, 0);
		task("Report", work, false, 0, false);

		StarredTabs activity = Robolectric.buildActivity(StarredTabs.class).setup().get();
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(3, bar.getTabCount());
		assertEquals("ALL", bar.getTabAt(1).getText().toString());

		// The ALL tab lists every item by page. Inbox items come alphabetically, children follow
		// their list alphabetically, and completed "Done" comes after the open ones. Tab 2 shows
		// only starred items and lists whose children are starred.
		assertEquals(Arrays.asList("Inbox", "Buy milk", "Plain", "Trip", "Bags", "Tickets", "Done", "Work",
				"Report"), titles(tab(activity, 1)));
		assertEquals(Arrays.asList("Inbox", "Buy milk", "Trip", "Tickets"), titles(tab(activity, 2)));
	}

	@Test
	public void tabRowsStarCompleteAndExpand() {
		long milk = task("Buy milk", inbox, true, 0, false);
		long plain = task("Plain", inbox, false, 0, false);
		long trip = task("Trip", inbox, false, 0, true);
		child("Tickets", trip, false, 0);
		// Trip's children are collapsed, so Tickets is hidden until the expand control is tapped.
		db.updateShowChildren(trip, false);
		StarredTabs activity = Robolectric.buildActivity(StarredTabs.class).setup().get();
		DragSortListView list = tab(activity, 1);
		assertFalse(titles(list).contains("Tickets"));

		click(list, "Plain", R.id.imageView1);
		// Completing Buy milk also clears its star, as the check on starred below shows.
		click(list, "Buy milk", R.id.checkBox1);
		// Expanding stores showChildren 1, and after the 200 ms wait the Tickets row is laid out.
		click(list, "Trip", R.id.expand);
		wait(200);

		assertEquals(1, val(db.getTask(plain), "starred"));
		assertTrue(val(db.getTask(milk), "completed_date") > 0);
		assertEquals(0, val(db.getTask(milk), "starred"));
		assertEquals(1, val(db.getTask(trip), "showChildren"));
		assertNotNull(row(list, "Tickets"));
	}

	@Test
	public void tabRepeatMovesToTheNextDateKeepingItsTime() {
		long nine = new LocalDate().toDateTimeAtStartOfDay().plusHours(9).getMillis();
		long daily = db.inserTask(myApp.getCount(), "Daily", inbox, nine, nine, true, true, 0, null,
				false, 0, 0, "FREQ=DAILY;INTERVAL=1", false, false, 0, 0);
		StarredTabs activity = Robolectric.buildActivity(StarredTabs.class).setup().get();

		// The same repeat rule applies in the tab: next due date tomorrow at 9, item left open,
		// and a completed copy at the next row id.
		click(tab(activity, 1), "Daily", R.id.checkBox1);

		DateTime next = new DateTime(val(db.getTask(daily), "due_date"));
		assertEquals(new LocalDate().plusDays(1), next.toLocalDate());
		assertEquals(9, next.getHourOfDay());
		assertEquals(0, val(db.getTask(daily), "completed_date"));
		assertTrue(val(db.getTask(daily + 1), "completed_date") > 0);
	}

	private static void scroll(DragSortListView list, int by) {
		// Five scrolls of by pixels each move the list well past the shown rows and back.
		for (int i = 0; i < 5; i++)
			list.scrollListBy(by);
	}

	@Test
	public void reminderTabTapsThenAScrollBeforeTheRebuild() {
		// Worked case: the list starts at 15 rows: the Inbox header, "A trip", "Tickets" and Task
		// 10 to Task 21. Unstarring Tickets removes the trip and its child (13 rows), unstarring
		// Task 10 leaves 12, and ticking Task 11 leaves 11. Row 1 is then Task 12. Two-digit
		// numbers and the title "A trip" keep the alphabetical order predictable.
		long trip = task("A trip", inbox, false, 0, true);
		child("Tickets", trip, true, 0);
		for (int i = 10; i < 22; i++)
			task("Task " + i, inbox, true, 0, false);
		DragSortListView list = tab(Robolectric.buildActivity(StarredTabs.class).setup().get(), 2);

		// Each tap is followed by scrolling while the rebuild is pending, checking that row
		// recycling does not lose or misapply the change.
		click(list, "Tickets", R.id.imageView1); // child row star
		scroll(list, 400);
		wait(200);
		scroll(list, -400);
		click(list, "Task 10", R.id.imageView1); // normal row star
		scroll(list, 400);
		wait(200);
		scroll(list, -400);
		click(list, "Task 11", R.id.checkBox1); // normal row tick
		scroll(list, 400);
		wait(200);

		assertEquals(11, list.getCount());
		assertEquals("Task 12", titles(list).get(1));
	}
}
