/*
 * Robolectric tests that drive MainActivity only through its views: clicks on row icons, list
 * drags, popup menu items, dialogs and key events. Each test then checks DBAdapter rows, started
 * intents, scheduled alarms, toasts and view state. setUp takes the application's adapter and
 * resets the MyApplication static flags. Each test seeds rows with the task and child helpers,
 * then start() builds and resumes the screen and runs the main looper. Effects that the activity
 * applies after a delay are checked only after idle() has advanced the looper by 150 to 1750 ms.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The main screen's jobs, each through MainActivity's own views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Milliseconds in an hour and in a day.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private MyApplication app;
	private DBAdapter db;
	private long inbox;
	private MainActivity act;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		// The first page in the application's page list; the swipe test shows its title as
		// "Inbox".
		inbox = MyApplication.pages.get(0).getRowId();
		// These are static fields, so without this reset the values a previous test left behind
		// would carry into the next one.
		MyApplication.DELETE_MODE = MyApplication.isPagerLocked = false;
		MyApplication.pageSelected = MyApplication.pageAdded = MyApplication.pageDeleted = false;
		MyApplication.deletedItems.clear();
	}

	/** EventBus is static: a screen left resumed would receive the next test's events. */
	@After
	public void tearDown() {
		// A test that already paused the screen has left it unregistered, so it is not paused a
		// second time.
		if (act != null && EventBus.getDefault().isRegistered(act))
			controller.pause();
	}

	private long task(String title, int order) {
		return task(title, order, 0, 0, null, false, null);
	}

	/**
	 * Every task is created two days before now, with a zero completed date, on the inbox page;
	 * the flag after the first false is set only when a due date is given.
	 */
	private long task(String title, int order, long due, long reminder, String notes, boolean starred, String rrule) {
		return db.inserTask(app.getCount(), title, inbox, System.currentTimeMillis() - 2 * DAY, due, false, due > 0,
				reminder, notes, starred, 0, order, rrule, false, false, -1, 0);
	}

	private long child(String title, long parent, int order, long reminder) {
		// The parent is marked as a parent and as showing its children before the child is
		// inserted, so the child's row appears under it when the list loads.
		db.updateParent(parent, true);
		db.updateShowChildren(parent, true);
		return db.inserChild(app.getCount(), title, inbox, 0, 0, false, false, reminder, null, false, 0, order, null,
				parent, -1, 0);
	}

	private void start() {
		start(new Intent());
	}

	private void start(Intent intent) {
		// setup() runs the activity through create, start and resume; the idle afterwards lets
		// posted work, such as loading the lists, finish before the test looks at views.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		act = controller.get();
		idle(0);
	}

	private void idle(long ms) {
		// The extra 10 ms makes sure that work posted with a delay of exactly ms also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 10));
	}

	private ViewPager pager() {
		return (ViewPager) act.findViewById(R.id.pager);
	}

	private DragSortListView list() {
		// The pager keeps neighbouring page fragments resumed as well, so the fragment whose
		// section_number equals the current item is picked out; the method returns null when no
		// fragment matches.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (f.isResumed() && f.getArguments().getInt("section_number") == pager().getCurrentItem())
				return (DragSortListView) ((ListFragment) f).getListView();
		return null;
	}

	private View row(int position) {
		idle(0);
		// getChildAt counts only the views laid out on screen, so the adapter position is shifted
		// by the first visible position.
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private void tap(int position, int id) {
		row(position).findViewById(id).performClick();
	}

	private String titles() {
		StringBuilder sb = new StringBuilder();
		// Each row is read through row(), which runs the looper again, so the count and the rows
		// reflect any refresh still pending.
		for (int i = 0; i < list().getCount(); i++)
			sb.append(((TextView) row(i).findViewById(R.id.textView1)).getText()).append(' ');
		return sb.toString().trim();
	}

	private long value(Cursor c, String column) {
		// Reads the cursor at its current position without moving it, then closes the cursor.
		long v = c.getLong(c.getColumnIndex(column));
		c.close();
		return v;
	}

	private void menu(int anchor, int item) {
		act.findViewById(anchor).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The item's click listener is called directly, in the same way a user choosing that menu
		// item would trigger it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private Intent started() {
		return shadowOf(act).getNextStartedActivity();
	}

	private int resOf(View image) {
		// The resource id that the Robolectric shadow recorded when the drawable was created.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE));
	}

	@Test
	public void swipeChangesHeaderTitleAndAddButtonColourAndLastPageIsKept() {
		db.inserPage("Work", Color.RED, 1, true, 3);
		// With last_page_visited set to 1, the screen must open on the Work page instead of the
		// first page.
		app.putInt("last_page_visited", 1);
		start();
		assertEquals(1, pager().getCurrentItem());
		// The null entry stands for pending deletions; the swipe must clear it, as the assertion
		// below checks.
		MyApplication.deletedItems.add(null);
		pager().setCurrentItem(0);
		idle(0);
		assertEquals("Inbox", ((TextView) act.findViewById(R.id.textView1)).getText().toString());
		assertTrue(MyApplication.deletedItems.isEmpty());
		pager().setCurrentItem(1);
		idle(0);
		assertEquals("Work", ((TextView) act.findViewById(R.id.textView1)).getText().toString());
		LayerDrawable header = (LayerDrawable) act.findViewById(R.id.pageHeader).getBackground();
		assertEquals(Color.RED, ((GradientDrawable) header.findDrawableByLayerId(R.id.shape_id)).getColor().getDefaultColor());
		View add = act.findViewById(R.id.button1);
		Bitmap drawn = Bitmap.createBitmap(add.getWidth(), add.getHeight(), Bitmap.Config.ARGB_8888);
		add.draw(new Canvas(drawn));
		// One pixel near the top middle of the add button must be drawn in the page colour, which
		// is why the test runs in native graphics mode.
		assertEquals(Color.RED, drawn.getPixel(add.getWidth() / 2, add.getHeight() / 10));
		controller.pause().stop();
		// The page shown at the time of stopping, 1, is stored again.
		assertEquals(1, app.getInt("last_page_visited", 0));
	}

	@Test
	public void showsItemsInDueDateSortWithTheirDueDateBellRepeatNoteAndStar() {
		// page_sort 0 is the due-date sort used here; sortsAPage shows that 2 is alphabetical.
		db.updatePageSort(inbox, 0);
		long now = System.currentTimeMillis();
		task("none", 0);
		task("later", 1, now + 3 * DAY, now + DAY, "a note", false, null);
		task("overdue", 2, now - 3 * DAY, now - HOUR, null, true, "FREQ=DAILY");
		start();
		// overdue (due 3 days ago) comes before later (due in 3 days), and the undated row comes
		// last.
		assertEquals("overdue later none", titles());
		View overdue = row(0), later = row(1), none = row(2);
		// A reminder already past gets the red bell and a future one the gray bell; the overdue
		// due-date text turns red while a future date stays black.
		assertEquals(R.drawable.bell_red, resOf(overdue.findViewById(R.id.alarmIcon)));
		assertEquals(R.drawable.bell_gray2, resOf(later.findViewById(R.id.alarmIcon)));
		assertEquals(Color.RED, ((TextView) overdue.findViewById(R.id.textView2)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) later.findViewById(R.id.textView2)).getCurrentTextColor());
		assertEquals(View.VISIBLE, overdue.findViewById(R.id.repeatIcon).getVisibility());
		assertEquals(View.GONE, later.findViewById(R.id.repeatIcon).getVisibility());
		assertEquals(View.VISIBLE, later.findViewById(R.id.notesIcon).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.textView2).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.alarmIcon).getVisibility());
		assertEquals(R.drawable.star, resOf(none.findViewById(R.id.imageView1)));
		// Starred and unstarred rows must show different drawables; none, which is unstarred, has
		// R.drawable.star.
		assertTrue(((ImageView) overdue.findViewById(R.id.imageView1)).getDrawable() != ((ImageView) none.findViewById(R.id.imageView1)).getDrawable());
	}

	@Test
	public void opensAnItemInEditTaskAndThePageTitleInEditPageTitle() {
		long id = task("a", 0);
		start();
		// Clicking a top-level row opens EditTask with its row id, child_table false and the
		// page's row id.
		list().performItemClick(row(0), 0, 0);
		Intent edit = started();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("rowId", 0));
		assertFalse(edit.getBooleanExtra("child_table", true));
		assertEquals(inbox, edit.getLongExtra("labelRowId", 0));
		act.findViewById(R.id.textView1).performClick();
		Intent title = started();
		assertEquals(EditPageTitle.class.getName(), title.getComponent().getClassName());
		// Clicking the page title opens EditPageTitle for page position 0.
		assertEquals(0, title.getIntExtra("pagePosition", -1));
	}

	@Test
	public void addsItemsThroughItemEntryAndByVoice() {
		task("a", 0);
		start();
		act.findViewById(R.id.button1).performClick();
		Intent add = started();
		assertEquals(ItemEntry.class.getName(), add.getComponent().getClassName());
		assertEquals(inbox, add.getLongExtra("labelRowId", 0));

		// A long press on the add button starts speech recognition for a result instead of
		// ItemEntry.
		act.findViewById(R.id.button1).performLongClick();
		IntentForResult speech = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("buy milk", "by milk")));
		// Two recognition results are delivered, and the dialog that lists them is used to pick
		// the second, "by milk".
		shadowOf(act).receiveResult(speech.intent, Activity.RESULT_OK, heard);
		ListView matches = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		idle(0);
		matches.performItemClick(matches.getChildAt(1), 1, 1);
		idle(0);
		// The picked text is stored with its first letter capitalised and added after the existing
		// item, with task_order 1.
		assertEquals("a By milk", titles());
		Cursor c = db.getAllTasksForLabelManualSort(inbox);
		c.moveToLast();
		assertEquals(1, c.getInt(c.getColumnIndex("task_order")));
		c.close();
	}

	@Test
	public void starsAndUnstarsAnItemAndAChild() {
		long id = task("a", 0);
		long p = task("p", 1);
		long kid = child("k", p, 0, 0);
		start();
		tap(0, R.id.imageView1);
		assertEquals(1, value(db.getTask(id), "starred"));
		// The rows are a, p and p's child k, so position 2 is the child, whose star is stored in
		// the children table.
		tap(2, R.id.imageView1);
		assertEquals(1, value(db.getChild(kid), "starred"));
		// The starred badge now counts the starred task and the starred child.
		assertEquals("2", act.badge.getText().toString());
		// The wait lets the activity finish its delayed work from the earlier taps before the next
		// tap.
		idle(1450);
		tap(0, R.id.imageView1);
		assertEquals(0, value(db.getTask(id), "starred"));
	}

	@Test
	public void completesAndReopensAnItemWithItsAlarm() {
		long at = System.currentTimeMillis() + DAY;
		long id = task("a", 0, 0, at, null, false, null);
		int count = (int) value(db.getTask(id), "count");
		// The reminder is scheduled before start() so the test can see it cancelled and then
		// restored.
		app.setReminderAlarm(at, count, false);
		start();
		tap(0, R.id.checkBox1);
		assertTrue(value(db.getTask(id), "completed_date") > 0);
		// Completing the item cancels its alarm straight away.
		assertNull(alarms().getNextScheduledAlarm());
		idle(1450);
		// After the delay the row still shows as checked.
		assertTrue(((CheckBox) row(0).findViewById(R.id.checkBox1)).isChecked());
		tap(0, R.id.checkBox1);
		assertEquals(0, value(db.getTask(id), "completed_date"));
		// Reopening the item schedules the alarm again at the same time.
		assertEquals(at, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void completingARepeatingItemKeepsACompletedCopyAndMovesItToItsNextDate() {
		Calendar due = Calendar.getInstance();
		due.set(Calendar.HOUR_OF_DAY, 23);
		due.set(Calendar.MINUTE, 0);
		// The item is due today at 23:00 with a reminder an hour earlier and repeats daily.
		long id = task("daily", 0, due.getTimeInMillis(), due.getTimeInMillis() - HOUR, null, false, "FREQ=DAILY");
		start();
		tap(0, R.id.checkBox1);
		// The expected next occurrence is one day later.
		due.add(Calendar.DAY_OF_MONTH, 1);
		Cursor c = db.getTask(id);
		// The repeating item itself stays open and moves forward: its due date moves to the next
		// day and its reminder moves with it, allowing up to one minute of difference.
		assertEquals(0, c.getLong(c.getColumnIndex("completed_date")));
		assertEquals(due.get(Calendar.DAY_OF_YEAR), dayOf(c.getLong(c.getColumnIndex("due_date"))));
		assertEquals(due.getTimeInMillis() - HOUR, c.getLong(c.getColumnIndex("reminder_alarm")), 60000);
		c.close();
		assertEquals(due.getTimeInMillis() - HOUR, alarms().getNextScheduledAlarm().triggerAtTime, 60000);
		c = db.getAllTasks();
		// A second row now exists, read here as the last row of getAllTasks: a completed copy with
		// no rrule, so the copy does not repeat.
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertTrue(c.getLong(c.getColumnIndex("completed_date")) > 0);
		assertNull(c.getString(c.getColumnIndex("rrule")));
		c.close();
	}

	private int dayOf(long time) {
		// Day of the year in the default time zone, the same calendar used to build the expected
		// date.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_YEAR);
	}

	@Test
	public void completesAListWithItsChildrenAndReopensIt() {
		long p = task("p", 0);
		long k1 = child("k1", p, 0, 0), k2 = child("k2", p, 1, 0);
		start();
		tap(0, R.id.checkBox1);
		// Completing a list is delayed: the completed date is still 0 right after the tap.
		assertEquals(0, value(db.getTask(p), "completed_date"));
		idle(1450);
		long done = value(db.getTask(p), "completed_date");
		assertTrue(done > 0);
		// After the delay the list and each of its children share exactly the same completed
		// timestamp.
		assertEquals(done, value(db.getChild(k1), "completed_date"));
		assertEquals(done, value(db.getChild(k2), "completed_date"));
		idle(1450);
		tap(0, R.id.checkBox1);
		idle(1450);
		// reopening a list reopens the list only; its children stay done
		assertEquals(0, value(db.getTask(p), "completed_date"));
		assertEquals(done, value(db.getChild(k2), "completed_date"));
	}

	@Test
	public void aListCompletedDuringARefreshOrAnExpandTakesItsOwnChildren() {
		// Three lists of one child each; c is collapsed, so c1 is not shown.
		long a = task("a", 0), b = task("b", 1), c = task("c", 2);
		long a1 = child("a1", a, 0, 0), b1 = child("b1", b, 0, 0), c1 = child("c1", c, 0, 0);
		db.updateShowChildren(c, false);
		start();
		assertEquals("a a1 b b1 c", titles());
		tap(0, R.id.checkBox1);
		// Pausing and resuming reloads the list before the delayed completion runs.
		controller.pause().resume();
		idle(1450);
		assertTrue(value(db.getChild(a1), "completed_date") > 0);
		assertEquals(0, value(db.getChild(b1), "completed_date"));
		// The completed list a and its child now sort after the open rows.
		assertEquals("b b1 c a a1", titles());
		tap(0, R.id.checkBox1);
		// Expanding c adds rows and moves positions before the delay ends; only b's child may be
		// completed, not c's.
		tap(2, R.id.expand);
		idle(1450);
		assertTrue(value(db.getChild(b1), "completed_date") > 0);
		assertEquals(0, value(db.getChild(c1), "completed_date"));
	}

	@Test
	public void aListWithARepeatingChildIsNotCompletedAndASecondTapCancels() {
		long p = task("p", 0);
		long k = child("k", p, 0, 0);
		start();
		tap(0, R.id.checkBox1);
		// A second tap within the delay cancels the pending completion.
		tap(0, R.id.checkBox1);
		idle(1450);
		assertEquals(0, value(db.getTask(p), "completed_date"));
		db.updateChildRrule(k, "FREQ=DAILY");
		tap(0, R.id.checkBox1);
		idle(1450);
		assertEquals(0, value(db.getTask(p), "completed_date"));
		// Once a child repeats, the list is not completed and an alert dialog is shown.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void completesAChildAndReopensItOnlyWhileItsListIsOpen() {
		long p = task("p", 0);
		long k = child("k", p, 0, 0);
		start();
		tap(1, R.id.checkBox1);
		assertTrue(value(db.getChild(k), "completed_date") > 0);
		// With the parent completed, tapping the completed child does not reopen it.
		db.updateCompleted(p, 1);
		tap(1, R.id.checkBox1);
		assertTrue(value(db.getChild(k), "completed_date") > 0);
		db.updateCompleted(p, 0);
		tap(1, R.id.checkBox1);
		assertEquals(0, value(db.getChild(k), "completed_date"));
	}

	@Test
	public void expandsAndCollapsesAList() {
		long p = task("p", 0);
		child("k1", p, 0, 0);
		child("k2", p, 1, 0);
		task("q", 1);
		start();
		assertEquals("p k1 k2 q", titles());
		// A list showing its children carries the collapse icon.
		assertEquals(R.drawable.ic_collapse, resOf(row(0).findViewById(R.id.expand)));
		tap(0, R.id.expand);
		assertEquals("p q", titles());
		// Collapsing hides the children and stores showChildren 0; expanding stores 1 again.
		assertEquals(0, value(db.getTask(p), "showChildren"));
		tap(0, R.id.expand);
		assertEquals("p k1 k2 q", titles());
		assertEquals(1, value(db.getTask(p), "showChildren"));
	}

	@Test
	public void reordersByDragAndAsksForManualSortOtherwise() {
		long a = task("a", 0), b = task("b", 1), c = task("c", 2);
		start();
		// Dragging a from the top to the bottom rewrites task_order to match the new list order: b
		// 0, c 1, a 2.
		list().moveItem(0, 2);
		idle(0);
		assertEquals("b c a", titles());
		assertEquals(2, value(db.getTask(a), "task_order"));
		assertEquals(0, value(db.getTask(b), "task_order"));
		assertEquals(1, value(db.getTask(c), "task_order"));
		db.updatePageSort(inbox, 2);
		// The sort is also set in the in-memory page list, as well as in the database, before the
		// drag is tried.
		MyApplication.pages.get(0).setPageSort(2);
		list().moveItem(0, 1);
		assertEquals("Switch to manual sort for reordering", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dropsATaskIntoAListAndAChildOutOfIt() {
		long at = System.currentTimeMillis() + DAY;
		long p = task("p", 0);
		child("k", p, 0, 0);
		long t = task("t", 1, 0, at, null, false, null);
		task("z", 2);
		int count = (int) value(db.getTask(t), "count");
		start();
		// The rows are p, k, t and z, so dropping t at position 1 puts it inside p's list: the
		// task row disappears, p has two children, and t's alarm is scheduled again for a child.
		list().moveItem(2, 1);
		idle(0);
		assertEquals(0, db.getTask(t).getCount());
		assertEquals(2, db.getAllChildrenForParent(p).getCount());
		assertTrue(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("isChild", false));
		// A move that stays inside the list keeps p a parent.
		list().moveItem(1, 2);
		idle(0);
		assertEquals(1, value(db.getTask(p), "isParent"));
		list().moveItem(1, 2);
		idle(0);
		// After the next move p has no children and is no longer a parent, and the tasks table
		// holds four top-level rows again.
		assertEquals(0, db.getAllChildrenForParent(p).getCount());
		assertEquals(0, value(db.getTask(p), "isParent"));
		assertEquals(4, db.getAllTasks().getCount());
		// The alarm scheduled now carries the count that t had as a task.
		assertEquals(count, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("count", 0));
	}

	@Test
	public void holdingATaskOverAnotherMergesThemIntoAList() {
		long a = task("a", 0), b = task("b", 1);
		long p = task("p", 2);
		long other = child("other", p, 7, 0);
		db.updateShowChildren(p, false);
		// Tasks and children have separate id sequences, so this child shares a's row id; the test
		// checks that merging a leaves this child untouched.
		assertEquals(a, other);
		start();
		DragSortListView.DragListener drag = ReflectionHelpers.getField(list(), "mDragListener");
		// Holding a over b for 1750 ms before dropping merges the two: b becomes a list and a
		// becomes its child at order 0.
		drag.drag(0, 1);
		idle(1750);
		list().moveItem(0, 1);
		idle(0);
		assertEquals(1, value(db.getTask(b), "isParent"));
		Cursor kids = db.getAllChildrenForParent(b);
		assertEquals(1, kids.getCount());
		assertEquals("a", kids.getString(kids.getColumnIndex("task_title")));
		assertEquals(0, kids.getInt(kids.getColumnIndex("task_order")));
		kids.close();
		assertEquals(7, value(db.getChild(other), "task_order"));
		// p stays collapsed, so its child is not listed.
		assertEquals("b a p", titles());
		// b is now a list, and holding it over p then dropping only raises a toast.
		drag.drag(0, 2);
		idle(1750);
		list().moveItem(0, 2);
		assertEquals("Illegal operation", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesItemsInDeleteModeAndUndoes() {
		long a = task("a", 0);
		task("b", 1);
		start();
		menu(R.id.edit, R.id.action_delete_items);
		assertTrue(MyApplication.DELETE_MODE);
		assertEquals(View.VISIBLE, act.findViewById(R.id.doneBarContainer).getVisibility());
		assertEquals(R.drawable.ic_delete, resOf(row(0).findViewById(R.id.imageView1)));
		// In delete mode the row icon becomes a delete button, and tapping it removes the item
		// from the database at once.
		tap(0, R.id.imageView1);
		assertEquals(0, db.getTask(a).getCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.undoBar).getVisibility());
		// Undo puts the item back and hides the undo bar.
		act.findViewById(R.id.undoBar).performClick();
		idle(0);
		assertEquals("a b", titles());
		assertEquals(View.GONE, act.findViewById(R.id.undoBar).getVisibility());
		tap(0, R.id.imageView1);
		// Done ends delete mode, empties the pending deletions, and the second deletion stays.
		act.findViewById(R.id.doneBar).performClick();
		assertFalse(MyApplication.DELETE_MODE);
		assertTrue(MyApplication.deletedItems.isEmpty());
		assertEquals("b", titles());
	}

	@Test
	public void deletingAListAsksFirstAndTakesItsChildren() {
		long p = task("p", 0);
		long k = child("k", p, 0, 0);
		start();
		menu(R.id.edit, R.id.action_delete_items);
		tap(0, R.id.imageView1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting a list first asks, and the message gives the number of its children.
		assertEquals("This will also delete 1 subitems", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0, db.getTask(p).getCount());
		assertEquals(0, db.getChild(k).getCount());
		// Once confirmed, both the list and its child are gone and nothing remains pending for
		// undo.
		assertTrue(MyApplication.deletedItems.isEmpty());
	}

	@Test
	public void clearsCompletedItemsIntoTheCompletedList() {
		long done = task("done", 0);
		task("open", 1);
		long p = task("p", 2);
		long k1 = child("k1", p, 0, 0);
		child("k2", p, 1, 0);
		db.updateCompleted(done, 5);
		db.updateChildCompleted(k1, 5);
		start();
		menu(R.id.edit, R.id.action_clear_completed);
		idle(150);
		// The completed task and the completed child move to the cleared rows for this page; the
		// open task, the list and its open child stay.
		assertEquals(2, db.getAllClearedForPage(inbox).getCount());
		assertEquals(0, db.getTask(done).getCount());
		assertEquals(0, db.getChild(k1).getCount());
		assertEquals("open p k2", titles());
	}

	@Test
	public void mutesAPagesReminders() {
		start();
		ImageView mute = (ImageView) act.findViewById(R.id.imageView1);
		mute.performClick();
		// The first click mutes the page's reminders and shows the mute icon, together with an
		// info dialog; confirming it turns off show_mute_alerts_info.
		assertEquals(0, value(db.getPage(inbox), "reminders"));
		assertEquals(R.drawable.ic_mute_light, resOf(mute));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(app.getBoolean("show_mute_alerts_info", true));
		mute.performClick();
		// The second click unmutes the page.
		assertEquals(1, value(db.getPage(inbox), "reminders"));
		app.putBoolean("display_reminders", false);
		// With display_reminders off, a click raises a dialog whose positive button turns that
		// setting back on, and the icon ends up showing the unmuted drawable.
		mute.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(app.getBoolean("display_reminders", false));
		assertEquals(R.drawable.ic_unmute_light, resOf(mute));
	}

	@Test
	public void sortsAPage() {
		task("b", 0);
		task("a", 1);
		start();
		act.findViewById(R.id.sort).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Pages start in manual sort, and choosing alphabetical stores page_sort 2 and reorders
		// the rows.
		assertTrue(popup.getMenu().findItem(R.id.sort_manual).isChecked());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sort_alphabetical));
		idle(0);
		assertEquals(2, value(db.getPage(inbox), "page_sort"));
		assertEquals("a b", titles());
	}

	@Test
	public void searchesAndOpensAPageOrAnItem() throws Exception {
		long work = db.inserPage("Work", Color.RED, 1, true, 3);
		long id = db.inserTask(app.getCount(), "milk", work, 0, 0, false, false, 0, null, false, 0, 0, null, false, false, -1, 0);
		start();
		AutoCompleteTextView box = openSearch();
		assertEquals(View.VISIBLE, box.getVisibility());
		// The search matches the page "Work" regardless of case; choosing that suggestion switches
		// the pager to it and hides the box.
		suggest(box, "WOR");
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		idle(300);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(View.GONE, box.getVisibility());
		pager().setCurrentItem(0);
		openSearch();
		// A task on the Work page is found from the Inbox page, and choosing it opens EditTask
		// with its own page's row id and records that page as the selected one.
		suggest(box, "mil");
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		idle(300);
		Intent edit = started();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("rowId", 0));
		assertEquals(work, edit.getLongExtra("labelRowId", 0));
		assertTrue(MyApplication.pageSelected);
		assertEquals(1, MyApplication.pageSelectedPosition);
	}

	@Test
	public void typedTextChangesTheSuggestionsOnlyWhenTheFilterPublishes() throws Exception {
		task("milk", 0);
		task("mint", 1);
		start();
		AutoCompleteTextView box = openSearch();
		suggest(box, "milk");
		// Android runs performFiltering on a worker thread and publishResults on the UI thread.
		Filter filter = ((Filterable) box.getAdapter()).getFilter();
		ClassParameter<CharSequence> typed = ClassParameter.from(CharSequence.class, "mi");
		Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", typed);
		// Until publishResults runs, both the adapter and the activity's matchList keep the single
		// result for "milk".
		assertEquals(1, box.getAdapter().getCount());
		assertEquals(1, act.matchList.size());
		ReflectionHelpers.callInstanceMethod(filter, "publishResults", typed, ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), results));
		// "mi" matches both milk and mint once the results are published.
		assertEquals(2, box.getAdapter().getCount());
		assertEquals(2, act.matchList.size());
	}

	private AutoCompleteTextView openSearch() {
		act.findViewById(R.id.search).performClick();
		AutoCompleteTextView box = (AutoCompleteTextView) act.findViewById(R.id.searchBox);
		// The shadow's current focus is set to the search box, as the search setup expects.
		shadowOf(act).setCurrentFocus(box);
		return box;
	}

	private void suggest(AutoCompleteTextView box, String text) throws InterruptedException {
		// filter() runs performFiltering on a worker thread and reports back on the main looper,
		// so the loop keeps idling that looper until the listener sets done, for at most 200
		// rounds of 10 ms.
		final boolean[] done = new boolean[1];
		((Filterable) box.getAdapter()).getFilter().filter(text, new Filter.FilterListener() {
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		for (int i = 0; i < 200 && !done[0]; i++) {
			Thread.sleep(10);
			idle(0);
		}
		// Every search used here must yield exactly one suggestion.
		assertEquals(1, box.getAdapter().getCount());
	}

	@Test
	public void sharesAPageAsText() {
		task("a", 0);
		long p = task("p", 1);
		long k = child("k", p, 0, 0);
		db.updateChildCompleted(k, 5);
		start();
		menu(R.id.imageView2, R.id.action_share_page);
		// The share dialog's first item sends the page as text, and its second as a screenshot.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(150);
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Inbox", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Top-level items are each followed by a blank line, and the completed child is indented
		// by six spaces under its list with a different mark from the open items.
		assertEquals("\u2610 a  \n\n\u2610 p  \n      \u2713 k  \n\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharesAPageAsAScreenshot() {
		start();
		menu(R.id.imageView2, R.id.action_share_page);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(150);
		Intent send = started();
		assertEquals("image/*", send.getType());
		// The screenshot is written under external storage and sent by its file path.
		File shot = new File(Environment.getExternalStorageDirectory(), "Pages/Screenshot.jpeg");
		assertTrue(shot.length() > 0);
		assertEquals(shot.getAbsolutePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void theStarredBadgeCountsOpenStarredItems() {
		long a = task("a", 0, 0, 0, null, true, null);
		long done = task("done", 1, 0, 0, null, true, null);
		db.updateCompleted(done, 5);
		long p = task("p", 2);
		long k = child("k", p, 0, 0);
		db.updateChildStarred(k, true);
		start();
		assertEquals(View.VISIBLE, act.badge.getVisibility());
		// The badge counts open starred items, tasks and children alike: a and k, but not the
		// completed done.
		assertEquals("2", act.badge.getText().toString());
		db.updateStarred(a, false);
		db.updateChildStarred(k, false);
		// After both are unstarred, resuming reloads the badge, which then hides.
		controller.pause().resume();
		assertEquals(View.GONE, act.badge.getVisibility());
	}

	@Test
	public void overflowAndBottomBarOpenTheirScreens() {
		start();
		// The menu items and the screens they open are paired by index.
		int[] items = {R.id.action_settings, R.id.action_contact_us, R.id.action_completed};
		Class<?>[] screens = {SettingListActivity.class, FeedbackForm.class, CompletedList.class};
		for (int i = 0; i < items.length; i++) {
			menu(R.id.imageView2, items[i]);
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
		menu(R.id.edit, R.id.action_edit_page);
		Intent edit = started();
		assertEquals(EditPage.class.getName(), edit.getComponent().getClassName());
		assertEquals(inbox, edit.getLongExtra("rowId", 0));
		act.findViewById(R.id.starred).performClick();
		assertEquals(Starred.class.getName(), started().getComponent().getClassName());
		act.viewPages(null);
		assertEquals(PagesList.class.getName(), started().getComponent().getClassName());
		act.calendarView(null);
		assertEquals(StarredTabs.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void theFeedbackFormSendsOnlyAMessage() {
		FeedbackForm form = Robolectric.buildActivity(FeedbackForm.class).setup().get();
		// Send with an empty message starts nothing.
		form.findViewById(R.id.send).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());
		((EditText) form.findViewById(R.id.message)).setText("Hello");
		form.findViewById(R.id.send).performClick();
		// With a message, a chooser wrapping ACTION_SEND is started and the form finishes.
		Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(form.isFinishing());
	}

	@Test
	public void aChildsReminderOpensItInEditTaskOnItsPage() {
		task("inbox task", 0);
		long work = db.inserPage("Work", Color.RED, 1, true, 3);
		long p = db.inserTask(app.getCount(), "p", work, 0, 0, false, false, 0, null, false, 0, 0, null, true, true, -1, 0);
		long k = db.inserChild(app.getCount(), "k", work, 0, 0, false, false, 0, null, false, 0, 0, null, p, -1, 0);
		// The extras describe a child on the Work page, so the screen must open EditTask for the
		// child with that page's row id and move the pager to that page.
		start(new Intent().putExtra("edit", true).putExtra("child_table", true).putExtra("rowId", k));
		Intent edit = started();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("child_table", false));
		assertEquals(k, edit.getLongExtra("rowId", 0));
		assertEquals(work, edit.getLongExtra("labelRowId", 0));
		assertEquals(1, pager().getCurrentItem());
	}

	@Test
	public void backClosesSearchThenDeleteModeThenTheScreen() {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		openSearch();
		menu(R.id.edit, R.id.action_delete_items);
		// Back first closes search while delete mode stays on, then ends delete mode, and only the
		// third press finishes the screen.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, act.findViewById(R.id.searchBox).getVisibility());
		assertTrue(MyApplication.DELETE_MODE);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(MyApplication.DELETE_MODE);
		assertFalse(act.isFinishing());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(act.isFinishing());
	}
}
