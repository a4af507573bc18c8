/*
 * Tests the page screens: the page list with its task counts, drag reordering and staged deletion
 * with undo, plus the screens that create a page, edit a page and rename a page or the starred
 * view, including the colour picker round trip. setUp resets the static page flags and adds a
 * "Work" page at order 1 after the inbox page that application startup creates, so every test
 * starts from two pages. The helpers insert a task into a page, read a page row, fetch a laid-out
 * list row, start an activity through its full lifecycle and drive ColorPicker from the calling
 * screen and back.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {

	private MyApplication app;
	private DBAdapter db;
	/**
	 * inbox is the page the application creates on start; work is the second page, at order 1.
	 */
	private long inbox, work;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		db = app.getAdapter();
		MyApplication.deletedPages.clear();
		// These flags and the deletedPages list are static, so values left by an earlier test
		// would leak into the assertions here.
		MyApplication.pageSelected = MyApplication.pageAdded = MyApplication.pageDeleted = false;
		MyApplication.pageSelectedPosition = 0;
		inbox = MyApplication.pages.get(0).getRowId();
		work = db.inserPage("Work", Colour.chartreuseColor(), 1, true, 1);
		// The refresh puts Work into MyApplication.pages at index 1, which the screens index by
		// position.
		app.refreshPages();
	}

	private long task(long page) {
		// Each task takes a fresh count from the application, so no two inserted tasks share one.
		return db.inserTask(app.getCount(), "t", page, 0, 0, false, false, 0, null, false, 0, 0,
				null, false, false, -1, 0);
	}

	private Cursor page(long rowId) {
		return db.getPage(rowId);
	}

	private View row(ListView list, int position) {
		// Idling the main looper runs the pending layout, so the list has child views; getChildAt
		// counts from the first visible row, hence the subtraction.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private IntentForResult pickColour(Activity caller, int swatch) {
		// button1 starts ColorPicker for a result; the recorded intent and request code are reused
		// to build the picker and to send its result back.
		caller.findViewById(R.id.button1).performClick();
		IntentForResult picked = shadowOf(caller).getNextStartedActivityForResult();
		ColorPicker picker = start(ColorPicker.class, picked.intent);
		// A negative swatch stands for pressing back, so the picker finishes without choosing a
		// colour.
		if (swatch < 0)
			picker.onBackPressed();
		else
			((ViewGroup) picker.findViewById(R.id.palette)).getChildAt(swatch).performClick();
		assertTrue(picker.isFinishing());
		// Passing the picker's result code and intent to the caller stands in for the system's
		// result delivery, so the caller takes the colour as it would at runtime.
		shadowOf(caller).receiveResult(picked.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		return picked;
	}

	@Test
	public void listsPagesWithTaskCountsAndOpensOne() {
		task(work);
		task(work);
		PagesList screen = start(PagesList.class, null);
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals("Work", ((TextView) row(list, 1).findViewById(R.id.textView1)).getText().toString());
		// textView2 shows the number of tasks on a page: 2 for Work and 0 for the inbox.
		assertEquals("2", ((TextView) row(list, 1).findViewById(R.id.textView2)).getText().toString());
		assertEquals("0", ((TextView) row(list, 0).findViewById(R.id.textView2)).getText().toString());

		// Tapping a row records the page and its position in the static flags and closes the list.
		shadowOf(list).performItemClick(1);
		assertTrue(MyApplication.pageSelected);
		assertEquals(1, MyApplication.pageSelectedPosition);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dropReordersPages() {
		PagesList screen = start(PagesList.class, null);
		DragSortListView list = screen.findViewById(R.id.listView1);
		// The drop listener is private to DragSortListView, so it is read by reflection to
		// simulate a completed drag without touch events.
		DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
		// Dropping row 1 at 0 swaps the orders: Work becomes 0 and the inbox 1 in column 3, the
		// page_order.
		drop.drop(1, 0);
		assertEquals(0, page(work).getInt(3));
		assertEquals(1, page(inbox).getInt(3));
		assertEquals("Work", ((TextView) row(list, 0).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void createsPageWithTitleAndPickedColour() {
		CreateNewPage screen = start(CreateNewPage.class, null);
		((EditText) screen.findViewById(R.id.editText1)).setText("Home");
		// The fifth swatch is expected to give Color.rgb(214, 40, 40), and the picker is started
		// with request code 25.
		IntentForResult picked = pickColour(screen, 4);
		assertEquals(ColorPicker.class.getName(), picked.intent.getComponent().getClassName());
		assertEquals(25, picked.requestCode);
		screen.findViewById(R.id.previous).performClick();

		// The new page comes after the inbox at 0 and Work at 1, so it sits at position 2.
		Cursor home = db.getPageByPosition(2);
		assertEquals("Home", home.getString(1));
		assertEquals(Color.rgb(214, 40, 40), home.getInt(2));
		assertEquals(3, MyApplication.pages.size());
		assertTrue(MyApplication.pageAdded);
	}

	@Test
	public void editsPageKeepingOrderAndSort() {
		// EditPage loads the page named by the rowId extra and fills in its current title.
		EditPage screen = start(EditPage.class, new Intent().putExtra("rowId", work));
		EditText title = screen.findViewById(R.id.editText1);
		assertEquals("Work", title.getText().toString());
		title.setText("Job");
		((Switch) screen.findViewById(R.id.switch1)).setChecked(false);
		pickColour(screen, 0);
		screen.findViewById(R.id.previous).performClick();

		Cursor job = page(work);
		assertEquals("Job", job.getString(1));
		assertEquals(Colour.infoBlueColor(), job.getInt(2));
		// Order (column 3) and sort (column 5) keep the values Work was inserted with, 1 and 1;
		// only title, colour and the switch change.
		assertEquals(1, job.getInt(3));
		assertEquals(0, job.getInt(4));
		assertEquals(1, job.getInt(5));
		assertEquals("Job", MyApplication.pages.get(1).getPageTitle());
		// Saving an edit selects the edited page at its position in the list.
		assertTrue(MyApplication.pageSelected);
		assertEquals(1, MyApplication.pageSelectedPosition);
	}

	@Test
	public void colourPickerBackLeavesCallersColour() {
		EditPage screen = start(EditPage.class, new Intent().putExtra("rowId", work));
		// Backing out of the picker must leave the colour the page already had.
		pickColour(screen, -1);
		screen.findViewById(R.id.previous).performClick();
		assertEquals(Colour.chartreuseColor(), page(work).getInt(2));
	}

	@Test
	public void renamesPageAndStarredView() {
		// The pagePosition extra indexes MyApplication.pages; the rename changes only the title
		// and keeps the colour.
		EditPageTitle screen = start(EditPageTitle.class, new Intent().putExtra("pagePosition", 1));
		((EditText) screen.findViewById(R.id.editText1)).setText("Job");
		screen.findViewById(R.id.previous).performClick();
		assertEquals("Job", page(work).getString(1));
		assertEquals(Colour.chartreuseColor(), page(work).getInt(2));
		assertEquals("Job", MyApplication.pages.get(1).getPageTitle());

		// With starredPage set, the title and colour are read from and saved to application
		// settings rather than a page row; the default title is "Starred".
		screen = start(EditPageTitle.class, new Intent().putExtra("starredPage", true));
		EditText title = screen.findViewById(R.id.editText1);
		assertEquals("Starred", title.getText().toString());
		title.setText("Focus");
		pickColour(screen, 2);
		screen.findViewById(R.id.previous).performClick();
		assertEquals("Focus", app.getString("starredPageTitle", null));
		assertEquals(Colour.chartreuseColor(), app.getInt("starredPageColor", 0));
	}

	@Test
	public void deletesPageAndUndoes() {
		long t = task(work);
		// A cleared row on Work checks that undo reattaches cleared items as well as tasks.
		long cleared = db.insertCleared(9, "Done", work, 0, 0, false, false, 0, null, false, 1, 0, null, false, -1, -1, -1, 0);
		PagesList screen = start(PagesList.class, null);
		ListView list = screen.findViewById(R.id.listView1);
		// imageView2 turns on delete mode, which shows the remove button on each row.
		screen.findViewById(R.id.imageView2).performClick();
		row(list, 1).findViewById(R.id.click_remove).performClick();
		// Removing a page deletes its row at once and drops it from MyApplication.pages while the
		// deletion waits for undo.
		assertEquals(0, page(work).getCount());
		assertEquals(1, MyApplication.pages.size());

		screen.findViewById(R.id.undoBar).performClick();
		// Undo brings the page back under a new row id, so the checks below use that id, not work.
		long restored = MyApplication.pages.get(1).getRowId();
		assertEquals("Work", MyApplication.pages.get(1).getPageTitle());
		Cursor moved = db.getTask(t);
		// The page's task and cleared row now point at the restored page's id.
		assertEquals(restored, moved.getLong(moved.getColumnIndex("task_label")));
		Cursor clearedRows = db.getAllClearedForPage(restored);
		assertEquals(1, clearedRows.getCount());
		assertEquals(cleared, clearedRows.getLong(0));
		assertEquals(View.GONE, screen.findViewById(R.id.undoBar).getVisibility());
	}

	// The back arrow, a row tap and onStop finalise staged deletions as Done does: the page's
	// tasks go and page_order closes up, so it stays the pager index.
	@Test
	public void leavingDeleteModeFinalisesDeletions() {
		// The task sits on the inbox, the page deleted first, so finalising must remove it.
		long t = task(inbox);
		PagesList screen = start(PagesList.class, null);
		ListView list = screen.findViewById(R.id.listView1);
		screen.findViewById(R.id.imageView2).performClick();
		row(list, 0).findViewById(R.id.click_remove).performClick();
		// The last page cannot be deleted.
		row(list, 0).findViewById(R.id.click_remove).performClick();
		assertEquals("At least 1 page is required", ShadowToast.getTextOfLatestToast());
		// The back arrow finalises the staged deletion: the task goes and Work closes up to
		// page_order 0.
		screen.findViewById(R.id.previous).performClick();

		assertEquals(0, db.getTask(t).getCount());
		assertEquals(0, page(work).getInt(3));
		assertTrue(MyApplication.deletedPages.isEmpty());
	}

	@Test
	public void stopFinalisesDeletions() {
		long t = task(work);
		// A controller is kept so the test can pause and stop the activity itself.
		ActivityController<PagesList> controller = Robolectric.buildActivity(PagesList.class).setup();
		ListView list = controller.get().findViewById(R.id.listView1);
		controller.get().findViewById(R.id.imageView2).performClick();
		row(list, 1).findViewById(R.id.click_remove).performClick();
		// Stopping the activity finalises the staged deletion just as leaving delete mode does.
		controller.pause().stop();
		assertEquals(0, db.getTask(t).getCount());
		assertTrue(MyApplication.deletedPages.isEmpty());
	}
}
