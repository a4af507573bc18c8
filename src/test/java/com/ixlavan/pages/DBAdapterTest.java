/*
 * Robolectric tests for DBAdapter's query methods: each test inserts rows through the adapter's
 * insert methods and checks which rows each query returns and in what order. setUp opens a fresh
 * adapter on the test application and tearDown closes it. The task, child and cleared helpers fill
 * the long positional argument lists with fixed values, so each test sets only the columns it
 * checks. list and titles turn a cursor into one space-separated string, so a single assertEquals
 * checks both which rows came back and their order.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private static final long PAGE = 100, OTHER = 200;
	private DBAdapter db;

	@Before
	public void setUp() {
		db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Returns the new task's row id, which the tests pass on as a parent id; the flag after the
	 * first false is due > 0, so it is set exactly when a positive due date is given.
	 */
	private long task(long page, String title, long due, boolean starred, long completed, int order) {
		return db.inserTask(0, title, page, 0, due, false, due > 0, 0, null, starred, completed, order,
				null, false, false, -1, 0);
	}

	private void child(long parent, String title, long completed, int order) {
		db.inserChild(0, title, PAGE, 0, 0, false, false, 0, null, false, completed, order, null, parent, -1, 0);
	}

	/**
	 * The flag before oldRowId is parentId == -1, so rows made with parentId -1 are the top-level
	 * ones, and a child points at its parent through the parent's oldRowId.
	 */
	private void cleared(long page, String title, long completed, long oldRowId, long parentId) {
		db.insertCleared(0, title, page, 0, 0, false, false, 0, null, false, completed, 0, null,
				parentId == -1, oldRowId, parentId, -1, 0);
	}

	/** The column's values in cursor order, space separated; closes the cursor. */
	private static String list(Cursor c, String column) {
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing and the result is the empty string; trim removes the leading space added before
		// the first value.
		StringBuilder s = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			s.append(' ').append(c.getString(c.getColumnIndex(column)));
		c.close();
		return s.toString().trim();
	}

	private static String titles(Cursor c) {
		return list(c, "task_title");
	}

	@Test
	public void pageSortsPutOpenRowsFirstAndNotCompletedVariantsDropCompletedOnes() {
		task(PAGE, "b", 200, true, 0, 2);
		task(PAGE, "c", 100, false, 0, 1);
		task(PAGE, "a", 0, false, 0, 1);
		task(PAGE, "d", 100, true, 0, 3);
		// e is completed but has the earliest due date and the lowest order, and it is starred;
		// every unfiltered sort still lists it last, and every NotCompleted variant leaves it out.
		task(PAGE, "e", 50, true, 5, 0);
		// This row is on another page, so none of the queries for PAGE may return it.
		task(OTHER, "z", 10, true, 0, 0);

		// dated before undated, earliest first, equal dates by reverse title
		assertEquals("d c b a e", titles(db.getAllTasksForLabelDueDateSort(PAGE)));
		assertEquals("d c b a", titles(db.getAllTasksForLabelDueDateSortNotCompleted(PAGE)));
		// Starred rows come first: b (order 2) before d (order 3), then the unstarred a and c.
		assertEquals("b d a c e", titles(db.getAllTasksForLabelStarredSort(PAGE)));
		assertEquals("b d a c", titles(db.getAllTasksForLabelStarredSortNotCompleted(PAGE)));
		assertEquals("a b c d e", titles(db.getAllTasksForLabelAlphabetSort(PAGE)));
		assertEquals("a b c d", titles(db.getAllTasksForLabelAlphabetSortNotCompleted(PAGE)));
		// task_order, equal orders by title
		assertEquals("a c b d e", titles(db.getAllTasksForLabelManualSort(PAGE)));
		assertEquals("a c b d", titles(db.getAllTasksForLabelManualSortNotCompleted(PAGE)));
	}

	@Test
	public void completedFiltersTakeOnlyPositiveCompletedDatesOfTheirPageOrParent() {
		task(PAGE, "open", 0, false, 0, 0);
		task(PAGE, "done", 0, false, 5, 0);
		task(OTHER, "otherDone", 0, false, 5, 0);
		long parent = task(PAGE, "parent", 0, false, 0, 0);
		long otherParent = task(PAGE, "otherParent", 0, false, 0, 0);
		child(parent, "openChild", 0, 0);
		child(parent, "doneChild", 7, 0);
		child(otherParent, "otherDoneChild", 7, 0);

		// The argument here is a page id: only "done" has a positive completed date on PAGE, while
		// "otherDone" is on OTHER and children are not returned.
		assertEquals("done", titles(db.getAllCompletedTasksForParent(PAGE)));
		assertEquals("doneChild", titles(db.getAllCompletedChildrenForParent(parent)));
	}

	@Test
	public void childrenComeOnlyFromTheirParentOpenFirstThenByOrderAndTitle() {
		long parent = task(PAGE, "parent", 0, false, 0, 0);
		long other = task(PAGE, "other", 0, false, 0, 0);
		child(parent, "done", 3, 0);
		child(parent, "y", 0, 2);
		child(parent, "x", 0, 2);
		child(parent, "w", 0, 1);
		child(other, "elsewhere", 0, 0);

		// w has order 1, and x and y tie at order 2, so title decides between them; "done" has the
		// lowest order but is completed, so it goes last.
		assertEquals("w x y done", titles(db.getAllChildrenForParent(parent)));
		assertEquals("elsewhere", titles(db.getAllChildrenForParent(other)));
	}

	@Test
	public void clearedRowsAreFoundByPageAndChildrenByTheirParentsOldRowId() {
		cleared(PAGE, "task", 10, 42, -1);
		cleared(PAGE, "child", 30, -1, 42);
		cleared(OTHER, "otherTask", 20, 43, -1);

		// The child row counts as on PAGE, since cleared rows are matched by page.
		assertEquals("task child", titles(db.getAllClearedForPage(PAGE)));
		assertEquals("child", titles(db.getClearedForParent(42)));
		assertEquals("task", titles(db.getParentFromOldRowId(42)));
		// This matches completed dates in descending order: 30, 20, 10.
		assertEquals("child otherTask task", titles(db.getAllCleared()));
	}

	@Test
	public void pagesComeInPageOrderAndFollowAReorder() {
		long third = db.inserPage("third", 0, 7, true, 3);
		long first = db.inserPage("first", 0, 5, true, 3);
		db.inserPage("second", 0, 6, true, 3);
		// endsWith allows for page rows that the database already holds before these inserts; the
		// three new pages are inserted out of order, at positions 7, 5 and 6.
		assertTrue(list(db.getAllPages(), "page_title").endsWith("first second third"));
		assertEquals("second", list(db.getPageByPosition(6), "page_title"));

		// Swapping the positions of third and first gives third 5, second 6, first 7.
		db.updatePageOrder(third, 5);
		db.updatePageOrder(first, 7);
		assertTrue(list(db.getAllPages(), "page_title").endsWith("third second first"));
	}
}
