package com.ixlavan.pages;

/**
 * A page staged for deletion in PagesList, kept so that undo can insert it again.
 */
public class DeletedPageObject {

	private long rowId;
	private String pageTitle;
	private int pageColor;
	private int pageOrder;
	private boolean reminders;
	private int pageSort;

	public DeletedPageObject(long rowId, String pageTitle, int pageColor, int pageOrder, boolean reminders, int pageSort) {
		this.rowId = rowId;
		this.pageTitle = pageTitle;
		this.pageColor = pageColor;
		this.pageOrder = pageOrder;
		this.reminders = reminders;
		this.pageSort = pageSort;
	}

	public long getRowId() {
		return rowId;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public int getPageColor() {
		return pageColor;
	}

	public int getPageOrder() {
		return pageOrder;
	}

	public boolean getReminders() {
		return reminders;
	}

	public int getPageSort() {
		return pageSort;
	}
}
