/*
 * Row model for a list that spans several pages. It holds the same task data as TaskObject, but
 * has no creation time. It also carries the owning page's title, index and header color, plus
 * flags for header and pinned rows. A header row and a task row share this type and are told apart
 * by isHeader(). As in TaskObject, completion and reminder are true when their long value is above
 * 0, and repeat and note are true when their string is non-null and non-empty. listPosition and
 * sectionPosition are public fields that the constructor leaves at 0.
 */
package com.ixlavan.pages;

public class TaskObjectStarred {

	private String title;
	private String repeat;
	private long reminder;
	private long completed;
	private long dueDate;
	private String note;
	private boolean starred;
	private long rowId;
	private int order;
	
	private boolean parent;
	private boolean child;
	private boolean showChildren;
	private long parentId;
	private boolean hasDueDateTime;
	
	/**
	 * Marks a section header row rather than a task row; it can be changed later through
	 * setHeader.
	 */
	private boolean isHeader;
	private boolean isPinned;
	/**
	 * Public and not set by the constructor, so both stay 0 until code assigns them directly.
	 */
	public int listPosition;
	public int sectionPosition;
	
	private int count;
	private int headerColor;
	private String pageTitle;
	private int page;

	/**
	 * The argument order differs from the field order; isHeader comes last, after count.
	 */
	public TaskObjectStarred(String title, String repeat, long reminder, String note, boolean starred, long rowId, int order, long completed, long dueDate, boolean hasDueDateTime, long parentId, boolean parent, boolean child, boolean showChildren, boolean isPinned, int headerColor, String pageTitle, int page, int count, boolean isHeader) {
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
		this.isPinned = isPinned;
		this.headerColor = headerColor;
		this.pageTitle = pageTitle;
		this.page = page;
		this.hasDueDateTime = hasDueDateTime;
		this.count = count;
		this.isHeader = isHeader;
	}
	
	public boolean isHeader() {
		return isHeader;
	}
	
	public boolean isPinned() {
		return isPinned;
	}
	
	public boolean isParent() {
		return parent;
	}
	
	public boolean isChild() {
		return child;
	}
	
	/**
	 * Returns the showChildren field, the same value as showChildren().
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
	 * Any positive completion value counts as completed.
	 */
	public boolean isCompleted() {
		return completed > 0;
	}
	
	/**
	 * A null or empty repeat string means the task does not repeat.
	 */
	public boolean doseRepeat() {
		return repeat != null && !repeat.isEmpty();
	}
	
	public boolean hasNote() {
		return note != null && !note.isEmpty();
	}

	public boolean hasReminder() {
		return reminder > 0;
	}
	
	public long getRowId() {
		return rowId;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setChild(boolean isChild) {
		this.child = isChild;
	}
	
	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	
	public void setCompleted(long completed) {
		this.completed = completed;
	}
	
	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}
	
	public int getHeaderColor() {
		return headerColor;
	}
	
	public String getPageTitle() {
		return pageTitle;
	}
	
	public int getPage() {
		return page;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	/**
	 * Writes the showChildren field, so showChildren() reports the new value as well.
	 */
	public void setLastChild(boolean isLastChild) {
		this.showChildren = isLastChild;
	}

	public void setHasDueDateTime(boolean hasDueDateTime) {
		this.hasDueDateTime = hasDueDateTime;
	}
	
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
}
