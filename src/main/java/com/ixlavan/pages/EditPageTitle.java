package com.ixlavan.pages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlavan.pages.applock.BaseActivity;

/**
 * On CreateNewPage's layout without its reminders switch. With int extra "pagePosition" (the pager
 * index, which is page_order) it renames that page. With boolean extra "starredPage" it sets the
 * Starred view's title and colour, the prefs starredPageTitle and starredPageColor that Starred
 * reads on resume. The previous arrow and Back save a non-empty title.
 */
public class EditPageTitle extends BaseActivity {

	EditText pageTitle;
	CircleButton colorButton;
	boolean starredPage, reminders;
	int selectedColor, pageOrder, pageSort;
	long rowId;
	MyApplication myApp;
	DBAdapter db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_new_page);

		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();

		colorButton = (CircleButton)findViewById(R.id.button1);
		pageTitle = (EditText)findViewById(R.id.editText1);
		findViewById(R.id.switch1).setVisibility(View.GONE);

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});

		starredPage = getIntent().getBooleanExtra("starredPage", false);
		if (starredPage) {
			pageTitle.setText(myApp.getString("starredPageTitle", getString(R.string.starred)));
			selectedColor = myApp.getInt("starredPageColor", Colour.midnightBlueColor());
		} else {
			// A page keeps its colour here; only the Starred view's colour is offered.
			findViewById(R.id.pages_color_row).setVisibility(View.GONE);
			Cursor page = db.getPageByPosition(getIntent().getIntExtra("pagePosition", 0));
			rowId = page.getLong(0);
			pageTitle.setText(page.getString(page.getColumnIndex("page_title")));
			selectedColor = page.getInt(page.getColumnIndex("page_color"));
			pageOrder = page.getInt(page.getColumnIndex("page_order"));
			reminders = page.getInt(page.getColumnIndex("reminders")) == 1;
			pageSort = page.getInt(page.getColumnIndex("page_sort"));
			page.close();
		}
		if (savedInstanceState != null)
			selectedColor = savedInstanceState.getInt("selectedColor");
		colorButton.setColor(selectedColor);

		LinearLayout pageHeader = (LinearLayout)findViewById(R.id.pageHeader);

		LayerDrawable header = (LayerDrawable)pageHeader.getBackground();
		GradientDrawable shape = (GradientDrawable)
				header.findDrawableByLayerId(R.id.shape_id);
		shape.setColor(Colour.midnightBlueColor());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("selectedColor", selectedColor);
		super.onSaveInstanceState(outState);
	}

	public void showColors(View v) {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pageTitle.getWindowToken(), 0);

		Intent viewColors = new Intent(this, ColorPicker.class);
		startActivityForResult(viewColors, 25);
		overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
	}

	private void finishFancy() {

		String title = pageTitle.getText().toString();
		if(!title.isEmpty()) {
			if (starredPage) {
				myApp.putString("starredPageTitle", title);
				myApp.putInt("starredPageColor", selectedColor);
			} else {
				db.updatePage(rowId, title, selectedColor, pageOrder, reminders, pageSort);
				myApp.refreshPages();
			}
		}

		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.left_to_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 25) {
			selectedColor = data.getIntExtra("color", selectedColor);
			colorButton.setColor(selectedColor);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishFancy();
		}
		return super.onKeyDown(keyCode, event);
	}
}
