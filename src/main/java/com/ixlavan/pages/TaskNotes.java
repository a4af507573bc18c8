/*
 * Activity for viewing and editing the note of a task. The text starts from the "note" intent
 * extra, or from saved state when the activity is recreated, and the header is tinted with the
 * passed "headerColor". Leaving by the back arrow or the back key goes through finishFancy, which
 * returns the trimmed text as "note" with RESULT_OK. onSaveInstanceState stores both the text and
 * the color so onCreate can restore them after recreation.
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
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;

public class TaskNotes extends BaseActivity {

	ImageView previous;
	TextView clearNote;
	EditText noteText;
	int headerColor;
	LinearLayout pageHeader;
	MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_notes);
		
		myApp = (MyApplication) getApplication();
		
		pageHeader = (LinearLayout) findViewById(R.id.pageHeader);
		
		noteText = (EditText) findViewById(R.id.editText1);
		
		previous = (ImageView) findViewById(R.id.imageView1);
		clearNote = (TextView) findViewById(R.id.clear);
		
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Dismisses the soft keyboard opened by the EditText before the activity finishes.
				imm.hideSoftInputFromWindow(previous.getWindowToken(), 0);
				
				finishFancy();
			}
		});
		
		clearNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only empties the field; the empty text is what gets returned as the note when
				// the screen is left.
				noteText.setText("");
			}
		});
		
		// Saved state takes priority over the intent so edits made before a recreation, such as a
		// rotation, are kept.
		if (savedInstanceState != null) {
			headerColor = savedInstanceState.getInt("headerColor");
			noteText.setText(savedInstanceState.getString("noteText"));
			// Puts the cursor after the last character so typing continues at the end of the note.
			noteText.setSelection(noteText.getText().toString().length());
		} else {
			headerColor = getIntent().getIntExtra("headerColor", 0);
			// A null or empty "note" extra leaves the field blank.
			if (getIntent().getStringExtra("note") != null && !getIntent().getStringExtra("note").isEmpty()) {
				noteText.setText(getIntent().getStringExtra("note"));
				noteText.setSelection(noteText.getText().toString().length());
			}
		}
		
		GradientDrawable shape =  (GradientDrawable) ((LayerDrawable) pageHeader.getBackground()).findDrawableByLayerId(R.id.shape_id);
		shape.setColor(headerColor);
	}
	
	private void finishFancy() {
		// return the note text
		Intent returnIntent = new Intent();
		// Whitespace at both ends is stripped, e.g. "  buy milk \n" is returned as "buy milk"; a
		// note of only spaces comes back as "".
		returnIntent.putExtra("note", noteText.getText().toString().trim());
		// RESULT_OK is set on every exit path, even when the text was not changed.
		setResult(RESULT_OK, returnIntent);
		finish();
		// override the android exit animation
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_notes, menu);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate when savedInstanceState is non-null.
		outState.putString("noteText", noteText.getText().toString());
		outState.putInt("headerColor", headerColor);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// The back key also returns the note through finishFancy, so both exit paths deliver
			// the edited text.
			finishFancy();
	    }

	    return super.onKeyDown(keyCode, event);
	}
}
