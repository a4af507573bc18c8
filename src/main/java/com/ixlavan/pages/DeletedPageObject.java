package com.ixlavan.pages;

/**
 * A page staged for deletion in PagesList, kept so that undo can insert it again.
 */
public class DeletedPageObject extends PageObject {

	public DeletedPageObject(long rowId, String pageTitle, int pageColor, int pageOrder, boolean reminders, int pageSort) {
		super(rowId, pageTitle, pageColor, pageOrder, reminders, pageSort);
	}

	public boolean getReminders() {
		return isAlertsOn();
	}
}
