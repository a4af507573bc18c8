/*
 * Copies every column of one task or child row from a cursor into package-visible fields, so the
 * row can be inserted again after deletion. The cursor must already sit on the row; the
 * constructor reads it but neither moves nor closes it. Child rows carry a parent id, top-level
 * rows the parent and show-children flags instead.
 */
package com.ixlavan.pages;

import android.database.Cursor;

/**
 * Snapshot of a deleted task or child row (from getTask or getChild), kept for undo.
 */
public class DeletedTaskObject {

	int count, order, reminderCode, autostar;
	String title, notes, rrule;
	long label, createdAt, dueDate, reminderAlarm, completedDate, parentId;
	boolean hasDueDateTime, hasDueDate, starred, isParent, showChildren, isChild;

	public DeletedTaskObject(Cursor c, boolean isChild) {
		this.isChild = isChild;
		count = c.getInt(c.getColumnIndex(DBAdapter.COUNT));
		title = c.getString(c.getColumnIndex(DBAdapter.TASK_TITLE));
		label = c.getLong(c.getColumnIndex(DBAdapter.TASK_LABEL));
		createdAt = c.getLong(c.getColumnIndex(DBAdapter.CREATED_AT));
		dueDate = c.getLong(c.getColumnIndex(DBAdapter.DUE_DATE));
		// Integer flags count as true only when they equal exactly 1.
		hasDueDateTime = c.getInt(c.getColumnIndex(DBAdapter.HAS_DUE_DATE_TIME)) == 1;
		hasDueDate = c.getInt(c.getColumnIndex(DBAdapter.HAS_DUE_DATE)) == 1;
		reminderAlarm = c.getLong(c.getColumnIndex(DBAdapter.REMINDER_ALARM));
		notes = c.getString(c.getColumnIndex(DBAdapter.NOTES));
		starred = c.getInt(c.getColumnIndex(DBAdapter.STARRED)) == 1;
		completedDate = c.getLong(c.getColumnIndex(DBAdapter.COMPLETED_DATE));
		order = c.getInt(c.getColumnIndex(DBAdapter.TASK_ORDER));
		rrule = c.getString(c.getColumnIndex(DBAdapter.RRULE));
		reminderCode = c.getInt(c.getColumnIndex(DBAdapter.REMINDER_CODE));
		autostar = c.getInt(c.getColumnIndex(DBAdapter.AUTOSTAR));
		// Only the columns of the row's own kind are read; the fields of the other kind keep their
		// defaults of 0 and false.
		if (isChild) {
			parentId = c.getLong(c.getColumnIndex(DBAdapter.PARENTID));
		} else {
			isParent = c.getInt(c.getColumnIndex(DBAdapter.ISPARENT)) == 1;
			showChildren = c.getInt(c.getColumnIndex(DBAdapter.SHOWCHILDREN)) == 1;
		}
	}

	public int getCount() {
		return count;
	}

	public long getReminderAlarm() {
		return reminderAlarm;
	}

	public boolean isChild() {
		return isChild;
	}

	public long getParentId() {
		return parentId;
	}
}
