package com.ixlavan.pages;

import android.view.View;

/**
 * EditPage without its reminders switch. With int extra "pagePosition" (the pager index, which is
 * page_order) it renames that page. With boolean extra "starredPage" it sets the Starred view's
 * title and colour, the prefs starredPageTitle and starredPageColor that Starred reads on resume.
 */
public class EditPageTitle extends EditPage {

	boolean starredPage;

	@Override
	void loadPage() {
		exitAnimation = R.anim.left_to_right_out;
		remindersSwitch.setVisibility(View.GONE);
		starredPage = getIntent().getBooleanExtra("starredPage", false);
		if (starredPage) {
			pageTitle.setText(myApp.getString("starredPageTitle", getString(R.string.starred)));
			selectedColor = myApp.getInt("starredPageColor", Colour.midnightBlueColor());
		} else {
			// A page keeps its colour here; only the Starred view's colour is offered.
			findViewById(R.id.pages_color_row).setVisibility(View.GONE);
			showPage(db.getPageByPosition(getIntent().getIntExtra("pagePosition", 0)));
		}
	}

	@Override
	void savePage(String title) {
		if (starredPage) {
			myApp.putString("starredPageTitle", title);
			myApp.putInt("starredPageColor", selectedColor);
		} else {
			super.savePage(title);
		}
	}
}
