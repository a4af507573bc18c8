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
import android.widget.Switch;

import com.ixlavan.pages.applock.BaseActivity;

/**
 * Edits the page with long extra "rowId" on CreateNewPage's layout: title, colour through
 * ColorPicker and the reminders switch. Like CreateNewPage, the previous arrow and Back save a
 * non-empty title. page_order and page_sort are kept, and MainActivity then shows this page.
 */
public class EditPage extends BaseActivity {

	EditText pageTitle;
	CircleButton colorButton;
	Switch remindersSwitch;
	int selectedColor, pageOrder, pageSort;
	long rowId;
	MyApplication myApp;
	DBAdapter db;
	int exitAnimation = R.anim.slide_out_down;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_new_page);

		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();

		colorButton = (CircleButton)findViewById(R.id.button1);
		pageTitle = (EditText)findViewById(R.id.editText1);
		remindersSwitch = (Switch)findViewById(R.id.switch1);

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});

		loadPage();
		// After recreation the title and the switch restore themselves; the picked colour comes
		// from the bundle.
		if(savedInstanceState != null)
			selectedColor = savedInstanceState.getInt("selectedColor");
		colorButton.setColor(selectedColor);

		LinearLayout pageHeader = (LinearLayout)findViewById(R.id.pageHeader);

		LayerDrawable header = (LayerDrawable)pageHeader.getBackground();
		GradientDrawable shape = (GradientDrawable)
				header.findDrawableByLayerId(R.id.shape_id);
		shape.setColor(Colour.midnightBlueColor());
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
	private void finishFancy() {

		String title = pageTitle.getText().toString();
		if(!title.isEmpty())
			savePage(title);

		finish();
		overridePendingTransition(R.anim.stay_put, exitAnimation);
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
