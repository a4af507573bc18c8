/*
 * Shows one task or subitem in a popup opened by an intent that carries its title, row id and a
 * child flag, and lets the user complete, star, edit or delete it. displayPopup loads the item row
 * and its page row into cursors kept in fields, which the listeners and buttons read later; it
 * runs on create and again for each new intent delivered to the running popup. Completing an item
 * that has a repeat rule does not close it: the code inserts a copy of the item (with its
 * subitems, for a list), moves the item's due date and reminder to the rule's next occurrence, and
 * re-arms its alarm. A parent needs confirmation first, because its subitems are completed or
 * copied with it. A broadcast receiver registered in onResume lets other code close the popup, and
 * the item's notification, keyed by its count column, is cleared when the user acts on it.
 */
package com.ixlavan.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import java.text.ParseException;
import java.util.TimeZone;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class PopupWindow extends Activity{
	
	DBAdapter db;
	TextView pageTitle,dueDate,subitems;
	LinearLayout pageHeader;
	/**
	 * getItem holds the shown row and is read without moving the cursor, so the adapter's queries
	 * must return cursors already on their row. Column 0 is used as the row id in every update. It
	 * is not re-queried after writes, so after a repeat advance it still holds the old values.
	 * getChildren is kept only for the parent delete dialog and is closed in onDestroy.
	 */
	Cursor getItem,getPage,getChildren;
	AlertDialog alertDialog;
	CheckBox checkBox;
	MyReceiver myReceiver;
	IntentFilter intentFilter;
	MyApplication myApp;
	/**
	 * Selects the subitem-table adapter methods instead of the task-table ones throughout.
	 */
	boolean isChild;
	long rowId;
	LayerDrawable bgDrawable;
	GradientDrawable shape;
	ImageView starred,repeatIcon;
	private final int DELETE_LIST_CONFIRMATION = 1000;
	private final int COMPLETE_PARENT_WARNING = 1001;
    private final int REPEATING_CHILD_WARNING = 1002;
	/**
	 * Set only for a task row whose isParent column is 1, and reset by each displayPopup.
	 * setCompleted and delete branch on it to warn about subitems.
	 */
	boolean isParent = false;
	boolean showingItem = false;
	String title;
	TextView titleTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slide-in entry, paired with the slide-out exit in finishFancy.
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
		setContentView(R.layout.popup);
		
		// The action that MyReceiver answers; the receiver is registered with this filter in
		// onResume.
		intentFilter = new IntentFilter("com.ixlavan.pages.finish.popup.activity");
		
		myApp = (MyApplication)getApplication();
		db = myApp.getAdapter();
		
		titleTextView = (TextView)findViewById(R.id.titleText);
		checkBox = (CheckBox)findViewById(R.id.checkbox);
		pageTitle = (TextView)findViewById(R.id.pageTitle);
		pageHeader = (LinearLayout)findViewById(R.id.popupHeaderContainer);
		dueDate = (TextView)findViewById(R.id.dueDate);
		starred = (ImageView)findViewById(R.id.starred);
		repeatIcon = (ImageView)findViewById(R.id.repeatIcon);
		subitems = (TextView)findViewById(R.id.subitems);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Also fires when setCompleted or the warning dialog change the box themselves;
	            // those calls re-enter setCompleted.
	            if(!showingItem) setCompleted(isChecked);
	        }
	    });
		
		starred.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Re-queries on each tap because getItem is not refreshed after updateStarred;
                // reading the old cursor would write the same value again on a second tap.
                if(getItem != null) getItem.close();
                if(isChild)getItem = db.getChild(rowId);
                else {
                    getItem = db.getTask(rowId);
                    isParent = (getItem.getInt(getItem.getColumnIndex("isParent")) == 1);
                }

                // A starred row becomes unstarred with the plain icon; otherwise it is starred and
                // the icon takes the page colour.
                if(getItem.getInt(getItem.getColumnIndex("starred")) == 1) {
                    starred.setImageResource(R.drawable.star);
                    if(isChild)db.updateChildStarred(getItem.getLong(0), false);
                    else db.updateStarred(getItem.getLong(0), false);
                }
                else {
                    starred.setImageDrawable(myApp.getColoredStar(getPage.getInt(getPage.getColumnIndex("page_color"))));
                    if(isChild)db.updateChildStarred(getItem.getLong(0),true);
                    else db.updateStarred(getItem.getLong(0),true);
                }
            }
        });
		
		displayPopup();
	}
	
	/**
	 * Advances a repeating list after the user confirms. duplicateList runs before the due date
	 * moves, so the copy keeps the current due date and reminder. isChild is false here, because
	 * only tasks can be parents.
	 */
	private void setRepeatParent() {
		long nextDueDate = getNextDueDate(getItem.getLong(0),isChild);
		if(nextDueDate > 0) {
		    duplicateList(getItem.getLong(0));
			db.updateDueDate(getItem.getLong(0), nextDueDate);
		    long nextReminderTime = getNextReminderTime(getItem.getLong(0),isChild);
		    db.updateReminderTime(getItem.getLong(0), nextReminderTime);
		    // The old alarm is cancelled and the new one set under the same count id, so a single
		    // alarm stays armed for the item.
		    myApp.cancelReminderAlarm(getItem.getInt(getItem.getColumnIndex("count")),isChild);
			myApp.setReminderAlarm(nextReminderTime,getItem.getInt(getItem.getColumnIndex("count")),isChild);
			if(getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1) {
				dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, nextDueDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			}
			else {
			    dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, nextDueDate, DateUtils.FORMAT_SHOW_DATE));
			}	

			dueDate.setTextColor(Colour.chartreuseColor());
            dueDate.setTypeface(dueDate.getTypeface(), Typeface.BOLD);
			titleTextView.setTextColor(Color.GRAY);
			// Disabling the box stops a second toggle until the popup is reopened, and also stops
			// onUserInteraction from cancelling the alarm just set.
			checkBox.setEnabled(false);
			
		}
		else {
			titleTextView.setTextColor(Color.BLACK);
			// No occurrence is left: the list is marked not completed. Its box was already reset
			// to unchecked before the dialog opened.
			db.updateCompleted(getItem.getLong(0), 0);
		}
	
	}
	
	/**
	 * Advances a repeating task or subitem in place. It does nothing when the rule column is null.
	 */
	private void setRepeat() {
		if(getItem.getString(getItem.getColumnIndex("rrule")) != null) {
			long nextDueDate = getNextDueDate(getItem.getLong(0),isChild);
			if(nextDueDate > 0) {
			    // The copy is inserted before the due date and reminder are moved, so it records
			    // the occurrence just completed.
			    duplicateTask(getItem.getLong(0),isChild);
				if(isChild) db.updateChildDueDate(getItem.getLong(0), nextDueDate);
				else db.updateDueDate(getItem.getLong(0), nextDueDate);
			    long nextReminderTime = getNextReminderTime(getItem.getLong(0),isChild);
			    if(isChild) db.updateChildReminderTime(getItem.getLong(0), nextReminderTime);
			    else db.updateReminderTime(getItem.getLong(0), nextReminderTime);
			    myApp.cancelReminderAlarm(getItem.getInt(getItem.getColumnIndex("count")),isChild);
				myApp.setReminderAlarm(nextReminderTime,getItem.getInt(getItem.getColumnIndex("count")),isChild);

				if(getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1) {
					dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, nextDueDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				}
				else {
					dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, nextDueDate, DateUtils.FORMAT_SHOW_DATE));
				}	

                dueDate.setTextColor(Colour.chartreuseColor());
                dueDate.setTypeface(dueDate.getTypeface(), Typeface.BOLD);
				titleTextView.setTextColor(Color.GRAY);
				checkBox.setEnabled(false);

			}
			else {
				// The rule has no further date, so the item is completed like a plain one, with
				// the current time as its completed date.
				titleTextView.setTextColor(Color.GRAY);
				if(isChild)db.updateChildCompleted(getItem.getLong(0), System.currentTimeMillis());
				else if(isParent) {
					checkBox.setChecked(false);
					titleTextView.setTextColor(Color.BLACK);
					showSubItemWarning();
				}
				else db.updateCompleted(getItem.getLong(0), System.currentTimeMillis());
			}
		}
	}
	
	 /**
	  * Handles a user change of the checkbox. Checking a repeating item advances it, checking a
	  * parent goes through a warning dialog, and checking anything else stores the current time as
	  * its completed date.
	  */
	 private void setCompleted(boolean isChecked) {
        if(isChecked) {
            if(getItem.getString(getItem.getColumnIndex("rrule")) != null) {
                if(isParent) {
                	// Resetting the box re-enters this method with false, which writes 0 as
                	// completed before the dialog decides the outcome.
                	checkBox.setChecked(false);
                	titleTextView.setTextColor(Color.BLACK);
                	// A list with any repeating subitem is refused outright; otherwise the user
                	// confirms completing or advancing it with its subitems.
                	if(childDoesRepeat()) showRepeatingChildWarning();
                	else showSubItemWarning();
                }
                else setRepeat();
            }
            else {
                titleTextView.setTextColor(Color.GRAY);
                if(isChild)db.updateChildCompleted(getItem.getLong(0), System.currentTimeMillis());
                else if(isParent) {
                    checkBox.setChecked(false);
                    titleTextView.setTextColor(Color.BLACK);
                    showSubItemWarning();
                }
                else db.updateCompleted(getItem.getLong(0), System.currentTimeMillis());
            }
        }
        else {
        	// A 0 completed date marks the item open again. An advanced repeating item cannot
        	// reach this branch, because its box has been disabled.
        	titleTextView.setTextColor(Color.BLACK);
            if(isChild)db.updateChildCompleted(getItem.getLong(0),0);
            else db.updateCompleted(getItem.getLong(0),0);
        }
    }

    /**
     * Shows a notice with only an OK button, which changes nothing; the caller has already
     * unchecked the box.
     */
    private void showRepeatingChildWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setMessage("A list with a repeating subitem cannot be marked as completed");
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
	
	/**
	 * Confirms completing a parent. On continue, a repeating list is advanced; otherwise the
	 * parent and each subitem get the same completed time.
	 */
	private void showSubItemWarning() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
		// The count is queried by rowId from the intent, which is the same row as getItem.
		builder.setMessage("This will also mark "+getSubItemCount() + " subitems as completed");
		builder.setPositiveButton(getString(R.string.continue_), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if(getItem.getString(getItem.getColumnIndex("rrule")) != null) setRepeatParent();
		    	else {
		    		// Checked as a plain item, so the handler does not reset the box and ask again.
		    		isParent = false;
		    		checkBox.setChecked(true);
		    		isParent = true;
		    		titleTextView.setTextColor(Color.GRAY);
		    		long completedTime = System.currentTimeMillis();
		    		db.updateCompleted(getItem.getLong(0),completedTime );
		    		// A local cursor that shadows the field. The loop reads from the first row
		    		// onward, relying on the adapter positioning it there.
		    		Cursor getChildren = db.getAllChildrenForParent(getItem.getLong(0));
                    for(int x=0;x<getChildren.getCount();x++) {
                    	db.updateChildCompleted(getChildren.getLong(0),completedTime);
                    	getChildren.moveToNext();
                    }
                    if(getChildren != null) getChildren.close();
		    	}
		    }
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		});
		
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Uses the starred column of the cached row; the star click handler re-queries instead,
	 * because this cursor can be stale.
	 */
	private void setStar() {
		if(getItem.getInt(getItem.getColumnIndex("starred")) == 1) 
			starred.setImageDrawable(myApp.getColoredStar(getPage.getInt(getPage.getColumnIndex("page_color"))));
		else starred.setImageResource(R.drawable.star);
	}
	
	/**
	 * Reloads everything from the current intent. It is called from onCreate and from onNewIntent,
	 * so any cursors already held are closed before they are replaced.
	 */
	private void displayPopup() {
		title = getIntent().getStringExtra("title");
		// Without extras the popup looks up row 0 in the task table.
		rowId = getIntent().getLongExtra("rowId", 0);
		isChild = getIntent().getBooleanExtra("isChild",false);
		isParent = false;
		if(getItem != null) getItem.close();
		if(isChild)getItem = db.getChild(rowId);
		else { 
			getItem = db.getTask(rowId);
			isParent = (getItem.getInt(getItem.getColumnIndex("isParent")) == 1);
		}
		if(getPage != null) getPage.close();
		// The page row is found through the item's task_label column and supplies the header
		// colour, the page title and the star colour.
		getPage = db.getPage(getItem.getLong(getItem.getColumnIndex("task_label")));

		setPageHeader(getPage.getInt(getPage.getColumnIndex("page_color")));
		pageTitle.setText(getPage.getString(getPage.getColumnIndex("page_title")));
		titleTextView.setText(title);
		
		// A due_date of 0 or less is shown as no due date. has_due_date_time decides whether the
		// time of day is printed.
		if(getItem.getLong(getItem.getColumnIndex("due_date")) > 0) {
			if(getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1) {
				dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, getItem.getLong(getItem.getColumnIndex("due_date")), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			}
			else {
			    dueDate.setText("Due date: "+DateUtils.formatDateTime(PopupWindow.this, getItem.getLong(getItem.getColumnIndex("due_date")), DateUtils.FORMAT_SHOW_DATE));
			}	
	    
		}
		else dueDate.setText("Due date: None");
		// A repeating item advanced earlier in this popup left these changed; subitems keeps the
		// layout's default colour.
		dueDate.setTextColor(subitems.getTextColors());
		dueDate.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		checkBox.setEnabled(true);

		// The change listener set in onCreate is already attached; showingItem keeps it from
		// running setCompleted, so showing the stored state changes nothing.
		showingItem = true;
		if(getItem.getLong(getItem.getColumnIndex("completed_date")) > 0) {
			checkBox.setChecked(true);
		}
		else checkBox.setChecked(false);
		showingItem = false;
		titleTextView.setTextColor(checkBox.isChecked() ? Color.GRAY : Color.BLACK);
		
		// A non-null rule is what marks an item as repeating everywhere in this class.
		if(getItem.getString(getItem.getColumnIndex("rrule")) != null) {
			repeatIcon.setVisibility(View.VISIBLE);
		}
		else repeatIcon.setVisibility(View.GONE);
		
		setStar();
		
		// Only parents show a subitem count, which takes a fresh query on each display.
		if(isParent) {
			subitems.setText(getSubItemCount() + " subitems");
			subitems.setVisibility(View.VISIBLE);
		}
		else subitems.setVisibility(View.GONE);

	}

    /**
     * Scans every subitem of the shown parent and reports whether any has a non-null rule. A
     * parent with no subitems gives false.
     */
    private boolean childDoesRepeat() {
        boolean doesRepeat = false;
        Cursor getChildren = db.getAllChildrenForParent(getItem.getLong(0));
        for(int x=0;x<getChildren.getCount();x++) {
            if(getChildren.getString(getChildren.getColumnIndex("rrule")) != null)
                doesRepeat = true;

            getChildren.moveToNext();
        }
        getChildren.close();
        return doesRepeat;
    }
	
	/**
	 * Counts the subitems under rowId with a fresh query, giving 0 when there are none.
	 */
	private int getSubItemCount() {
		int childCount;
		Cursor getChildren = db.getAllChildrenForParent(rowId);
		childCount = getChildren.getCount();
		getChildren.close();
		return childCount;
	}

	/**
	 * The header background must be a LayerDrawable with a GradientDrawable layer whose id is
	 * R.id.shape, otherwise the casts throw. The colour change alters that drawable in place.
	 */
	private void setPageHeader(int color) {
		bgDrawable = (LayerDrawable)pageHeader.getBackground();
		shape = (GradientDrawable)bgDrawable.findDrawableByLayerId(R.id.shape);
		shape.setColor(color);	
	}
	
	/**
	 * A subitem is deleted at once, a parent only after confirmation together with its subitems,
	 * and a plain task at once.
	 */
	public void delete(View v) {
	
		if(isChild) {
			db.deleteChild(rowId);
			// The last subitem gone, its parent is a plain item again.
			long parentId = getItem.getLong(getItem.getColumnIndex("parentId"));
			Cursor siblings = db.getAllChildrenForParent(parentId);
			if(siblings.getCount() == 0) db.updateParent(parentId, false);
			siblings.close();
			clearNotification();
			finishFancy();
		}
		else if(isParent) {
			// Kept in a field because the dialog callback reads it later; onDestroy closes it.
			getChildren = db.getAllChildrenForParent(rowId);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
			builder.setMessage("This will also delete children");
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
		     		// The subitems are deleted first and the task last, all inside the OK handler,
		     		// so cancelling leaves everything in place.
		     		for(int x=0;x<getChildren.getCount();x++) {
  	    	 		  	db.deleteChild(getChildren.getLong(0));
  	    	 		  	getChildren.moveToNext();
  	    	 		}
		     		db.deleteTask(rowId);
					clearNotification();
					finishFancy();
			    }
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			
			alertDialog = builder.create();
			alertDialog.show();
			
		}
		else {
			db.deleteTask(rowId);
			clearNotification();
			finishFancy();
		}			
	}
	
	/**
	 * Opens MainActivity in edit mode for the row, then always closes the popup without the slide
	 * animation.
	 */
	public void edit(View v) {
		// A fresh query checks the row still exists, since it may have been deleted after the
		// popup was shown; only then is the editor opened and the notification cleared.
		Cursor checkIfExists = isChild ? db.getChild(rowId) : db.getTask(rowId);
		if(checkIfExists.getCount() > 0) {
			Intent edit = new Intent(PopupWindow.this,MainActivity.class);
			edit.putExtra("edit", true);
			edit.putExtra("child_table", isChild);
			edit.putExtra("labelRowId", getItem.getLong(getItem.getColumnIndex("task_label")));
			edit.putExtra("rowId", rowId);
			startActivity(edit);
			clearNotification();
		}
		else Toast.makeText(getApplicationContext(), "Item not found", Toast.LENGTH_SHORT).show();
		checkIfExists.close();
		finish();
	}
	
	public void cancel(View v) {
		clearNotification();
		finishFancy();
	}
	
	/**
	 * The notification id is the item's count column, the same value used with setReminderAlarm
	 * and cancelReminderAlarm.
	 */
	public void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) 
			getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(getItem.getInt(getItem.getColumnIndex("count")));
	}
	
	/**
	 * The exit transition has to be set right after finish() to replace the default one with the
	 * slide-down.
	 */
	private void finishFancy() {
		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
	}
	
	@Override
	public void onBackPressed() {
		finishFancy();
		// The superclass call also finishes the activity; finishing a second time changes nothing.
		super.onBackPressed();
	}
	
	@Override
	public void onUserInteraction() {
		// Any touch in the popup cancels the pending reminder alarm for this item, unless the box
		// was disabled because the item was just advanced and its next alarm set.
		if(checkBox.isEnabled()) myApp.cancelReminderAlarm(getItem.getInt(getItem.getColumnIndex("count")),isChild);
		super.onUserInteraction();
	}
	
	@Override
	protected void onDestroy() {
		// Closes all three cursor fields, then unregisters the receiver.
		if(getItem != null) getItem.close();
		if(getChildren != null) getChildren.close();
		if(getPage != null) getPage.close();
		// The catch covers a receiver that was never registered or that onNewIntent has already
		// removed.
		try {
			unregisterReceiver(myReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered once and kept while paused, so the app opening on top still closes the popup.
		if(myReceiver == null) {
			myReceiver = new MyReceiver();
			registerReceiver(myReceiver,intentFilter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes any open confirmation when the popup stops being visible, since its buttons act
		// on this item's cursor.
		if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
	}
	
	/**
	 * Finishes the popup for any broadcast that matches intentFilter, using the default exit
	 * animation rather than the slide.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
				finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must run before displayPopup, because displayPopup reads its extras through
		// getIntent().
		setIntent(intent);
		try {
			unregisterReceiver(myReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		// Clearing the reference makes the next onResume register a new receiver.
		myReceiver = null;
		displayPopup();
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.popup_window, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the row again and inserts a copy under a new count from myApp.getCount(). Title, page,
	 * dates, reminder, notes, order, reminder code and autostar are copied, and parent links are
	 * copied too. The fresh read closes its own cursor and leaves the getItem field untouched.
	 */
	private void duplicateTask(long rowId,boolean isChild) {
		Cursor getItem;
		if(isChild) {
			getItem = db.getChild(rowId);
			db.inserChild(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")),
					getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")),
					getItem.getLong(getItem.getColumnIndex("due_date")), (getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1),
					(getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1), getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
					getItem.getString(getItem.getColumnIndex("notes")), false, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null,
					getItem.getLong(getItem.getColumnIndex("parentId")), getItem.getInt(getItem.getColumnIndex("reminder_code")),
                    getItem.getInt(getItem.getColumnIndex("autostar")));
		}
		else {
			getItem = db.getTask(rowId);
			db.inserTask(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")),
					getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")),
					getItem.getLong(getItem.getColumnIndex("due_date")), (getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1),
					(getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1), getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
					getItem.getString(getItem.getColumnIndex("notes")), false, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null,
					(getItem.getInt(getItem.getColumnIndex("isParent")) == 1), (getItem.getInt(getItem.getColumnIndex("showChildren")) == 1),
					getItem.getInt(getItem.getColumnIndex("reminder_code")),
                    getItem.getInt(getItem.getColumnIndex("autostar")));
		}
		getItem.close();
	}

	private void duplicateList(long rowId) {
		Cursor getItem;
		
		getItem = db.getTask(rowId);
		// The new task's id is kept so that each subitem copy is attached to the copy of the list;
		// the copy's showChildren is false.
		long newParent = db.inserTask(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")),
				getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")),
				getItem.getLong(getItem.getColumnIndex("due_date")), (getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1),
				(getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1), getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
				getItem.getString(getItem.getColumnIndex("notes")), false, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null,
				(getItem.getInt(getItem.getColumnIndex("isParent")) == 1), false,
				getItem.getInt(getItem.getColumnIndex("reminder_code")),
                getItem.getInt(getItem.getColumnIndex("autostar")));
		
		Cursor getChildren = db.getAllChildrenForParent(rowId);
		for(int x=0;x<getChildren.getCount();x++) {
			db.inserChild(myApp.getCount(), getChildren.getString(getChildren.getColumnIndex("task_title")),
					getChildren.getLong(getChildren.getColumnIndex("task_label")), getChildren.getLong(getChildren.getColumnIndex("created_at")),
					getChildren.getLong(getChildren.getColumnIndex("due_date")), (getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1),
					(getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1), getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
					getChildren.getString(getChildren.getColumnIndex("notes")), false, System.currentTimeMillis(), getChildren.getInt(getChildren.getColumnIndex("task_order")), null,
					newParent, getChildren.getInt(getChildren.getColumnIndex("reminder_code")),
                    getChildren.getInt(getChildren.getColumnIndex("autostar")));
	
			// After each copy is inserted, the original subitem that stays with the advancing list
			// loses its due date, time flag, autostar, reminder code (set to -1) and reminder
			// time. Only the copies keep them.
			db.updateChildDueDate(getChildren.getLong(0), 0);
	        db.updateChildDueDateTime(getChildren.getLong(0),false);
	        db.updateChildAutoStar(getChildren.getLong(0),0);
	        db.updateChildReminderCode(getChildren.getLong(0),-1);
	        db.updateChildReminderTime(getChildren.getLong(0),0);
			getChildren.moveToNext();
		}
		getItem.close();
		getChildren.close();
	}
	
	/**
	 * Returns the first occurrence of the item's rule that falls after the day of its current due
	 * date, at the old due time of day, or 0 when there is none. The rule column must not be null,
	 * because it is split on semicolons to find UNTIL.
	 */
	private long getNextDueDate(long rowId, boolean isChild) {
		
		Cursor getItem;
		if(isChild)getItem = db.getChild(rowId);
		else getItem = db.getTask(rowId);
		long nextDueDate = 0;
		long oldDueDate = getItem.getLong(getItem.getColumnIndex("due_date"));
		long createdAt = getItem.getLong(getItem.getColumnIndex("created_at"));
		
	    DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
		// Iteration starts on the creation day, and occurrences are skipped until one falls after
		// the old due day.
		LocalDate start = new LocalDate(createdAt, dtz);

		String rrule = getItem.getString(getItem.getColumnIndex("rrule"));

		String[] entries = rrule.split(";");
		long endDate = 0;
		boolean hasEndDate = false;
		for(int x=0;x<entries.length;x++) {
		 	System.out.println("Entry = "+entries[x]);
			if(entries[x].startsWith("UNTIL=")) {
				System.out.println(entries[x].substring(6));
				hasEndDate = true;
				Time mTime = new Time();
	    		// The UNTIL value is parsed with android's Time and becomes endDate in
	    		// milliseconds; hasEndDate enables the check below.
	    		mTime.parse(entries[x].substring(6));
				endDate = mTime.toMillis(false);
			}
		}

		// The stored rule has no RRULE: prefix, so one is added for the iterable factory.
		rrule = "RRULE:"+rrule;

		try {

			Iterable<LocalDate> it = LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true);

			for (LocalDate date : it) {
				int year = date.get(DateTimeFieldType.year());
				int month = date.get(DateTimeFieldType.monthOfYear());
				int day = date.get(DateTimeFieldType.dayOfMonth());

                // The occurrence supplies the year, month and day, and the old due date supplies
                // the hour and minute. Seconds and milliseconds keep the current time's values
                // from Calendar.getInstance.
                java.util.Calendar mCal = java.util.Calendar.getInstance();
                mCal.set(java.util.Calendar.YEAR, year);
                mCal.set(java.util.Calendar.MONTH, month-1);
                mCal.set(java.util.Calendar.DATE, day);

                java.util.Calendar oldCal = java.util.Calendar.getInstance();
                oldCal.setTimeInMillis(oldDueDate);

                mCal.set(java.util.Calendar.HOUR_OF_DAY,oldCal.get(java.util.Calendar.HOUR_OF_DAY));
                mCal.set(java.util.Calendar.MINUTE,oldCal.get(java.util.Calendar.MINUTE));

                // This is checked before the due-date test, so reaching an occurrence past UNTIL
                // returns 0, which callers treat as no next date.
                if(hasEndDate && date.isAfter(new LocalDate(endDate))){
                	getItem.close();
                	return 0;
				}

				// For example, with FREQ=WEEKLY, an item created on a Monday and due the next
				// Monday at 09:30 yields the creation day, then the due day (not after it), then
				// the Monday after, which is returned at 09:30.
				if(date.isAfter(new LocalDate(oldDueDate))){
					nextDueDate = mCal.getTimeInMillis();
					break;
				}

			}

		} catch (ParseException e) {e.printStackTrace();}

        // With autostar set, the row is starred only if the new date is today and unstarred
        // otherwise, including when the result is 0.
        if(getItem.getInt(getItem.getColumnIndex("autostar")) > 0) {
            if(DateUtils.isToday(nextDueDate)) {
                if(isChild)db.updateChildStarred(rowId, true);
                else db.updateStarred(rowId, true);
            }
            else {
                if(isChild)db.updateChildStarred(rowId, false);
                else db.updateStarred(rowId, false);
            }
        }
        getItem.close();

		return nextDueDate;
	}
	
/**
 * Moves the reminder to the rule's occurrence after the current alarm's day, keeping the alarm's
 * time of day. It returns 0 when the iteration gives fewer than two dates or the rule fails to
 * parse.
 */
private long getNextReminderTime(long rowId,boolean isChild) {
		
		DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
		LocalDate start;
		long nextAlarmTime = 0;
		long currentAlarmTime;
		int counter = 0;
		Cursor getItem;
		if(isChild) getItem = db.getChild(rowId);
		else getItem = db.getTask(rowId);
		String rrule = getItem.getString(getItem.getColumnIndex("rrule"));
		rrule = "RRULE:"+rrule;
		currentAlarmTime = getItem.getLong(getItem.getColumnIndex("reminder_alarm"));
        // The iteration starts on the current alarm's local day, not on the creation day as in
        // getNextDueDate.
        start = new LocalDate(currentAlarmTime, dtz);
		getItem.close();
		
		try {
			
			// the second occurrence is the next one after the current alarm
			for (LocalDate date : LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true)) {
				
				if(++counter > 2)break;
				
				// The calendar starts from the old alarm, so only the date is replaced. For
				// example, a weekly rule and an alarm on a Tuesday at 08:00 give the next Tuesday
				// at 08:00.
				if(counter == 2) {
                    int year = date.get(DateTimeFieldType.year());
                    int month = date.get(DateTimeFieldType.monthOfYear());
                    int day = date.get(DateTimeFieldType.dayOfMonth());
                    java.util.Calendar mCal = java.util.Calendar.getInstance();
                    mCal.setTimeInMillis(currentAlarmTime);
                    mCal.set(java.util.Calendar.YEAR,year);
                    mCal.set(java.util.Calendar.MONTH,month - 1);
                    mCal.set(java.util.Calendar.DATE,day);

                    nextAlarmTime = mCal.getTimeInMillis();
                }
			}
		} catch (ParseException e) {
			System.out.println("Error rescheduling reminder");
			e.printStackTrace();
		}

		return nextAlarmTime;
	}

}
