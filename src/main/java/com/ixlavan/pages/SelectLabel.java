/*
 * Activity that lists the pages held in MyApplication.pages so the user can pick one as a label.
 * Each row shows the page title next to a circle filled with the page color. Tapping a row returns
 * that page's row id to the caller under "labelRowId" with RESULT_OK and closes the screen with a
 * slide-down animation. The list adapter is rebuilt from the same shared list on every onResume,
 * so a row's position indexes that list directly. The header tint comes from the launching intent.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;

import java.util.ArrayList;

public class SelectLabel extends BaseActivity {

	private ImageView previous;
	private ListView list;
	private int headerColor;
	/**
	 * Stays 0 until a row is tapped; it is only read when building the result intent in the click
	 * handler.
	 */
	private long selectionRowId = 0;
	
	DBAdapter db;
	MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_label);
		
		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();

		list = (ListView) findViewById(R.id.listView1);
		previous = (ImageView) findViewById(R.id.previous);
		
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is backed by MyApplication.pages itself, so the clicked position is
				// used as an index into that same list to find the page.
				selectionRowId = MyApplication.pages.get(position).getRowId();
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("labelRowId", selectionRowId);
				setResult(RESULT_OK, returnIntent);
				// finishFancy sets no result of its own here, so the RESULT_OK set just above is
				// what the caller receives.
				finishFancy();
			}
		});
		
		// Falls back to the baby blue color when the caller passes no "headerColor" extra.
		headerColor = getIntent().getIntExtra("headerColor", Colour.babyBlueColor());
		
		LinearLayout pageHeader = (LinearLayout) findViewById(R.id.pageHeader);
		// The header background must be a LayerDrawable whose layer with id shape_id is a
		// GradientDrawable, or these casts throw ClassCastException.
		GradientDrawable shape = (GradientDrawable) ((LayerDrawable) pageHeader.getBackground()).findDrawableByLayerId(R.id.shape_id);
		shape.setColor(headerColor);
	}
	
	public void populatePages() {	
		// A new adapter is created on each call, so rows always reflect the current contents of
		// the shared pages list.
		list.setAdapter(new PagesAdapter(this, MyApplication.pages));
	}

	private void finishFancy() {
		// override the android exit animation
		finish();
		// Called right after finish() so the slide-up/slide-down pair replaces the default exit
		// transition.
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume() so the list is filled by the time the activity becomes
		// visible.
		populatePages();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pages_list, menu);
		return true;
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
	    // Leaving with the back key sets no result, so the caller gets RESULT_CANCELED and no
	    // "labelRowId".
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishFancy();
	    }

	    return super.onKeyDown(keyCode, event);
	}

	// PagesAdapter class
	public class PagesAdapter extends ArrayAdapter<PageObject> {

		public PagesAdapter(Context context, ArrayList<PageObject> pages) {
			super(context, R.layout.select_label_list_row, pages);
		}
		
		/**
		 * Caches the row's two child views so a recycled row skips the findViewById lookups.
		 */
		private class ViewHolder {
			TextView pageName;
			CircleView colorButton;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			PageObject page = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the
			// view
			ViewHolder viewHolder; // view lookup cache

			// A row is inflated only when the ListView has no recycled view to offer; the holder
			// is stored in the view's tag for later reuse.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.select_label_list_row, parent, false);
				viewHolder.pageName = (TextView) convertView.findViewById(R.id.textView1);
				viewHolder.colorButton = (CircleView) convertView.findViewById(R.id.roundImage);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Title and color are set on every call, because a recycled row still shows the values
			// of the page it last displayed.
			viewHolder.pageName.setText(page.getPageTitle());
			// Tint the contents with the color
			viewHolder.colorButton.setCircleColor(page.getPageColor());

			return convertView;
		}
	}
}
