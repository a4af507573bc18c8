/*
 * Mutable holder for one task: title, repeat rule, reminder, note, star flag, completion value,
 * due date, creation time, list order, row id, and hierarchy data. The hierarchy data is made of
 * parent/child flags, the parentId and a count. The boolean checks are derived from stored values
 * rather than kept separately: a task counts as completed or as having a reminder when the
 * matching long is above 0, and as repeating or having a note when the matching string is non-null
 * and non-empty. The showChildren field backs both the show-children and the last-child accessors.
 */
package com.ixlavan.pages;

public class TaskObject {

	private long created_at;
	private int count;
	private int autoStar;
	private long parentId;
	
	private String title;
	private String repeat;

	private long reminder;
	private long completed;
	private long dueDate;
	private boolean hasDueDateTime;

	private String note;
	private boolean starred;

	private long rowId;
	private int order;
	
	private boolean parent;
	private boolean child;
	/**
	 * Shared by showChildren()/isLastChild() and by setShowChildren()/setLastChild(), so setting
	 * one flag changes what the other reports.
	 */
	private boolean showChildren;
	
	/**
	 * Arguments come in a different order from the field declarations; created_at sits between
	 * completed and dueDate, and count comes last.
	 */
	public TaskObject(String title, String repeat, long reminder, String note, boolean starred, long rowId, int order, long completed, long created_at, long dueDate, boolean hasDueDateTime, long parentId, boolean parent, boolean child, boolean showChildren, int count) {
		this.title = title;
		this.repeat = repeat;
		this.reminder = reminder;
		this.note = note;
		this.starred = starred;
		this.rowId = rowId;
		this.order = order;
		this.completed = completed;
		this.dueDate = dueDate;
		this.parentId = parentId;
		this.parent = parent;
		this.child = child;
		this.showChildren = showChildren;
		this.hasDueDateTime = hasDueDateTime;
		this.count = count;
		this.created_at = created_at;
	}

	public long getCreated_at() {
		return created_at;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}
	
	public boolean isParent() {
		return parent;
	}
	
	public boolean isChild() {
		return child;
	}
	
	/**
	 * Returns the same field as showChildren().
	 */
	public boolean isLastChild() {
		return showChildren;
	}
	
	public boolean showChildren() {
		return showChildren;
	}
	
	public boolean hasDueDateTime() {
		return hasDueDateTime;
	}
		
	public String getTitle() {
		return title;
	}
	
	public long getReminderAlarm() {
		return reminder;
	}
	
	public long getCompleted() {
		return completed;
	}
	
	public long getDueDate() {
		return dueDate;
	}
	
	public long getParentId() {
		return parentId;
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isStarred() {
		return starred;
	}

	/**
	 * Any positive value means completed; 0 or a negative value means not completed.
	 */
	public boolean isCompleted() {
		return completed > 0;
	}
	
	/**
	 * An empty repeat string is treated the same as null, so the task does not repeat.
	 */
	public boolean doseRepeat() {
		return repeat != null && !repeat.isEmpty();
	}
	
	public boolean hasNote() {
		return note != null && !note.isEmpty();
	}

	/**
	 * A reminder value of 0 or less means no reminder is set.
	 */
	public boolean hasReminder() {
		return reminder > 0;
	}
	
	public long getRowId() {
		return rowId;
	}
	
	public int getOrder() {
		return order;
	}
	
	public String getNote() {
		return note;
	}

	public String getRepeat() {
		return repeat;
	}
	
	public void setReminderAlarm(long alarm) {
		reminder = alarm;
	}
	
	public void setParent(boolean isParent) {
		parent = isParent;
	}
	
	public void setChild(boolean isChild) {
		child = isChild;
	}
	
	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setCompleted(long completed) {
		this.completed = completed;
	}
	
	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	/**
	 * Writes the same field as setShowChildren.
	 */
	public void setLastChild(boolean isLastChild) {
		this.showChildren = isLastChild;
	}

	public void setHasDueDateTime(boolean hasDueDateTime) {
		this.hasDueDateTime = hasDueDateTime;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
}
