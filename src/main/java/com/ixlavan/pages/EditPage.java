package com.ixlavan.pages;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Edits the page with long extra "rowId" on CreateNewPage's screen: title, colour through
 * ColorPicker and the reminders switch. Like CreateNewPage, the previous arrow and Back save a
 * non-empty title. page_order and page_sort are kept, and MainActivity then shows this page.
 */
public class EditPage extends CreateNewPage {

	int pageOrder, pageSort;
	long rowId;
	int exitAnimation = R.anim.slide_out_down;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		loadPage();
		// After recreation the picked colour comes from the bundle; the title and the switch
		// restore themselves.
		if(savedInstanceState != null)
			selectedColor = savedInstanceState.getInt("selectedColor");
		colorButton.setColor(selectedColor);
	}

	/** Shows the page with long extra "rowId". */
	void loadPage() {
		showPage(db.getPage(getIntent().getLongExtra("rowId", 0)));
	}

	/** Shows the page the cursor is on, keeping its row id, order and sort for the save. */
	void showPage(Cursor page) {
		rowId = page.getLong(0);
		pageTitle.setText(page.getString(page.getColumnIndex("page_title")));
		selectedColor = page.getInt(page.getColumnIndex("page_color"));
		remindersSwitch.setChecked(page.getInt(page.getColumnIndex("reminders")) == 1);
		pageOrder = page.getInt(page.getColumnIndex("page_order"));
		pageSort = page.getInt(page.getColumnIndex("page_sort"));
		page.close();
	}

	/**
	 * MainActivity reads pageSelected on resume and shows the page at this page's order, which is
	 * its pager index.
	 */
	void savePage(String title) {
		db.updatePage(rowId, title, selectedColor, pageOrder, remindersSwitch.isChecked(), pageSort);
		myApp.refreshPages();
		MyApplication.pageSelected = true;
		MyApplication.pageSelectedPosition = pageOrder;
	}

	/** Saves only a non-empty title. */
	@Override
	void finishFancy() {

		String title = pageTitle.getText().toString();
		if(!title.isEmpty())
			savePage(title);

		finish();
		overridePendingTransition(R.anim.stay_put, exitAnimation);
	}
}
