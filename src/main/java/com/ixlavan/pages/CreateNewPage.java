/*
 * Lets the user create a page by entering a title, choosing a colour in ColorPicker and setting a
 * reminders switch. The page is written to the database only when the user leaves through the
 * arrow or Back, and only if the title is not empty. The chosen colour and the switch state
 * survive recreation through the saved-instance bundle. The colour comes back through
 * onActivityResult under request code 25, which showColors uses to start the picker.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.ixlavan.pages.applock.BaseActivity;

public class CreateNewPage extends BaseActivity {

	EditText pageTitle;
	ImageView previous;
	CircleButton colorButton;
	Switch remindersSwitch;
	int selectedColor;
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
		remindersSwitch = (Switch)findViewById(R.id.switch1);
		previous = (ImageView) findViewById(R.id.previous);



		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});

		// After recreation, the saved colour and switch state are restored. On a fresh start, the
		// defaults are info blue and reminders on.
		if(savedInstanceState != null) {
			selectedColor = savedInstanceState.getInt("selectedColor");
			colorButton.setColor(selectedColor);
			remindersSwitch.setChecked(savedInstanceState.getBoolean("remindersSwitch"));
		} else {
			selectedColor = Colour.infoBlueColor();
			remindersSwitch.setChecked(true);
		}

		LinearLayout pageHeader = (LinearLayout)findViewById(R.id.pageHeader);

		LayerDrawable header = (LayerDrawable)pageHeader.getBackground();
		GradientDrawable shape = (GradientDrawable)
				header.findDrawableByLayerId(R.id.shape_id);
		shape.setColor(Colour.midnightBlueColor());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// These keys must match the ones read back in onCreate.
		outState.putInt("selectedColor", selectedColor);
		outState.putBoolean("remindersSwitch", remindersSwitch.isChecked());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the soft keyboard before opening the picker, so it does not stay up over the colour
	 * screen.
	 */
	public void showColors(View v) {

        InputMethodManager imm = (InputMethodManager)getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pageTitle.getWindowToken(), 0);

		Intent viewColors = new Intent(this, ColorPicker.class);
		startActivityForResult(viewColors, 25);
		overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put); 

	}

	void finishFancy() {

		// An empty title discards the page and just closes the screen.
		if(!pageTitle.getText().toString().isEmpty()) {

			// The page count is used as the new page's order, so with 3 pages the new one gets 3
			// and sorts last. The sort mode comes from the page_sort_default setting, which falls
			// back to 3.
			db.inserPage(
					pageTitle.getText().toString(), 
					selectedColor, 
					MyApplication.pages.size(), 
					remindersSwitch.isChecked(),
					myApp.getInt("page_sort_default", 3));
			
			((MyApplication) getApplication()).refreshPages();
	    	// Sets a shared static flag after the page list has been refreshed.
	    	MyApplication.pageAdded = true;
		}

		finish();
		overridePendingTransition(R.anim.stay_put,R.anim.left_to_right_out); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) { 
			if(requestCode == 25) {
				// Applies only when the picker returned RESULT_OK for request 25. A missing colour
				// extra falls back to info blue.
				selectedColor = data.getIntExtra("color", Colour.infoBlueColor());
				colorButton.setColor(selectedColor);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_new_page, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back also goes through finishFancy, so it saves a non-empty title. A held key repeats
		// key-down, so only the first one saves.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishFancy();
		}
		return super.onKeyDown(keyCode, event);
	}
}
