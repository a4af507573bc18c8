/*
 * Shows the tasks stored as cleared (completed), restores one to the active lists when the user
 * unticks its checkbox, and wipes every cleared row when the delete image is tapped. onResume
 * calls populateList, which swaps in a fresh cursor from db.getAllCleared and a new
 * CompletedAdapter while keeping the scroll position. The adapter's checkbox handler reads the
 * clicked row and picks one of three restore paths: a child task, a former parent with its
 * children, or a standalone task. Each path writes the task back through db, re-arms its reminder
 * through myApp, deletes the cleared row and repopulates. restoreChildAndParent reads the
 * adapter's shared cursor field, so it relies on the click handler having moved that cursor to the
 * clicked row.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;

public class CompletedList extends BaseActivity {

	private ListView list;
	private ImageView delete;
	private ImageView previous;
	private CompletedAdapter adapter;
	/**
	 * List scroll state, captured just before each adapter swap so the new adapter opens at the
	 * same place.
	 */
	private Parcelable state;
	/**
	 * getAllTasks is the cursor currently backing the adapter; populateList closes it before
	 * replacing it.
	 */
	private Cursor getAllTasks, getAllChildren;
	private Cursor[] allCursors;
	
	DBAdapter db;
	MyApplication myApp;
	private MergeCursor allItems;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completed_list);

		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();

		previous = (ImageView) findViewById(R.id.previous);
		list = (ListView) findViewById(R.id.listView1);
		delete = (ImageView) findViewById(R.id.imageView2);
		
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The bulk delete runs 150 ms later through a Handler on the main thread, then
				// deletes, closes the cursor and refreshes the list.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Cursor getAllCleared = db.getAllCleared();
						// Runs once per cleared row, deleting by the id in column 0 and then
						// advancing the cursor.
						for (int i = 0; i < getAllCleared.getCount(); i++) {
							db.deleteCleared(getAllCleared.getLong(0));
							getAllCleared.moveToNext();
						}
						if (getAllCleared != null)
							getAllCleared.close();
						// Rebuilds the adapter so the emptied table shows as an empty list.
						populateList();
					}
				}, 150);

			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


			}
		});

		// Returning true marks the long press as handled, so it goes no further.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {


				return true;

			}
		});

		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});

		// The header background must be a LayerDrawable with a GradientDrawable layer under
		// shape_id; otherwise the casts throw ClassCastException.
		LinearLayout pageHeader = (LinearLayout)findViewById(R.id.pageHeader);

		LayerDrawable header = (LayerDrawable)pageHeader.getBackground();
		GradientDrawable shape = (GradientDrawable)
				header.findDrawableByLayerId(R.id.shape_id);		
		shape.setColor(Colour.midnightBlueColor());

	}
	
	/**
	 * Called from onResume and after every restore or bulk delete, so the list always reflects the
	 * current cleared table.
	 */
	private void populateList() {
				
		// The cursor of the adapter about to be replaced is released first.
		if (getAllTasks != null) {
			stopManagingCursor(getAllTasks);
			getAllTasks.close();
		}
		getAllTasks = db.getAllCleared();
		// The activity manages this cursor's lifecycle until the next call replaces it.
		startManagingCursor(getAllTasks);
		adapter = new CompletedAdapter(this, getAllTasks);
		// Setting a new adapter resets the list's scroll position, so the state is saved first and
		// put back afterwards.
		state = list.onSaveInstanceState();
		list.setAdapter(adapter);
		if (state != null)
			list.onRestoreInstanceState(state);
	}

	/**
	 * overridePendingTransition comes after finish so that this exit uses stay_put and
	 * slide_out_down.
	 */
	private void finishFancy() {
		finish();
		overridePendingTransition(R.anim.stay_put,R.anim.slide_out_down); 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {

		// onCreate does not fill the list, so this call loads it on first launch and refreshes it
		// whenever the screen comes back to the foreground.
		populateList();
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
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back also leaves with the slide-down animation, and the key event is still passed on to
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			finishFancy();
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * CompletedAdapter
	 */
	public class CompletedAdapter extends BaseAdapter {
	 
	    private Context mContext;
	    Cursor cursor;
	    
	    /**
	     * The adapter keeps the cursor it is given. populateList later closes that cursor, so a
	     * replaced adapter must not be read again.
	     */
	    public CompletedAdapter(Context c, Cursor cur) {
	        mContext = c;
	        cursor = cur;
	    }
	    
		public int getCount() {
			
			return cursor.getCount();
		}
	    /**
	     * Both the item and its id are just the position, not a database row id.
	     */
	    public Object getItem(int position) {
	         return position;
	    }
	    public long getItemId(int position) {
	         return position;
	    }
	    /**
	     * A new row is inflated on every call and convertView is not reused. The shared cursor is
	     * moved to this position before any column is read.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {

	        LayoutInflater mInflater =
	            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View row = mInflater.inflate(R.layout.activity_cleared_list_row, null);
	        cursor.moveToPosition(position);
			
	        final String title = cursor.getString(cursor.getColumnIndex("task_title"));
			
			TextView taskTitle = (TextView)row.findViewById(R.id.textView1);
			final RelativeTimeTextView completedDate = (RelativeTimeTextView)row.findViewById(R.id.textView2);
			CheckBox checkBox = (CheckBox)row.findViewById(R.id.checkbox);
			
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v1) {
					
					boolean hasParentId, isParent;
					
					// The position is worked out from the clicked view when the click happens.
					// Later getView calls for other rows move the shared cursor, so it has to be
					// moved back here before any column is read.
					int clickedPosition = list.getPositionForView(v1);
					cursor.moveToPosition(clickedPosition);
					
					// Only unticking acts. Every row starts checked, so ticking a box again does
					// nothing.
					if(!((CheckBox)v1).isChecked()) {
						
						// A parentId above -1 marks a child task. For example, parentId 7 gives
						// hasParentId true, and -1 gives false.
						if(cursor.getInt(cursor.getColumnIndex("parentId")) > -1)
							hasParentId = true;
						else
							hasParentId = false;
						
						if(cursor.getInt(cursor.getColumnIndex("isParent")) == 1)
							isParent = true;
						else
							isParent = false;
					
						// Branches are tried in order: child, then parent, then standalone. A row
						// that is both a child and flagged isParent takes the child path.
						if(hasParentId) {
							//add back to current list
							//if parent exists, simply add to list
							//else, add parent and child to current list 
							Cursor parentExists = db.getTask(cursor.getLong(cursor.getColumnIndex("parentId")));
							// If the parent is still among the active tasks, it is flagged as a
							// parent again and this row is inserted under it with the cleared
							// row's fields.
							if(parentExists.getCount() > 0) {//parent still exists
								db.updateParent(parentExists.getLong(0), true);
								db.inserChild(cursor.getInt(cursor.getColumnIndex("count")), 
										cursor.getString(cursor.getColumnIndex("task_title")), 
										cursor.getLong(cursor.getColumnIndex("task_label")),  
										cursor.getLong(cursor.getColumnIndex("created_at")), 
										cursor.getLong(cursor.getColumnIndex("due_date")), 
										cursor.getInt(cursor.getColumnIndex("has_due_date_time")) == 1, 
										cursor.getInt(cursor.getColumnIndex("has_due_date")) == 1, 
										cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
										cursor.getString(cursor.getColumnIndex("notes")), 
										cursor.getInt(cursor.getColumnIndex("starred")) == 1,  
										0, 
										cursor.getInt(cursor.getColumnIndex("task_order")), 
										cursor.getString(cursor.getColumnIndex("rrule")), 
										cursor.getLong(cursor.getColumnIndex("parentId")), 
										cursor.getInt(cursor.getColumnIndex("reminder_code")), 
										cursor.getInt(cursor.getColumnIndex("autostar")));
								
								myApp.setReminderAlarm(
										cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
										cursor.getInt(cursor.getColumnIndex("count")), 
										hasParentId);
								
							} else {
								//restore parent and child header
								restoreChildAndParent(
										cursor.getLong(cursor.getColumnIndex("parentId")));
							}
							
							if(parentExists != null)
								parentExists.close();	
						
						} else if(isParent){ 
							//restore parent and children
							//pass old parent id to get and restore parent
							//restore header, and associated children 
							restoreParentAndChildren(
									cursor.getLong(cursor.getColumnIndex("old_rowid")));
						
						} else {
							
							// Standalone restore: the two false arguments sit where
							// restoreParentAndChildren passes true and false for a re-inserted
							// parent.
							db.inserTask(cursor.getInt(cursor.getColumnIndex("count")), 
									cursor.getString(cursor.getColumnIndex("task_title")), 
									cursor.getLong(cursor.getColumnIndex("task_label")),  
									cursor.getLong(cursor.getColumnIndex("created_at")), 
									cursor.getLong(cursor.getColumnIndex("due_date")), 
									cursor.getInt(cursor.getColumnIndex("has_due_date_time")) == 1, 
									cursor.getInt(cursor.getColumnIndex("has_due_date")) == 1, 
									cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
									cursor.getString(cursor.getColumnIndex("notes")), 
									cursor.getInt(cursor.getColumnIndex("starred")) == 1,  
									0, 
									cursor.getInt(cursor.getColumnIndex("task_order")), 
									cursor.getString(cursor.getColumnIndex("rrule")), 
									false, 
									false, 
									cursor.getInt(cursor.getColumnIndex("reminder_code")), 
									cursor.getInt(cursor.getColumnIndex("autostar")));
						}
						
						// Runs after all three branches, using this row's alarm time, its count
						// and whether it is a child.
						myApp.setReminderAlarm(
								cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
								cursor.getInt(cursor.getColumnIndex("count")), 
								hasParentId);
						
						// Deletes the cleared row by its column 0 id. populateList then replaces
						// this adapter and closes its cursor, so nothing may read cursor after
						// this.
						db.deleteCleared(cursor.getLong(0));
						populateList();
					}
				}
			});
			
			// Every row shown is completed, so the box starts ticked, and unticking it means
			// restore.
			checkBox.setChecked(true);//checkbox to restore		
			
			taskTitle.setText(title);
			// completed_date sets the reference time that the relative-time view displays.
			completedDate.setReferenceTime(cursor.getLong(cursor.getColumnIndex("completed_date")));
			
			return row;
	    }
	    /**
	     * Restores a cleared parent found by the row id it had before clearing. It re-inserts the
	     * parent, keeps the new id that inserTask returns, and then moves each of its cleared
	     * children under that new id. The alarms are armed with the child flag false for the
	     * parent and true for each child, and each cleared row is deleted once it has been
	     * re-inserted.
	     */
	    public void restoreParentAndChildren(long oldRowId) {

	    	int i;
			Cursor getParent = db.getParentFromOldRowId(oldRowId);
			
			long parentId = db.inserTask(
					getParent.getInt(getParent.getColumnIndex("count")), 
					getParent.getString(getParent.getColumnIndex("task_title")), 
					getParent.getLong(getParent.getColumnIndex("task_label")),  
					getParent.getLong(getParent.getColumnIndex("created_at")), 
					getParent.getLong(getParent.getColumnIndex("due_date")), 
					getParent.getInt(getParent.getColumnIndex("has_due_date_time")) == 1, 
					getParent.getInt(getParent.getColumnIndex("has_due_date")) == 1, 
					getParent.getLong(getParent.getColumnIndex("reminder_alarm")), 
					getParent.getString(getParent.getColumnIndex("notes")), 
					getParent.getInt(getParent.getColumnIndex("starred")) == 1,  
					0, 
					getParent.getInt(getParent.getColumnIndex("task_order")), 
					getParent.getString(getParent.getColumnIndex("rrule")), 
					true, 
					false, 
					getParent.getInt(getParent.getColumnIndex("reminder_code")), 
					getParent.getInt(getParent.getColumnIndex("autostar")));
			
			//update reminder alarm
			myApp.setReminderAlarm(
					getParent.getLong(getParent.getColumnIndex("reminder_alarm")), 
					getParent.getInt(getParent.getColumnIndex("count")), 
					false);
			
			
			// The parent's fields have all been read by this point, so its cleared row can be
			// removed before the children are handled.
			db.deleteCleared(getParent.getLong(0));//delete cleared parent
			
			// Cleared children still record the old parent id, so they are looked up by oldRowId.
			// Once re-inserted, they point to parentId instead.
			Cursor getClearedChildren = db.getClearedForParent(oldRowId);
			
			for ( i = 0; i < getClearedChildren.getCount(); i++) {
				db.inserChild(
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("count")), 
						getClearedChildren.getString(getClearedChildren.getColumnIndex("task_title")), 
						getClearedChildren.getLong(getClearedChildren.getColumnIndex("task_label")),  
						getClearedChildren.getLong(getClearedChildren.getColumnIndex("created_at")), 
						getClearedChildren.getLong(getClearedChildren.getColumnIndex("due_date")), 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("has_due_date_time")) == 1, 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("has_due_date")) == 1, 
						getClearedChildren.getLong(getClearedChildren.getColumnIndex("reminder_alarm")), 
						getClearedChildren.getString(getClearedChildren.getColumnIndex("notes")), 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("starred")) == 1,  
						0, 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("task_order")), 
						getClearedChildren.getString(getClearedChildren.getColumnIndex("rrule")), 
						parentId, 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("reminder_code")), 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("autostar")));
					
				//update reminder alarm
				myApp.setReminderAlarm(
						getClearedChildren.getLong(getClearedChildren.getColumnIndex("reminder_alarm")), 
						getClearedChildren.getInt(getClearedChildren.getColumnIndex("count")), 
						true);
				
				db.deleteCleared(getClearedChildren.getLong(0));//delete cleared child
				getClearedChildren.moveToNext();
			}
			
			if(getClearedChildren != null)
				getClearedChildren.close();
			
			if(getParent != null)
				getParent.close();
			
	    }
	    /**
	     * Used when a clicked child's parent is no longer active. It looks the parent up among
	     * cleared rows, re-inserts it as a parent, and inserts the clicked child under the new id.
	     * The remaining cleared siblings are only repointed to the new id, not restored.
	     */
	    public void restoreChildAndParent(long parentId) {
			int i;
			
			Cursor getParent = db.getParentFromOldRowId(parentId);
			
			long newParentId = db.inserTask(
					getParent.getInt(getParent.getColumnIndex("count")), 
					getParent.getString(getParent.getColumnIndex("task_title")), 
					getParent.getLong(getParent.getColumnIndex("task_label")),  
					getParent.getLong(getParent.getColumnIndex("created_at")), 
					getParent.getLong(getParent.getColumnIndex("due_date")), 
					getParent.getInt(getParent.getColumnIndex("has_due_date_time")) == 1, 
					getParent.getInt(getParent.getColumnIndex("has_due_date")) == 1, 
					getParent.getLong(getParent.getColumnIndex("reminder_alarm")), 
					getParent.getString(getParent.getColumnIndex("notes")), 
					getParent.getInt(getParent.getColumnIndex("starred")) == 1,  
					0, 
					getParent.getInt(getParent.getColumnIndex("task_order")), 
					getParent.getString(getParent.getColumnIndex("rrule")), 
					true, 
					false, 
					getParent.getInt(getParent.getColumnIndex("reminder_code")), 
					getParent.getInt(getParent.getColumnIndex("autostar")));
			
			//update reminder alarm
			myApp.setReminderAlarm(
					getParent.getLong(getParent.getColumnIndex("reminder_alarm")), 
					getParent.getInt(getParent.getColumnIndex("count")), 
					false);
			
			db.deleteCleared(getParent.getLong(0));//delete cleared parent

			// The child's fields come from the adapter's cursor field, not from a parameter, so
			// the cursor must still be on the clicked row.
			db.inserChild(
					cursor.getInt(cursor.getColumnIndex("count")), 
					cursor.getString(cursor.getColumnIndex("task_title")), 
					cursor.getLong(cursor.getColumnIndex("task_label")),  
					cursor.getLong(cursor.getColumnIndex("created_at")), 
					cursor.getLong(cursor.getColumnIndex("due_date")), 
					cursor.getInt(cursor.getColumnIndex("has_due_date_time")) == 1, 
					cursor.getInt(cursor.getColumnIndex("has_due_date")) == 1, 
					cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
					cursor.getString(cursor.getColumnIndex("notes")), 
					cursor.getInt(cursor.getColumnIndex("starred")) == 1,  
					0, 
					cursor.getInt(cursor.getColumnIndex("task_order")), 
					cursor.getString(cursor.getColumnIndex("rrule")), 
					newParentId, 
					cursor.getInt(cursor.getColumnIndex("reminder_code")), 
					cursor.getInt(cursor.getColumnIndex("autostar")));
				
			myApp.setReminderAlarm(
					cursor.getLong(cursor.getColumnIndex("reminder_alarm")), 
					cursor.getInt(cursor.getColumnIndex("count")), 
					true);
			
			db.deleteCleared(cursor.getLong(0));//delete cleared child
			
			// Siblings are found by the old parent id. After repointing, restoring one of them
			// later finds the parent through db.getTask and takes the parent-exists branch.
			Cursor getClearedChildren = db.getClearedForParent(parentId);
			
			for (i = 0; i < getClearedChildren.getCount(); i++) {
				
				db.updateClearedChildParentId(
						getClearedChildren.getLong(0), 
						newParentId);//child parentId replace
	
				getClearedChildren.moveToNext();
			}
			
			if(getClearedChildren != null)
				getClearedChildren.close();
			
			if(getParent != null)
				getParent.close();
		}
	}
}
