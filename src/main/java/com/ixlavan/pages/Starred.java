/*
 * Lists the starred, uncompleted tasks of every page and lets the user open, star, unstar and
 * complete them. Constructing a SimpleAdapter reloads the static mData from the database, so
 * onResume's fillData and the adapter's resetAdapter both refresh the screen by installing a new
 * adapter. Star and checkbox taps write to the database at once, then post a delayed step that may
 * move completed rows to the cleared table and rebuilds the list only while the refresh flag set
 * in onResume holds. Completing a repeating task that has a later occurrence stores a completed
 * copy and moves the original to its next RRULE date.
 */
package com.ixlavan.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class Starred extends BaseActivity {
	/**
	 * Static, so the activity's click and scroll handlers and every adapter instance share one
	 * list. Each new SimpleAdapter clears and refills it in updateDataSet, and ListView positions
	 * index it directly.
	 */
	private static ArrayList<TaskObjectStarred> mData = new ArrayList<TaskObjectStarred>();
	private MyApplication myApp;
	private TextView titleText, pinnedText;
	/**
	 * Scroll position saved from the list just before a new adapter is set and restored right
	 * after, so a reload does not jump back to the top.
	 */
	private Parcelable state;
	/**
	 * Replaced by fillData and by the adapter's resetAdapter; each replacement rebuilds mData as a
	 * side effect of construction.
	 */
	private static SimpleAdapter listAdapter;
	private DragSortListView list;
	private DBAdapter db;
	private int pageColor;
	private String pageTitle;
	private final int MUTE_ALERTS_INFO = 100;
	private ImageView mute, previous;
	/**
	 * Holds whichever dialog was shown last, either the mute explanation or the repeating-subitem
	 * warning, so onPause can dismiss it.
	 */
	AlertDialog alertDialog;
	/**
	 * True from onResume to onPause. Delayed refresh work checks it so that the list is rebuilt
	 * only while the activity is in the foreground; the database changes made by that work still
	 * happen while it is false.
	 */
	private boolean refresh = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_starred);
		
		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();
		titleText = (TextView) findViewById(R.id.textView1);
		pinnedText = (TextView) findViewById(R.id.pinnedText);
		previous = (ImageView) findViewById(R.id.previous);
		mute = (ImageView) findViewById(R.id.mute_reminders);
		
        pinnedText.setTypeface(MyApplication.robotoCondensed);

		list = (DragSortListView) findViewById(R.id.listView1);
		// Rows cannot be dragged, so the order shown is the one updateDataSet builds from each
		// page's sort setting.
		list.setDragEnabled(false);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is mapped from the clicked view and used to index mData, the same
				// list the adapter reads, so the row and the task line up.
				int mPos = list.getPositionForView(view);
				TaskObjectStarred mTask = mData.get(mPos);
				boolean isChild = false;
				// EditTask has to know which table the row id belongs to: child_table is true for
				// subitems, which the database adapter reads and writes through separate child
				// calls.
				Intent viewTask = new Intent(Starred.this, EditTask.class);
				if (mTask.isChild())
					isChild = true;
				viewTask.putExtra("rowId", mTask.getRowId());
				viewTask.putExtra("child_table", isChild);
				viewTask.putExtra("labelRowId", mTask.getPage());
				startActivity(viewTask);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

			}
		});
		
		pinnedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen page is passed back through MyApplication's static fields rather than
				// a result intent. The tag was set by the scroll listener to the first visible
				// row's page, and it must be a boxed Integer for this cast to succeed.
				MyApplication.pageSelected = true;
				MyApplication.pageSelectedPosition = (Integer) v.getTag();
				finish();
				overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);

			}
		});
		
		mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explanation appears on every tap until the user presses the got-it button,
                // which stores false; the neutral button leaves the flag, so the dialog shows
                // again next time. The mute toggle below runs whether or not the dialog appears.
                if (myApp.getBoolean("show_mute_alerts_info_starred", true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Starred.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("This option allows silencing alerts and suppressing popup window for all pages (same as in settings menu)" +
                            "\n\nIndividual pages can be silenced with the same icon in the upper left corner of respective page");
                    builder.setPositiveButton((getString(R.string.got_it)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            myApp.putBoolean("show_mute_alerts_info_starred", false);
                        }
                    });
                    builder.setNeutralButton((getString(R.string.show_next_time)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();
                }

                // Flips the app-wide display_reminders setting. An unset value counts as true, so
                // the first tap turns reminders off; the icon is then redrawn to match.
                if (myApp.getBoolean("display_reminders", true))
                    myApp.putBoolean("display_reminders", false);
                else
                    myApp.putBoolean("display_reminders", true);
                setReminderAlertIcon();
            }
        });
		
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFancy();
			}
		});
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the pinned bar showing the page of the top visible row. Every row carries
                // its page's title, color and page value, so no search for the page row is needed:
                // with rows [Work page row, task A, task B] and task B at the top, the bar shows
                // Work in Work's color. An empty list hides the bar.
                if(mData.size()>0) {
                    TaskObjectStarred mTask = mData.get(firstVisibleItem);
                    pinnedText.setText(mTask.getPageTitle());
                    pinnedText.setBackgroundColor(mTask.getHeaderColor());
                    pinnedText.setTag(mTask.getPage());
                    pinnedText.setVisibility(View.VISIBLE);
                }
                else pinnedText.setVisibility(View.GONE);
            }

        });
		
		list.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves long presses unconsumed.
				return false;
			}
        });
		
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onResume rereads the starred page title and color preferences, so whatever
				// EditPageTitle changes appears on return.
				Intent editPageTitle = new Intent(Starred.this, EditPageTitle.class);
				editPageTitle.putExtra("starredPage", true);
				startActivity(editPageTitle);
				overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
			}
		});
	}
	
	/**
	 * Shows the unmute icon while reminders are on, which is the default, and the mute icon once
	 * they are off.
	 */
	private void setReminderAlertIcon() {
        if (myApp.getBoolean("display_reminders", true))
            mute.setImageResource(R.drawable.ic_unmute_light);
        else
            mute.setImageResource(R.drawable.ic_mute_light);
    }
	
	/**
	 * Refreshes the screen by creating a new SimpleAdapter, whose constructor rebuilds mData; the
	 * scroll state is captured before setAdapter replaces the rows and is restored afterwards.
	 */
	private void fillData() {
		Cursor getTasks = db.getAllStarredTasks();
		startManagingCursor(getTasks);
		
		listAdapter = new SimpleAdapter(this, R.layout.starred_list_row, R.id.textView1, list);
		
        state = list.onSaveInstanceState();
        list.setAdapter(listAdapter);
    	
        if (state != null)
        	list.onRestoreInstanceState(state);
	}
	
	/**
	 * Leaves with a downward slide; the back arrow and the back key both end here.
	 */
	private void finishFancy() {
		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
	}

	@Override
	protected void onResume() {
		// Set before fillData, so refreshes posted from now on may rebuild the list again.
		refresh = true;
		pageTitle = myApp.getString("starredPageTitle", getResources().getString(R.string.starred));
		pageColor = myApp.getInt("starredPageColor", Colour.midnightBlueColor());
		LinearLayout pageHeader = (LinearLayout) findViewById(R.id.pageHeader);
		GradientDrawable shape;
		LayerDrawable ld;
		// The header background must be a LayerDrawable whose shape_id layer is a
		// GradientDrawable, or these casts throw; only that layer is recolored with the page
		// color.
		ld = (LayerDrawable) pageHeader.getBackground();
		shape =  (GradientDrawable) ld.findDrawableByLayerId(R.id.shape_id);
		shape.setColor(pageColor);
        titleText.setText(pageTitle);

		// Reloading on every resume picks up edits made in EditTask or on other pages while this
		// activity was in the background.
		fillData();

        setReminderAlertIcon();
		super.onResume();
	}
	
	/**
	 * Moves a dragged row and fixes its table and parent. itemBelow is the row that will sit
	 * directly under the task after the move: moving down from 1 to 3 removes index 1, so the old
	 * index 4 lands just below index 3; moving up, the row now at to is pushed down under the
	 * task; when to is the last index, the current last row is used.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
    		TaskObjectStarred task = mData.get(from);
    		TaskObjectStarred itemBelow;
        	
    		if (to == mData.size()-1)
    			itemBelow = mData.get(to);
    		else if (from > to)
    			itemBelow = mData.get(to);
    		else
    			itemBelow = mData.get(to+1);
        	
    		// A parent is never placed directly above a subitem, because lists cannot nest; such a
    		// drop changes nothing.
    		if (!task.isParent() || !itemBelow.isChild()) {
    			// Landing above a subitem makes the task a subitem of that row's parent. An
    			// existing subitem only gets its parent id changed, while a top-level task is
    			// copied into the subitem table with order to, its original row is deleted, and
    			// the in-memory object switches to the new row id.
    			if (itemBelow.isChild()) {
            		if (task.isChild()) {
            			if (task.getParentId() != itemBelow.getParentId())
                			db.updateParentId(task.getRowId(), itemBelow.getParentId());
            		}
            		else {
            			Cursor getTask = db.getTask(task.getRowId());
            			if (getTask.getCount() > 0) {
            				long rowId = db.inserChild(getTask.getInt(getTask.getColumnIndex("count")), 
        							getTask.getString(getTask.getColumnIndex("task_title")), 
        							getTask.getLong(getTask.getColumnIndex("task_label")), 
        							getTask.getLong(getTask.getColumnIndex("created_at")),
        							getTask.getLong(getTask.getColumnIndex("due_date")),
        							getTask.getInt(getTask.getColumnIndex("has_due_date_time")) == 1,
        							getTask.getInt(getTask.getColumnIndex("has_due_date")) == 1,
        							getTask.getLong(getTask.getColumnIndex("reminder_alarm")),
        							getTask.getString(getTask.getColumnIndex("notes")),
        							getTask.getInt(getTask.getColumnIndex("starred")) == 1,
        							getTask.getLong(getTask.getColumnIndex("completed_date")), 
       								to,
        							getTask.getString(getTask.getColumnIndex("rrule")), 
        							itemBelow.getParentId(),
        							getTask.getInt(getTask.getColumnIndex("reminder_code")),
        							getTask.getInt(getTask.getColumnIndex("autostar")));
            				db.deleteTask(getTask.getLong(0));
            				
            				task.setChild(true);
                    		task.setRowId(rowId);
                    		getTask.close();
            			}
            		}
    			}
    			else if (task.isChild()) {
            		Cursor getChild = db.getChild(task.getRowId());
            		long rowId = db.inserTask(getChild.getInt(getChild.getColumnIndex("count")), 
           										getChild.getString(getChild.getColumnIndex("task_title")), 
        										getChild.getLong(getChild.getColumnIndex("task_label")), 
        										getChild.getLong(getChild.getColumnIndex("created_at")),
    											getChild.getLong(getChild.getColumnIndex("due_date")),
    											getChild.getInt(getChild.getColumnIndex("has_due_date_time")) == 1,
    											getChild.getInt(getChild.getColumnIndex("has_due_date")) == 1,
    											getChild.getLong(getChild.getColumnIndex("reminder_alarm")),
    											getChild.getString(getChild.getColumnIndex("notes")),
    											getChild.getInt(getChild.getColumnIndex("starred")) == 1,
    											getChild.getLong(getChild.getColumnIndex("completed_date")), 
    											to,
    											getChild.getString(getChild.getColumnIndex("rrule")), 
    											false,
    											false,
    											getChild.getInt(getChild.getColumnIndex("reminder_code")),
    											getChild.getInt(getChild.getColumnIndex("autostar")));
            		
       				db.deleteChild(getChild.getLong(0));
            		
            		task.setChild(false);
            		task.setRowId(rowId);
            		
            		// getParentId still returns the old parent here, which is the list to check;
            		// if it has no subitems left, it loses its parent flag.
            		getChild = db.getAllChildrenForParent(task.getParentId());
            		
            		if (getChild.getCount() == 0)
    					db.updateParent(task.getParentId(), false);
            		
            		getChild.close();
            	}
            	
            	// The in-memory list is reordered first, then each row's index is written as its
            	// order, into the subitem or the task table according to the row's kind.
            	mData.remove(task);
            	mData.add(to, task);
            	
            	int size = mData.size();
            	for (int x = 0; x < size; x++) {
            		task = mData.get(x);
            		
            		if (task.isChild())
            			db.updateChildOrder(task.getRowId(), x);
            		else
            			db.updateOrder(task.getRowId(), x);
            	}
            	
            	// Reloads from the database so the list reflects the new parents and orders.
            	fillData();
    		}
        }
    };

	@Override
	protected void onPause() {
		// Cleared first so that delayed work posted by the adapter stops rebuilding the list while
		// paused; an open dialog is dismissed so its window does not outlive the activity's.
		refresh = false;
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onStop() {
		myApp.putInt("last_page_visited",-1);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.starred, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finishFancy runs and the key still goes to super, so the default back handling sees
			// an activity that is already finishing.
			finishFancy();
	    }
		
	    return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Caches a row's views per inflated layout. Which fields get filled depends on the view type:
	 * HEADER rows fill only title, PINNED rows title and headerContainer, and only PARENT rows
	 * fill rowContainer, so binding code may touch only the fields of its own type.
	 */
	public static class ViewHolder {
		public TextView title;
		public RelativeTimeTextView dueDate;
		public CheckBox mCheckBox;
		public ImageView notesIcon, alarmIcon, repeat, starred;
		public View listDivider;
		public LinearLayout titleContainer, iconContainer, headerContainer, rowContainer;
	}

	/**
	 * Serves the rows of the static mData: getCount and getItem read it instead of ArrayAdapter's
	 * own list, and every instance reloads it in its constructor, so replacing the adapter is how
	 * the list is refreshed.
	 */
	class SimpleAdapter extends ArrayAdapter<TaskObjectStarred> {
		LayoutInflater mInflater;
		ListView list;
		Context context;
		/**
		 * refreshHandler carries the debounced refreshRunnable. completeParentHandler carries
		 * pending list completions, each posted with its task as token so that one list's pending
		 * work can be cancelled on its own.
		 */
		Handler refreshHandler;
        private Handler completeParentHandler;

		MyApplication myApp;
		private Parcelable state;
		SimpleDateFormat format = new SimpleDateFormat("E MMM d, h:mm a"); 
		/**
		 * ListView recycles views by type, so TYPE_MAX_COUNT must equal the number of type
		 * constants, and each constant must lie between 0 and TYPE_MAX_COUNT - 1.
		 */
		private static final int TYPE_MAX_COUNT = 5;
		private static final int CHILD = 0, PARENT = 1, NORMAL = 2, PINNED = 3, HEADER = 4;
		/**
		 * Collects the rows of the page being read, so the page row is added only when at least
		 * one task of that page qualifies.
		 */
		private ArrayList<TaskObjectStarred> tempHolder = new ArrayList<TaskObjectStarred>();
        /**
         * today is fixed when the adapter is built, and due-date colors use it until the next
         * rebuild creates a new adapter. dueDate is overwritten by each row that is bound.
         */
        LocalDate today, dueDate;
        Runnable refreshRunnable;
        /**
         * Cursors kept as fields; getTasks and getChildren are overwritten for every page and
         * every parent while loading.
         */
        Cursor pages, getTasks, getChildren;
        DBAdapter db;

		/**
		 * updateDataSet runs from here, so db, list and context must be assigned before it; today
		 * and the handlers are used only later, when rows are bound or tapped.
		 */
		public SimpleAdapter(Context context, int resource, int textViewResourceId, ListView list) {
			super(context, resource, textViewResourceId);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
			this.context = context;
			myApp = (MyApplication) context.getApplicationContext();
            db = myApp.getAdapter();
			updateDataSet();

            today = new LocalDate();

            refreshHandler = new Handler();
            completeParentHandler = new Handler();

            // Shared refresh step: optionally moves completed rows out, then rebuilds the list
            // only if the activity is resumed. Callers remove it before posting it again, so rapid
            // taps end in a single rebuild 1450 ms after the last one.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    clearCompleted();
                    if (refresh)
                        resetAdapter();
                }

            };
		}

        /**
         * Records one occurrence of a repeating task. It inserts a copy with a fresh count from
         * myApp.getCount, the current time as completed date and no rrule, so the copy does not
         * repeat; the copy is unstarred when unstar_completed is set. The caller then moves the
         * original to its next due date, so the original keeps repeating.
         */
        private void duplicateTask(long rowId, boolean isChild) {
            Cursor getItem;
            boolean starred;

            if(isChild) {
                getItem = db.getChild(rowId);

                if(myApp.getBoolean("unstar_completed", false))
                    starred = false;
                else starred = getItem.getInt(getItem.getColumnIndex("starred")) == 1;

                db.inserChild(myApp.getCount(),
                        getItem.getString(getItem.getColumnIndex("task_title")),
                        getItem.getLong(getItem.getColumnIndex("task_label")),
                        getItem.getLong(getItem.getColumnIndex("created_at")),
                        getItem.getLong(getItem.getColumnIndex("due_date")),
                        getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1,
                        getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1,
                        getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
                        getItem.getString(getItem.getColumnIndex("notes")),
                        starred,
                        System.currentTimeMillis(),
                        getItem.getInt(getItem.getColumnIndex("task_order")),
                        null,
                        getItem.getLong(getItem.getColumnIndex("parentId")),
                        getItem.getInt(getItem.getColumnIndex("reminder_code")),
                        getItem.getInt(getItem.getColumnIndex("autostar")));
            }
            else {
                getItem = db.getTask(rowId);

                if(myApp.getBoolean("unstar_completed", false))
                    starred = false;
                else starred = getItem.getInt(getItem.getColumnIndex("starred")) == 1;

                db.inserTask(myApp.getCount(),
                        getItem.getString(getItem.getColumnIndex("task_title")),
                        getItem.getLong(getItem.getColumnIndex("task_label")),
                        getItem.getLong(getItem.getColumnIndex("created_at")),
                        getItem.getLong(getItem.getColumnIndex("due_date")),
                        getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1,
                        getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1,
                        getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
                        getItem.getString(getItem.getColumnIndex("notes")),
                        starred,
                        System.currentTimeMillis(),
                        getItem.getInt(getItem.getColumnIndex("task_order")),
                        null,
                        getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
                        getItem.getInt(getItem.getColumnIndex("showChildren")) == 1,
                        getItem.getInt(getItem.getColumnIndex("reminder_code")),
                        getItem.getInt(getItem.getColumnIndex("autostar")));
            }

            getItem.close();
        }

        /**
         * Records one occurrence of a repeating list. The parent is copied as a completed task
         * with showChildren false, and every subitem is copied under the new parent as completed.
         * Each original subitem then has its due date, due-time flag, autostar, reminder code and
         * reminder time reset, so the list begins its next round without them.
         */
        private void duplicateList(long rowId) {
            Cursor getItem = db.getTask(rowId);

            boolean starred;

            if(myApp.getBoolean("unstar_completed", false))
                starred = false;
            else starred = getItem.getInt(getItem.getColumnIndex("starred")) == 1;

            long newParent = db.inserTask(myApp.getCount(),
                    getItem.getString(getItem.getColumnIndex("task_title")),
                    getItem.getLong(getItem.getColumnIndex("task_label")),
                    getItem.getLong(getItem.getColumnIndex("created_at")),
                    getItem.getLong(getItem.getColumnIndex("due_date")),
                    getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1,
                    getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1,
                    getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
                    getItem.getString(getItem.getColumnIndex("notes")),
                    starred,
                    System.currentTimeMillis(),
                    getItem.getInt(getItem.getColumnIndex("task_order")),
                    null,
                    getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
                    false,
                    getItem.getInt(getItem.getColumnIndex("reminder_code")),
                    getItem.getInt(getItem.getColumnIndex("autostar")));

            Cursor getChildren = db.getAllChildrenForParent(rowId);

            // The cursor is advanced with moveToNext at the end of each pass, so the loop begins
            // on whatever row the cursor is on when it is returned; column 0 is read as the row
            // id, as it is throughout this class.
            for(int x = 0; x < getChildren.getCount(); x++) {
                if(myApp.getBoolean("unstar_completed", false))
                    starred = false;
                else starred = getChildren.getInt(getChildren.getColumnIndex("starred")) == 1;

                db.inserChild(myApp.getCount(),
                        getChildren.getString(getChildren.getColumnIndex("task_title")),
                        getChildren.getLong(getChildren.getColumnIndex("task_label")),
                        getChildren.getLong(getChildren.getColumnIndex("created_at")),
                        getChildren.getLong(getChildren.getColumnIndex("due_date")),
                        getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                        getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1,
                        getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
                        getChildren.getString(getChildren.getColumnIndex("notes")),
                        starred,
                        System.currentTimeMillis(),
                        getChildren.getInt(getChildren.getColumnIndex("task_order")),
                        null,
                        newParent,
                        getChildren.getInt(getChildren.getColumnIndex("reminder_code")),
                        getChildren.getInt(getChildren.getColumnIndex("autostar")));

                db.updateChildDueDate(getChildren.getLong(0), 0);
                db.updateChildDueDateTime(getChildren.getLong(0), false);
                db.updateChildAutoStar(getChildren.getLong(0), 0);
                db.updateChildReminderCode(getChildren.getLong(0), -1);
                db.updateChildReminderTime(getChildren.getLong(0), 0);

                getChildren.moveToNext();
            }

            getItem.close();
            getChildren.close();
        }

        /**
         * Finds the next due date of a repeating row. Occurrences are generated from the creation
         * day; the first one on a later calendar day than the old due date is taken, and the hour
         * and minute of the old due time are kept. Returns 0 when the UNTIL date is passed first,
         * when no later occurrence comes up, or when the rule fails to parse; callers then
         * complete the task normally.
         */
        private long getNextDueDate(long rowId, boolean isChild) {
            Cursor getItem;
            if(isChild)
                getItem = db.getChild(rowId);
            else getItem = db.getTask(rowId);

            // Example: a weekly Monday rule on a task created on a Monday and last due on some
            // Monday at 9:30 skips the creation Monday and every Monday up to that due date, then
            // returns the following Monday at 9:30.
            long oldDueDate = getItem.getLong(getItem.getColumnIndex("due_date"));
            long createdAt = getItem.getLong(getItem.getColumnIndex("created_at"));
            DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
            LocalDate start = new LocalDate(createdAt, dtz);
            long nextDueDate = 0;
            boolean hasEndDate = false;
            long endDate = 0;

            String rrule = getItem.getString(getItem.getColumnIndex("rrule"));
            // rrule must not be null; callers reach this only for rows whose task reports
            // doseRepeat. UNTIL is read separately so that the loop below can stop at it and
            // return 0.
            String[] entries = rrule.split(";");

            for (int x = 0; x < entries.length; x++) {
                System.out.println("Entry = " + entries[x]);
                if (entries[x].startsWith("UNTIL=")) {
                    System.out.println(entries[x].substring(6));
                    hasEndDate = true;

                    Time mTime = new Time();

                    // Time.parse takes the RFC 2445 date-time form used by UNTIL, and
                    // toMillis(false) turns it into milliseconds for the end check.
                    mTime.parse(entries[x].substring(6));

                    endDate = mTime.toMillis(false);

                    System.out.println("Final answer = " + DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_TIME));
                }
            }

            // The stored rule lacks the RRULE: prefix that the recurrence parser expects.
            rrule = "RRULE:" + rrule;

            try {
                // Occurrences are produced in order, starting from the creation day; a rule that
                // cannot be parsed raises ParseException, which leaves nextDueDate at 0.
                Iterable<LocalDate> dates = LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true);

                for (LocalDate date : dates) {
                    int year = date.get(DateTimeFieldType.year());
                    int month = date.get(DateTimeFieldType.monthOfYear());
                    int day = date.get(DateTimeFieldType.dayOfMonth());

                    Calendar mCal = Calendar.getInstance();
                    mCal.set(Calendar.YEAR, year);
                    mCal.set(Calendar.MONTH, month - 1);
                    mCal.set(Calendar.DAY_OF_MONTH, day);

                    Calendar oldCal = Calendar.getInstance();
                    oldCal.setTimeInMillis(oldDueDate);

                    // Only the calendar day comes from the occurrence; the hour and minute come
                    // from the old due date, so a task due at 9:30 stays at 9:30.
                    mCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
                    mCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));

                    // Past the end of the recurrence: no further occurrence
                    if (hasEndDate) {
                        // Compared by calendar day in the default time zone, so an occurrence that
                        // falls on the UNTIL day itself is still accepted.
                        if (date.isAfter(new LocalDate(endDate))) {
                            getItem.close();
                            return 0;
                        }
                    }

                    // The comparison is by day, so an occurrence on the same day as the old due
                    // date is skipped even if its time would be later.
                    if (date.isAfter(new LocalDate(oldDueDate))) {
                        nextDueDate = mCal.getTimeInMillis();
                        System.out.println("next due date " + DateUtils.formatDateTime(context, nextDueDate, DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_SHOW_TIME));
                        break;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Autostar rows are starred only when the new due date falls today and unstarred
            // otherwise, including when nextDueDate is 0; the early return at the UNTIL check
            // skips this step.
            if(getItem.getInt(getItem.getColumnIndex("autostar")) > 0) {
                if(DateUtils.isToday(nextDueDate)) {
                    if(isChild) db.updateChildStarred(rowId, true);
                    else db.updateStarred(rowId, true);
                }
                else {
                    if(isChild) db.updateChildStarred(rowId, false);
                    else db.updateStarred(rowId, false);
                }
            }

            getItem.close();
            return nextDueDate;
		}

		/**
		 * Finds the next reminder. Occurrences are generated from the current alarm's day and the
		 * second one is taken; the alarm's time of day is kept because only year, month and day
		 * are overwritten on a calendar set to the current alarm. For a weekly rule and an alarm
		 * on a Tuesday at 8:00, occurrence one is that Tuesday and occurrence two gives the next
		 * Tuesday at 8:00. UNTIL is not checked here, and 0 comes back on a parse error.
		 */
		private long getNextReminderTime(long rowId, boolean isChild) {
            DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
            Cursor getItem;
            if(isChild)
                getItem = db.getChild(rowId);
            else getItem = db.getTask(rowId);

            String rrule = getItem.getString(getItem.getColumnIndex("rrule"));

            rrule = "RRULE:" + rrule;

            int counter = 0;
            long nextAlarmTime = 0;
            long currentAlarmTime = getItem.getLong(getItem.getColumnIndex("reminder_alarm"));

            LocalDate start = new LocalDate(currentAlarmTime, dtz);

            // Closed before iterating, because every value needed was read above.
            getItem.close();

            try {
                Iterable<LocalDate> dates = LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true);

                // The first occurrence is the current alarm; the second one is the next alarm
                for (LocalDate date : dates) {
                    counter ++;

                    // Stops after the second occurrence, so an endless rule is never walked any
                    // further.
                    if(counter > 2)
                        break;

                    if(counter==2) {
                        int year = date.get(DateTimeFieldType.year());
                        int month = date.get(DateTimeFieldType.monthOfYear());
                        int day = date.get(DateTimeFieldType.dayOfMonth());

                        Calendar mCal = Calendar.getInstance();
                        mCal.setTimeInMillis(currentAlarmTime);
                        mCal.set(Calendar.YEAR, year);
                        mCal.set(Calendar.MONTH, month - 1);
                        mCal.set(Calendar.DAY_OF_MONTH, day);
                        nextAlarmTime = mCal.getTimeInMillis();
                    }
                }
            } catch (ParseException e) {
                System.out.println("Error rescheduling reminder");
                e.printStackTrace();
            }

            return nextAlarmTime;
        }
		
		/**
		 * Inflates one of five layouts by view type and wires listeners once per inflated view.
		 * Every listener looks up its task at tap time with list.getPositionForView, because a
		 * recycled view later shows other positions.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				
				switch (type) {
				
					case CHILD:
						
						convertView = mInflater.inflate(R.layout.starred_child_row, parent, false);
						
						holder.title = (TextView) convertView.findViewById(R.id.textView1);	
						holder.title.setTag(position);
						holder.dueDate = (RelativeTimeTextView) convertView.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView.findViewById(R.id.imageView1);	
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
                        holder.repeat = (ImageView) convertView.findViewById(R.id.repeatIcon);
                        holder.repeat.setTag(position);
						
						holder.starred.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                // Flips the star at once, both on screen and in the subitem table;
                                // the list is rebuilt 1450 ms after the last tap, so the rebuilt
                                // rows reflect the new star.
                                int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);
								
								if (mTask.isStarred()) {
									((ImageView) v).setImageResource(R.drawable.star);
									mTask.setStarred(false);
									db.updateChildStarred(mTask.getRowId(), false);
								}
								else {
									((ImageView) v).setImageResource(R.drawable.info_blue);
									mTask.setStarred(true);
									db.updateChildStarred(mTask.getRowId(), true);
								}

                                refreshHandler.removeCallbacks(refreshRunnable);
                                refreshHandler.postDelayed(refreshRunnable, 1450);
							}
						});
						
						holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);
								
								long completedDate;
								
								// The row already holds a completion, such as one made by an
								// earlier tap that the rebuild has not yet taken away. It is
								// undone only while the parent list itself is not completed;
								// otherwise nothing is written.
								if (mTask.isCompleted()) {
									// The parent's completed date is read from the task table
									// using the subitem's parent id.
									Cursor getParent = db.getTask(mTask.getParentId());
		                        	long parentCompleted = getParent.getLong(getParent.getColumnIndex("completed_date"));
		                        	getParent.close();
		                        	
		                        	if (parentCompleted == 0) {
						        		completedDate = 0;
										mTask.setCompleted(0); 
										db.updateChildCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());

										if (mTask.hasReminder())
											myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
		                        	}
								}
								else {
                                    // A repeating subitem with a later occurrence is not
                                    // completed: a completed copy is stored, the original moves to
                                    // the next due date, and its reminder is cancelled and
                                    // rescheduled under the same count. mTask stays uncompleted,
                                    // so the rebuilt row shows up unchecked with its new date.
                                    if(mTask.doseRepeat()) {
                                        long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());

                                        if(nextDueDate > 0) {
                                            duplicateTask(mTask.getRowId(), mTask.isChild());
                                            db.updateChildDueDate(mTask.getRowId(), nextDueDate);
                                            if(mTask.hasReminder()) {
                                                long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());
                                                db.updateChildReminderTime(mTask.getRowId(), nextReminderTime);
                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                            }
                                        }
                                        else {
                                            // No later occurrence exists, so the subitem is
                                            // completed like a plain one.
                                            completedDate = System.currentTimeMillis();
                                            mTask.setCompleted(completedDate);
                                            db.updateChildCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());
                                            if (mTask.hasReminder())
                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());

                                            if(myApp.getBoolean("unstar_completed", false))
                                                db.updateChildStarred(mTask.getRowId(), false);
                                        }
                                    }
                                    else {
                                        // Completion stamps the current time as completed date
                                        // while keeping the order, cancels any reminder, and
                                        // unstars the subitem if unstar_completed is set.
                                        completedDate = System.currentTimeMillis();
                                        mTask.setCompleted(completedDate);
                                        db.updateChildCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());
                                        if (mTask.hasReminder())
                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());

                                        if(myApp.getBoolean("unstar_completed", false))
                                            db.updateChildStarred(mTask.getRowId(), false);
                                    }
								}

                                refreshHandler.removeCallbacks(refreshRunnable);
                                refreshHandler.postDelayed(refreshRunnable, 1450);
							}
						});
						
						break;
						
					case PARENT:
						
						convertView = mInflater.inflate(R.layout.starred_parent_row, parent, false);
						
						holder.title = (TextView) convertView.findViewById(R.id.textView1);	
						holder.title.setTag(position);
						holder.dueDate = (RelativeTimeTextView) convertView.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView.findViewById(R.id.imageView1);	
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.rowContainer = (LinearLayout) convertView.findViewById(R.id.rowContainer);
						holder.rowContainer.setTag(position);
                        holder.repeat = (ImageView) convertView.findViewById(R.id.repeatIcon);
                        holder.repeat.setTag(position);
						
						// Same toggle as for other rows but on the task table.
						// removeCallbacksAndMessages(null) empties refreshHandler, which only ever
						// carries refreshRunnable.
						holder.starred.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);
                                getTasks = db.getAllChildrenForParent(mTask.getRowId());
                                getTasks.close();

                                if (mTask.isStarred()) {
                                    ((ImageView) v).setImageResource(R.drawable.star);
                                    mTask.setStarred(false);
                                    db.updateStarred(mTask.getRowId(), false);
                                }
                                else {
                                    ((ImageView) v).setImageResource(R.drawable.info_blue);
                                    mTask.setStarred(true);
                                    db.updateStarred(mTask.getRowId(), true);
                                }

                                refreshHandler.removeCallbacksAndMessages(null);
                                refreshHandler.postDelayed(refreshRunnable, 1450);
                            }
						});
						
						holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                final TaskObjectStarred mTask = getItem(mPos);
                                // A list that contains any repeating subitem is refused. The
                                // cursor is scanned row by row, and on the first rrule found a
                                // warning is shown and notifyDataSetChanged redraws the row from
                                // mTask, which puts the checkbox back to its stored state.
                                final Cursor getChildren = db.getAllChildrenForParent(mTask.getRowId());

                                for(int x = 0; x < getChildren.getCount(); x++) {
                                    String rrule = getChildren.getString(getChildren.getColumnIndex("rrule"));

                                    if(rrule != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Starred.this, R.style.AppCompatAlertDialogStyle);
                                        builder.setMessage("A list with a repeating subitem cannot be marked as completed");
                                        builder.setPositiveButton((getResources().getString(R.string.close)), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {}
                                        });

                                        alertDialog = builder.create();
                                        alertDialog.show();
                                        getChildren.close();
                                        notifyDataSetChanged();
                                        return;
                                    }

                                    getChildren.moveToNext();
                                }

                                // Cancels pending refreshes and any completion from an earlier tap
                                // on this same list that has not yet been applied; other lists'
                                // pending completions stay.
                                refreshHandler.removeCallbacksAndMessages(null);
                                completeParentHandler.removeCallbacksAndMessages(mTask);

                                // Work is scheduled only when the checkbox now differs from the
                                // stored state. Tapping twice within 1450 ms cancels the first
                                // tap's pending completion above, then finds the box equal to the
                                // stored state again, so only a refresh follows: the two taps
                                // cancel out.
                                if (mTask.isCompleted() != ((CheckBox)v).isChecked())
                                    completeParentHandler.postAtTime(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This delayed work reads the children cursor opened
                                            // by this tap, and closes it when done.
                                            if (mTask.doseRepeat()) {
                                                    // A repeating list with a later occurrence is copied
                                                    // by duplicateList, and the original moves to its
                                                    // next due date and reminder; in that case the
                                                    // subitem cursor is only closed.
                                                    long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());

                                                    if(nextDueDate > 0) {
                                                        duplicateList(mTask.getRowId());
                                                        db.updateDueDate(mTask.getRowId(), nextDueDate);
                                                        if(mTask.hasReminder()) {
                                                            long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());
                                                            db.updateReminderTime(mTask.getRowId(), nextReminderTime);
                                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                            myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                                        }
                                                    }
                                                    else {
                                                        // The scan for repeating subitems left the cursor
                                                        // past the last row, so it is rewound before the
                                                        // subitems are updated.
                                                        getChildren.moveToFirst();

                                                        long completedDate;
                                                        long parentId = mTask.getRowId();

                                                        // Toggles from the stored state: completing stamps
                                                        // the current time and uncompleting stores 0. The
                                                        // list's star and reminder then follow the same
                                                        // rules as a single task's.
                                                        if (mTask.isCompleted()) {
                                                            completedDate = 0;
                                                            mTask.setCompleted(0);
                                                        }
                                                        else {
                                                            completedDate = System.currentTimeMillis();
                                                            mTask.setCompleted(completedDate);
                                                        }

                                                        final long isCompleted = completedDate;
                                                        notifyDataSetChanged();

                                                        db.updateCompleted(parentId, completedDate);

                                                        if (isCompleted > 0) {
                                                            if (myApp.getBoolean("unstar_completed", false))
                                                                db.updateStarred(mTask.getRowId(), false);

                                                            if (mTask.hasReminder())
                                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                        } else {
                                                            if (mTask.hasReminder())
                                                                myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                                        }

                                                        // Every subitem takes the list's completed value.
                                                        // Completing unstars them when unstar_completed is
                                                        // set and cancels their reminders by count, while
                                                        // uncompleting re-arms any reminder time still
                                                        // stored.
                                                        int size = getChildren.getCount();

                                                        for (int x = 0; x < size; x++) {
                                                            db.updateChildCompleted(getChildren.getLong(0), isCompleted);

                                                            if (isCompleted > 0) {
                                                                if (myApp.getBoolean("unstar_completed", false))
                                                                    db.updateChildStarred(getChildren.getLong(0), false);

                                                                if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0)
                                                                    myApp.cancelReminderAlarm(getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                            } else {
                                                                if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0)
                                                                    myApp.setReminderAlarm(getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                            }

                                                            getChildren.moveToNext();
                                                        }
                                                    }
                                            } else {
                                                getChildren.moveToFirst();

                                                long completedDate;
                                                long parentId = mTask.getRowId();

                                                if (mTask.isCompleted()) {
                                                    completedDate = 0;
                                                    mTask.setCompleted(0);
                                                }
                                                else {
                                                    completedDate = System.currentTimeMillis();
                                                    mTask.setCompleted(completedDate);
                                                }

                                                final long isCompleted = completedDate;
                                                notifyDataSetChanged();

                                                db.updateCompleted(parentId, completedDate);

                                                if (isCompleted > 0) {
                                                    if (myApp.getBoolean("unstar_completed", false))
                                                        db.updateStarred(mTask.getRowId(), false);

                                                    if (mTask.hasReminder())
                                                        myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                } else {
                                                    if (mTask.hasReminder())
                                                        myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                                }

                                                int size = getChildren.getCount();

                                                for (int x = 0; x < size; x++) {
                                                    db.updateChildCompleted(getChildren.getLong(0), isCompleted);

                                                    if (isCompleted > 0) {
                                                        if (myApp.getBoolean("unstar_completed", false))
                                                            db.updateChildStarred(getChildren.getLong(0), false);

                                                        if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0)
                                                            myApp.cancelReminderAlarm(getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                    } else {
                                                        if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0)
                                                            myApp.setReminderAlarm(getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                    }

                                                    getChildren.moveToNext();
                                                }
                                            }
                                            // No refresh is posted for this tap, so the
                                            // clear-and-rebuild steps of refreshRunnable are
                                            // repeated here once the work is done.
                                            getChildren.close();

                                            clearCompleted();

                                            if(refresh)
                                                resetAdapter();
                                        }
                                    }, mTask, SystemClock.uptimeMillis() + 1450);
                                else {
                                    // Nothing to apply: this tap's cursor is closed and a plain
                                    // refresh runs after 1000 ms.
                                    getChildren.close();
                                    refreshHandler.postDelayed(refreshRunnable, 1000);
                                }
							}
						});

						break;
						
					case NORMAL:
						
						convertView = mInflater.inflate(R.layout.task_list_row, parent, false);
					
						holder.title = (TextView) convertView.findViewById(R.id.textView1);	
						holder.title.setTag(position);
						holder.dueDate = (RelativeTimeTextView) convertView.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView.findViewById(R.id.imageView1);	
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.listDivider = convertView.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
                        holder.repeat = (ImageView) convertView.findViewById(R.id.repeatIcon);
                        holder.repeat.setTag(position);

						holder.starred.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);

                                // Unstarring a plain task removes it at the next rebuild, because
                                // updateDataSet adds a task that is not a parent only when its
                                // starred column is 1.
                                if (mTask.isStarred()) {
									((ImageView) v).setImageResource(R.drawable.star);
									mTask.setStarred(false);
									db.updateStarred(mTask.getRowId(), false);
								}
								else {
									((ImageView) v).setImageResource(R.drawable.info_blue);
									mTask.setStarred(true);
									db.updateStarred(mTask.getRowId(), true);
								}

                                refreshHandler.removeCallbacksAndMessages(null);
                                refreshHandler.postDelayed(refreshRunnable, 1450);
							}
						});
						
						holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);
                        		long completedDate;
								
								// Uncompleting writes 0 with the stored order and re-arms the
								// stored reminder time if there is one.
								if (mTask.isCompleted()) {
					        		completedDate = 0;
									mTask.setCompleted(completedDate); 
									db.updateCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());

									if (mTask.hasReminder())
										myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
	                        	}
								else {
                                    // The same repeating logic as for subitems, writing to the
                                    // task table instead.
                                    if(mTask.doseRepeat()) {
                                        long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());

                                        if(nextDueDate > 0) {
                                            duplicateTask(mTask.getRowId(), mTask.isChild());
                                            db.updateDueDate(mTask.getRowId(), nextDueDate);
                                            if(mTask.hasReminder()) {
                                                long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());
                                                db.updateReminderTime(mTask.getRowId(), nextReminderTime);
                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                            }
                                        }
                                        else {
                                            completedDate = System.currentTimeMillis();
                                            mTask.setCompleted(completedDate);
                                            db.updateCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());

                                            if(myApp.getBoolean("unstar_completed", false))
                                                db.updateStarred(mTask.getRowId(), false);

                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());

                                        }
                                    }
                                    else {
                                        completedDate = System.currentTimeMillis();
                                        mTask.setCompleted(completedDate);
                                        db.updateCompletedAndOrder(mTask.getRowId(), completedDate, mTask.getOrder());

                                        if(myApp.getBoolean("unstar_completed", false))
                                            db.updateStarred(mTask.getRowId(), false);

                                        myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                    }
								}

                                refreshHandler.removeCallbacks(refreshRunnable);
                                refreshHandler.postDelayed(refreshRunnable, 1450);
							}
						});
						
						break;
						
					case PINNED:
						
						// Page rows react only to taps on their header: the page's order is handed
						// back through MyApplication and the activity closes, the same way the
						// pinned bar does.
						convertView = mInflater.inflate(R.layout.pinned_page_row, parent, false);
						
						holder.title = (TextView) convertView.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.headerContainer = (LinearLayout) convertView.findViewById(R.id.pinnedHeader);
						holder.headerContainer.setTag(position);
						
						holder.headerContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int mPos = list.getPositionForView(v);
                                TaskObjectStarred mTask = getItem(mPos);
								
								MyApplication.pageSelected = true;
								// For a page row, getOrder holds the page_order read in
								// updateDataSet.
								MyApplication.pageSelectedPosition = mTask.getOrder();
								((Activity) context).finish();
								((Activity) context).overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
							}
						});
						
						break;
						
					case HEADER:
						
						// Header rows stand for unstarred lists shown only because of their
						// starred subitems; they get a title and no listeners.
						convertView = mInflater.inflate(R.layout.starred_parent_row_header, parent, false);
						
						holder.title = (TextView) convertView.findViewById(R.id.textView1);
						holder.title.setTag(position);
						
						break;
				}
				
				// The holder rides on the row view, so a recycled view skips the lookups above.
				convertView.setTag(holder);
			} 
			else
				holder = (ViewHolder) convertView.getTag();
			
            TaskObjectStarred mTask = getItem(position);

            // The title is set only when the task has one; the typeface below is applied to every
            // row type.
            if (mTask.getTitle() != null && holder.title != null)
                holder.title.setText(mTask.getTitle());
			
			holder.title.setTypeface(MyApplication.robotoCondensed);

			// Page rows color their header from MyApplication.pages, indexed by the row's order,
			// which is page_order, so each page_order must be a valid index into that list.
			if (mTask.isPinned()) {
                holder.headerContainer.setBackgroundColor(MyApplication.pages.get(mTask.getOrder()).getPageColor());
            }
			else {
				if (mTask.isHeader())
					holder.title.setText(holder.title.getText().toString().toUpperCase());
				else {
					holder.dueDate.setTypeface(holder.dueDate.getTypeface(), Typeface.ITALIC);
					
					// For subitems, the showChildren slot carries the last-child flag set in
					// updateDataSet. A parent whose subitems follow keeps its divider's space but
					// hides it, so parent and subitems read as one block: parent P with c1 and c2
					// gives P invisible, c1 gone and c2 visible.
					if (mTask.isChild()) {
						if (mTask.showChildren())
							holder.listDivider.setVisibility(View.VISIBLE);
						else
							holder.listDivider.setVisibility(View.GONE);
					}
					else if (mTask.isParent() && mTask.showChildren())
						holder.listDivider.setVisibility(View.INVISIBLE);
					else
						holder.listDivider.setVisibility(View.VISIBLE);
					
					// Set on every bind, because a recycled view keeps the checked state of the
					// row it showed before.
					if (mTask.isCompleted()) 
						holder.mCheckBox.setChecked(true);
					else 
						holder.mCheckBox.setChecked(false);
					
					// A completed row shows the plain star drawable even if it is starred.
					if (mTask.isStarred() && !mTask.isCompleted())
						holder.starred.setImageResource(R.drawable.info_blue);
					else
						holder.starred.setImageResource(R.drawable.star);

                    if (mTask.doseRepeat())
                        holder.repeat.setVisibility(View.VISIBLE);
                    else
                        holder.repeat.setVisibility(View.GONE);

                    if (mTask.hasReminder()) {
						holder.alarmIcon.setVisibility(View.VISIBLE);

						// The bell is gray while the reminder lies ahead and red once it has
						// passed.
						if (myApp.isAlarmInFuture(mTask.getReminderAlarm()))
							holder.alarmIcon.setImageResource(R.drawable.bell_gray2);
						else
							holder.alarmIcon.setImageResource(R.drawable.bell_red);
					}
					else
						holder.alarmIcon.setVisibility(View.GONE);
					
					if (mTask.hasNote())
						holder.notesIcon.setVisibility(View.VISIBLE);
					else
						holder.notesIcon.setVisibility(View.GONE);
					
					// Due dates are red when overdue, blue when due today and black otherwise.
					// With a due time, the overdue test uses the exact instant, so a task due at
					// 9:00 today turns red at 10:00; without one, calendar days are compared with
					// today, so today's tasks stay blue all day.
					if (mTask.getDueDate() > 0) {
						dueDate = new LocalDate(mTask.getDueDate());
						
						if (mTask.hasDueDateTime()) {
							holder.dueDate.setHasDueTime(true);
							holder.dueDate.setReferenceTime(mTask.getDueDate());
							
							if (!myApp.isAlarmInFuture(mTask.getDueDate()))
								holder.dueDate.setTextColor(Color.RED);
							else if (dueDate.equals(today))
								holder.dueDate.setTextColor(Color.BLUE);
							else
								holder.dueDate.setTextColor(Color.BLACK);
						}
						else {
							holder.dueDate.setHasDueTime(false);
							holder.dueDate.setReferenceTime(mTask.getDueDate());
							
							if (dueDate.isAfter(today))
								holder.dueDate.setTextColor(Color.BLACK);
							else if (dueDate.equals(today))
								holder.dueDate.setTextColor(Color.BLUE);
							else
								holder.dueDate.setTextColor(Color.RED);
						}
						
						holder.dueDate.setVisibility(View.VISIBLE);
					}
					else
						holder.dueDate.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * Appends to the static mData directly; ArrayAdapter's own list is never filled.
		 */
		public void addItem(final TaskObjectStarred mTask) {
            mData.add(mTask);
            notifyDataSetChanged();            
		}
		
		public void removeItem(int pos) {
			mData.remove(pos);
			notifyDataSetChanged();  
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}
		
		@Override
		public TaskObjectStarred getItem(int position) {
			return mData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever rows move or a rebuild alters the
			// list.
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Checked in this order: header, subitem, page row, parent, plain task. An unstarred
			// parent built as a header therefore gets the HEADER layout even though it is also a
			// parent.
			return getItem(position).isHeader() ? HEADER : getItem(position).isChild() ? CHILD : getItem(position).isPinned() ? PINNED : getItem(position).isParent() ? PARENT : NORMAL;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		protected void prepareSections(int sectionsNumber) {}

        protected void onSectionAdded(TaskObjectStarred section, int sectionPosition) {}
		
        /**
         * Moves completed rows to the cleared table when clear_upon_completion is on. For each
         * top-level task, the completed subitems of a parent are moved first, and the parent loses
         * its parent flag if none remain; then the task itself is moved if completed. Because
         * subitems go first, a completed list whose subitems were just moved finds them through
         * getClearedForParent and is stored with its oldParent flag true.
         */
        public void clearCompleted() {
            if(myApp.getBoolean("clear_upon_completion", false)) {
                Cursor getAll = db.getAllTasks();

                boolean isParent;

                if(getAll.getCount() > 0)
                    for(int x = 0; x < getAll.getCount(); x++) {
                        isParent = getAll.getInt(getAll.getColumnIndex("isParent")) == 1;

                        if(isParent) {
                            Cursor getChildren = db.getAllCompletedChildrenForParent(getAll.getLong(0));

                            for(int y = 0; y < getChildren.getCount(); y++) {
                                // The two id arguments differ by kind: a subitem passes -1 and its
                                // parent id, while a top-level task passes its own row id and then
                                // -1.
                                db.insertCleared(getChildren.getInt(getChildren.getColumnIndex("count")),
                                        getChildren.getString(getChildren.getColumnIndex("task_title")),
                                        getChildren.getLong(getChildren.getColumnIndex("task_label")),
                                        getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                        getChildren.getLong(getChildren.getColumnIndex("due_date")),
                                        getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                        getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1,
                                        getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
                                        getChildren.getString(getChildren.getColumnIndex("notes")),
                                        getChildren.getInt(getChildren.getColumnIndex("starred")) == 1,
                                        getChildren.getLong(getChildren.getColumnIndex("completed_date")),
                                        getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                        getChildren.getString(getChildren.getColumnIndex("rrule")),
                                        false,
                                        -1,
                                        getChildren.getLong(getChildren.getColumnIndex("parentId")),
                                        getChildren.getInt(getChildren.getColumnIndex("reminder_code")),
                                        getChildren.getInt(getChildren.getColumnIndex("autostar")));

                                db.deleteChild(getChildren.getLong(0));
                                getChildren.moveToNext();
                            }
                            getChildren.close();

                            Cursor remainingChildren = db.getAllChildrenForParent(getAll.getLong(0));

                            if(remainingChildren.getCount() == 0)
                                db.updateParent(getAll.getLong(0), false);

                            if (remainingChildren != null)
                                remainingChildren.close();
                        }

                        // Checked for every task, parent or not, after its subitems have been
                        // handled.
                        if(getAll.getLong(getAll.getColumnIndex("completed_date")) > 0) {
                            boolean oldParent = false;
                            Cursor checkForChildren = db.getClearedForParent(getAll.getLong(0));

                            if(checkForChildren.getCount() > 0)
                                oldParent = true;
                            checkForChildren.close();

                            db.insertCleared(getAll.getInt(getAll.getColumnIndex("count")),
                                    getAll.getString(getAll.getColumnIndex("task_title")),
                                    getAll.getLong(getAll.getColumnIndex("task_label")),
                                    getAll.getLong(getAll.getColumnIndex("created_at")),
                                    getAll.getLong(getAll.getColumnIndex("due_date")),
                                    getAll.getInt(getAll.getColumnIndex("has_due_date_time")) == 1,
                                    getAll.getInt(getAll.getColumnIndex("has_due_date")) == 1,
                                    getAll.getLong(getAll.getColumnIndex("reminder_alarm")),
                                    getAll.getString(getAll.getColumnIndex("notes")),
                                    getAll.getInt(getAll.getColumnIndex("starred")) == 1,
                                    getAll.getLong(getAll.getColumnIndex("completed_date")),
                                    getAll.getInt(getAll.getColumnIndex("task_order")),
                                    getAll.getString(getAll.getColumnIndex("rrule")),
                                    oldParent,
                                    getAll.getLong(0),
                                    -1,
                                    getAll.getInt(getAll.getColumnIndex("reminder_code")),
                                    getAll.getInt(getAll.getColumnIndex("autostar")));
                            db.deleteTask(getAll.getLong(0));
                        }

                        // Advances past every task, whether it was moved or not.
                        getAll.moveToNext();
                    }

                if(getAll != null)
                    getAll.close();
            }
        }

        /**
         * Works like the activity's fillData: a new adapter reloads mData and the scroll position
         * is carried over. It is called only from delayed work, and only while refresh is true.
         */
        private void resetAdapter() {
			state = list.onSaveInstanceState();
			listAdapter = new SimpleAdapter(context, R.layout.starred_list_row, R.id.textView1, list);
			list.setAdapter(listAdapter);
	        
			if (state != null)
	        	list.onRestoreInstanceState(state);
		}
        
        /**
         * Rebuilds mData page by page from each page's uncompleted tasks. A starred plain task is
         * added; a parent is added when it is starred or has starred uncompleted subitems, marked
         * as header if unstarred, followed by those subitems. Example: page Home with starred A,
         * unstarred list B holding starred b1 and b2, and unstarred C yields Home, A, B as header,
         * b1, and b2 marked last; C is left out.
         */
        private void updateDataSet() {
        	if (!mData.isEmpty())
        		mData.clear();

            // Empties ArrayAdapter's own list as well, though rows are served from mData.
            clear();
            
            pages = db.getAllPages();
            ((Activity) context).startManagingCursor(pages);
            
            // The list still holds the previous adapter while this constructor runs, so this
            // captures the current scroll position; it is restored once mData is refilled.
            state = list.onSaveInstanceState();
             
            int sectionPosition = 0, listPosition = 0, pageCounter = 0;
            
            // Loop through pages cursor
            while (pageCounter < pages.getCount()) {
            	int pageColor = pages.getInt(pages.getColumnIndex("page_color"));
            	String pageTitle = pages.getString(pages.getColumnIndex("page_title"));
            	int pageOrder = pages.getInt(pages.getColumnIndex("page_order"));
            	// The page row is flagged pinned and carries page_order as both its order and its
            	// page, which the page-row binding and click read.
            	TaskObjectStarred page = new TaskObjectStarred(pages.getString(pages.getColumnIndex("page_title")), null, 0, 
						null, false, pages.getInt(pages.getColumnIndex("page_color")),
						pageOrder, 0, 0, false, 0,
						false, false, false, true, pageColor, pageTitle, pageOrder, 0, false);

                page.sectionPosition = sectionPosition;
				// listPosition advances once per page, so it counts page rows rather than
				// positions in mData.
				page.listPosition = listPosition++;
				
				onSectionAdded(page, sectionPosition);
				
				int sort = pages.getInt(pages.getColumnIndex("page_sort"));
				
				// Sort codes: 0 by due date, 1 by star, 2 alphabetical, 3 manual; any other value
				// falls back to alphabetical.
				switch (sort) {
					case 0:
						getTasks = db.getAllTasksForLabelDueDateSortNotCompleted(pages.getLong(0));
						break;
						
					case 1:
                        getTasks = db.getAllTasksForLabelStarredSortNotCompleted(pages.getLong(0));
						break;
						
					case 2:
                        getTasks = db.getAllTasksForLabelAlphabetSortNotCompleted(pages.getLong(0));
						break;
						
					case 3:
                        getTasks = db.getAllTasksForLabelManualSortNotCompleted(pages.getLong(0));
						break;
						
					default:
                        getTasks = db.getAllTasksForLabelAlphabetSortNotCompleted(pages.getLong(0));
						break;
				}
				
				((Activity) context).startManagingCursor(getTasks);

				boolean isParent;
	            for (int x = 0; x < getTasks.getCount(); x++) {
	            	isParent = getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1;
	            	
	            	if (isParent) {
		        		boolean showChildren = false;
		    			
	            		getChildren = db.getAllStarredChildrenForParentNotCompleted(getTasks.getLong(0));
	   		 			((Activity) context).startManagingCursor(getChildren);
	   		 			
	   		 			int childCount = getChildren.getCount();
	   		 			
	            		// A parent is kept if it is starred or has at least one starred
	            		// uncompleted subitem; showChildren records whether subitems follow it.
	            		if (childCount > 0 || getTasks.getInt(getTasks.getColumnIndex("starred")) == 1) {
	            			if (childCount > 0)
	            				showChildren = true;
	            			
	            			boolean isHeader;
	            			
	            			// An unstarred parent shown only for its starred children acts as a header
	            			if(getTasks.getInt(getTasks.getColumnIndex("starred")) == 1)
	            				isHeader = false;
	            			else
	            				isHeader = true;

	    					tempHolder.add(new TaskObjectStarred(getTasks.getString(getTasks.getColumnIndex("task_title")), 
	    							getTasks.getString(getTasks.getColumnIndex("rrule")), 
	    							getTasks.getLong(getTasks.getColumnIndex("reminder_alarm")), 
	    							getTasks.getString(getTasks.getColumnIndex("notes")),
	    							getTasks.getInt(getTasks.getColumnIndex("starred")) == 1, 
	    							getTasks.getLong(0), 
	    							getTasks.getInt(getTasks.getColumnIndex("task_order")),
	    							getTasks.getLong(getTasks.getColumnIndex("completed_date")), 
	    							getTasks.getLong(getTasks.getColumnIndex("due_date")),
	    							getTasks.getInt(getTasks.getColumnIndex("has_due_date_time")) == 1,
	    							0,
	    							isParent,
									false,
	    							showChildren,
	    							false,
	    							pageColor,
	    							pageTitle,
	    							pageOrder,
	    							getTasks.getInt(getTasks.getColumnIndex("count")),
	    							isHeader));
	            		}
	            		
	            		// lastChild turns true on the final subitem and is passed in the
	            		// showChildren slot, which getView reads to draw the group's closing
	            		// divider.
	            		boolean lastChild = false;

	        			for (int z = 0; z < childCount; z++) {
	        				if (z == childCount - 1)
	        					lastChild = true;

							tempHolder.add(new TaskObjectStarred(getChildren.getString(getChildren.getColumnIndex("task_title")), 
									getChildren.getString(getChildren.getColumnIndex("rrule")), 
									getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), 
									getChildren.getString(getChildren.getColumnIndex("notes")), 
									getChildren.getInt(getChildren.getColumnIndex("starred")) == 1, 
									getChildren.getLong(0),
									getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                    getChildren.getLong(getChildren.getColumnIndex("completed_date")),
									getChildren.getLong(getChildren.getColumnIndex("due_date")),
									getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
									getChildren.getLong(getChildren.getColumnIndex("parentId")), 
									false,
									true,
									lastChild,
									false,
	    							pageColor,
	    							pageTitle,
	    							pageOrder,
	    							getChildren.getInt(getChildren.getColumnIndex("count")),
	    							false));
							
							getChildren.moveToNext();

	        			}
	            	}
	            	else if (getTasks.getInt(getTasks.getColumnIndex("starred")) == 1) {
    					
	            		tempHolder.add(new TaskObjectStarred(getTasks.getString(getTasks.getColumnIndex("task_title")), 
    							getTasks.getString(getTasks.getColumnIndex("rrule")), 
    							getTasks.getLong(getTasks.getColumnIndex("reminder_alarm")), 
    							getTasks.getString(getTasks.getColumnIndex("notes")), 
    							getTasks.getInt(getTasks.getColumnIndex("starred")) == 1, 
    							getTasks.getLong(0),
    							getTasks.getInt(getTasks.getColumnIndex("task_order")),
                                getTasks.getLong(getTasks.getColumnIndex("completed_date")),
    							getTasks.getLong(getTasks.getColumnIndex("due_date")),
    							getTasks.getInt(getTasks.getColumnIndex("has_due_date_time")) == 1,
    							0,
    							isParent,
    							false,
    							true,
    							false,
    							pageColor,
    							pageTitle,
    							pageOrder,
    							getTasks.getInt(getTasks.getColumnIndex("count")),
    							false));
    					
	            	}
	            	getTasks.moveToNext();
	            }
	            
				// A page with no qualifying rows is left out entirely, page row included.
				if (tempHolder.size() > 0) {
					addItem(page);
					
					for (int b = 0; b < tempHolder.size(); b++)
						addItem(tempHolder.get(b));

					tempHolder.clear();
				}
				
				// All three counters advance for every page, shown or not, so sectionPosition
				// numbers pages in cursor order.
				sectionPosition++;
				pages.moveToNext();
				pageCounter++;
            }
            
        	if (state != null)
            	list.onRestoreInstanceState(state);
        }
	}
}
