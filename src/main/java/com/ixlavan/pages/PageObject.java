/*
 * Holds one page's values in memory: id, title, colour and order are set only by the constructor,
 * while sort and the reminders flag can be changed through setters afterwards. Nothing here reads
 * or writes storage.
 */
package com.ixlavan.pages;

/**
 * One page: its row id, title, colour, position (page_order), reminders flag and sort (0 due
 * date, 1 starred, 2 alphabetical, 3 manual).
 */
public class PageObject {

	private long rowId;
	private String pageTitle;
	private int pageColor;
	private int pageOrder;
	private boolean alertsOn;
	private int pageSort;

	/**
	 * Arguments are stored as given, with no range check on colour, order or sort.
	 */
	public PageObject(long rowId, String pageTitle, int pageColor, int pageOrder, boolean alertsOn, int pageSort) {
		this.rowId = rowId;
		this.pageTitle = pageTitle;
		this.pageColor = pageColor;
		this.pageOrder = pageOrder;
		this.alertsOn = alertsOn;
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

	public int getPageSort() {
		return pageSort;
	}

	public void setPageSort(int pageSort) {
		this.pageSort = pageSort;
	}

	public boolean isAlertsOn() {
		return alertsOn;
	}

	public void setAlertsOn(boolean alertsOn) {
		this.alertsOn = alertsOn;
	}
}
