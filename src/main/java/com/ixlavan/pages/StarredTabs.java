/*
 * Shows a three-page swipeable screen whose pages can be switched by action-bar tabs or by
 * swiping, with each page held by a PlaceholderFragment that knows its index. Page 1 lists the
 * tasks of every page, grouped under one row per page, through SimpleAdapter over the shared
 * static mData list. Page 2 lists only starred tasks and starred subitems through RemindersAdapter
 * over reminderData, and page 0 gets no list data. Both adapters rebuild their rows from database
 * cursors in updateDataSet, and their click handlers write stars, completion, recurrence and
 * reminder alarms to the database before rebuilding the list. Choosing a page row stores the
 * choice in MyApplication and closes the activity with a slide-down animation.
 */
package com.ixlavan.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Keeps the action-bar tabs and the ViewPager in step in both directions. A tab selection moves
 * the pager, and a swipe selects the matching tab, so both listeners set up in onCreate must stay
 * in place.
 */
public class StarredTabs extends BaseActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Static so that RemindersAdapter, a static nested class with no reference to this activity,
	 * can store the dialog it shows. onStop then dismisses it.
	 */
	static AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain R.id.pager, which is looked up right after, or the cast and
		// setAdapter calls below fail.
		setContentView(R.layout.activity_starred_tabs);

		// Create the adapter that returns a fragment for each section.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Adds a 25-pixel gap between neighbouring pages while one is being swiped.
		mViewPager.setPageMargin(25);

		final ActionBar actionBar = getActionBar();
		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Hiding the title and home icon leaves the action bar to the tabs alone.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		// Create a tab listener that is called when the user changes tabs.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// A tab's position equals the page index because the tabs are added in adapter
				// order by the loop below.
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}
		};

		// Add 3 tabs, specifying the tab's text and TabListener
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Adds one tab per page, from 0 to getCount() - 1. With getCount() fixed at 3, each
			// index maps to one of the three titles, and getPageTitle never reaches its null
			// fallback.
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(tabListener));
		}
		// Mirrors swipes back onto the tabs. Selecting the tab calls onTabSelected, which asks the
		// pager for the page it already shows.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The static dialog may have been shown from a list row. Dismissing it when the activity
		// stops keeps it from outliving the activity's window.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}

	/**
	 * The transition override has to come right after finish() so that the stay-put and slide-down
	 * animations replace the default exit animation.
	 */
	private void finishFancy() {
		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back starts the animated finish, and the event is then still handed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			finishFancy();
			break;
		default:
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * FragmentPagerAdapter keeps each created fragment in the fragment manager and calls getItem
	 * only the first time a position is needed. Later visits reuse the same fragment with its
	 * saved arguments.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment with the page number as its lone
			// argument.
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale, so letter casing follows
			// the user's language rules.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			// Reached only for positions outside 0-2, which getCount() never produces.
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Key for the page index in the fragment arguments. The index decides the content: 1 fills
		 * the all-tasks list, 2 the starred list, and 0 gets no data.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Static, so every fragment instance and every SimpleAdapter share this one list. Each new
		 * SimpleAdapter clears and refills it in updateDataSet, and the scroll listener reads it
		 * to label the pinned header.
		 */
		private static ArrayList<TaskObjectStarred> mData = new ArrayList<TaskObjectStarred>();
		/**
		 * The same shared arrangement for the starred page, filled by RemindersAdapter and read by
		 * the scroll listener when pageNumber is 2.
		 */
		private static ArrayList<TaskObjectStarred> reminderData = new ArrayList<TaskObjectStarred>();
		private DragSortListView list;
		private TextView titleText;
		private TextView pinnedText;
		private ImageView mute;
		private ImageView previous;
		/**
		 * List scroll state captured just before a new adapter is set and restored right after, so
		 * rebuilding does not jump the list to the top.
		 */
		private Parcelable state;
		/**
		 * Static references to the current adapters. resetAdapter replaces them with a new
		 * instance on each rebuild.
		 */
		private static SimpleAdapter allTasksAdapter;
		private static SimpleAdapter dueDateAdapter;
		private static RemindersAdapter reminderAdapter;
		/**
		 * Page index taken from the saved state or the arguments in onCreateView. It selects the
		 * adapter in fillData and the data list in onScroll.
		 */
		private int pageNumber;
		private int pageColor;
		private String pageTitle;

		private DBAdapter db;
		private MyApplication myApp;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// Passing the index through setArguments rather than a field lets the framework
			// restore it when it recreates the fragment itself.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The framework needs a public no-argument constructor to recreate the fragment, which is
		 * why the index travels in the arguments bundle.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// onCreateView reads this value back first, before falling back to the arguments.
			outState.putInt("pageNumber", pageNumber);
			super.onSaveInstanceState(outState);
		}

		/**
		 * Holds the row's child views so recycled rows skip findViewById. Which fields are filled
		 * depends on the row type: expand and rowContainer exist only for parent rows,
		 * headerContainer only for pinned rows, and the starred tab's header rows fill only title.
		 * The binding code in getView touches only the fields its branch needs.
		 */
		public static class ViewHolder {
			public TextView title;
			public TextView dueDate;
			public CheckBox mCheckBox;
			public ImageView notesIcon;
			public ImageView alarmIcon;
			public ImageView starred;
			public LinearLayout iconContainer;
			public LinearLayout headerContainer;
			public LinearLayout rowContainer;
			public LinearLayout titleContainer;
			public ImageView expand;
			public ImageView image;
			public ImageView repeat;
			public View listDivider;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The inflated layout must provide textView1, pinnedText, previous, mute_reminders and
			// listView1, whose casts follow.
			View rootView = inflater.inflate(R.layout.fragment_starred_tabs,
					container, false);
			titleText = (TextView) rootView.findViewById(R.id.textView1);
			pinnedText = (TextView) rootView.findViewById(R.id.pinnedText);
			previous = (ImageView) rootView.findViewById(R.id.previous);
			mute = (ImageView) rootView.findViewById(R.id.mute_reminders);
			list = (DragSortListView) rootView.findViewById(R.id.listView1);

			// A saved page number wins over the arguments. Both paths yield the same index unless
			// the arguments were lost.
			if (savedInstanceState != null) {
				pageNumber = savedInstanceState.getInt("pageNumber");
			} else {
				pageNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			}
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// The database adapter comes from the application object, so every fragment and
			// adapter works against the same DBAdapter instance.
			myApp = (MyApplication) getActivity().getApplication();
			db = myApp.getAdapter();
			pinnedText.setTypeface(MyApplication.robotoCondensed);
			// Rows cannot be dragged to reorder in this screen. The list is used only as a plain
			// scrolling list.
			list.setDragEnabled(false);

			// The tag holds the page of the first visible row, set by the scroll listener. A tap
			// hands that page to MyApplication through its two static fields and closes this
			// activity with the slide-down exit.
			pinnedText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MyApplication.pageSelected = true;
					MyApplication.pageSelectedPosition = (Integer) v.getTag();
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.stay_put,
							R.anim.slide_out_down);
				}
			});
			// Row taps do nothing here. Row actions go through the star, checkbox, expand and
			// header listeners attached in the adapters' getView.
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

				}
			});
			list.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// Keeps the floating label in step with the top of the list. Its text, colour
					// and page tag come from the row at firstVisibleItem. For example, if the
					// first visible row is index 5 and belongs to a page with a green header
					// colour, the label shows that page's title on green. For page 0, neither
					// branch runs and the label is left as it is.
					if (pageNumber == 1) {
						if (mData.size() > 0) {
							if (pageNumber == 1) {
								TaskObjectStarred mTask = mData
										.get(firstVisibleItem);
								pinnedText.setText(mTask.getPageTitle());
								pinnedText.setBackgroundColor(mTask
										.getHeaderColor());
								pinnedText.setTag(mTask.getPage());
								pinnedText.setVisibility(View.VISIBLE);
							} else {
								pinnedText.setVisibility(View.GONE);
							}
						} else {
							pinnedText.setVisibility(View.GONE);
						}
					} else if (pageNumber == 2) {
						// The starred page uses reminderData in place of mData. An empty list
						// hides the label because there is no row to take a title from.
						if (reminderData.size() > 0) {
							TaskObjectStarred mTask = reminderData
									.get(firstVisibleItem);
							pinnedText.setText(mTask.getPageTitle());
							pinnedText.setBackgroundColor(mTask
									.getHeaderColor());
							pinnedText.setTag(mTask.getPage());
							pinnedText.setVisibility(View.VISIBLE);
						} else {
							pinnedText.setVisibility(View.GONE);
						}
					}

				}

			});
			super.onActivityCreated(savedInstanceState);
		}

		@SuppressWarnings("deprecation")
		private void fillData() {
			// Creating the adapter fills the shared list through its constructor. The current
			// scroll state is then saved before setAdapter and restored after, so returning to the
			// screen keeps the old position.
			if (pageNumber == 1) {
				Cursor getTasks = db.getAllStarredTasks();
				getActivity().startManagingCursor(getTasks);
				allTasksAdapter = new SimpleAdapter(getActivity(),
						R.layout.starred_list_row, R.id.textView1, list);
				state = list.onSaveInstanceState();

				list.setAdapter(allTasksAdapter);
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			} else if (pageNumber == 2) {
				// Page 2 gets the starred-only RemindersAdapter, with the same save-and-restore of
				// the scroll state around setAdapter.
				Cursor getTasks = db.getAllStarredTasks();
				getActivity().startManagingCursor(getTasks);
				reminderAdapter = new RemindersAdapter(getActivity(),
						R.layout.starred_list_row, R.id.textView1, list);
				state = list.onSaveInstanceState();

				list.setAdapter(reminderAdapter);
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}

		}

		@Override
		public void onResume() {
			// Rebuilding on every resume makes changes made on other screens show up here. It runs
			// before super.onResume, while the list view from onCreateView is already in place.
			fillData();
			super.onResume();
		}

		/**
		 * Backs the all-tasks page. getCount, getItem, addItem and removeItem work on the shared
		 * static mData list, not on ArrayAdapter's own storage. Each instance rebuilds mData from
		 * the database when constructed, and its click handlers change the database and then
		 * replace the whole adapter through resetAdapter or refill it through updateDataSet.
		 */
		static class SimpleAdapter extends ArrayAdapter<TaskObjectStarred> {
			/**
			 * Row types: child, parent, normal, pinned page and header
			 */
			private static final int CHILD = 0;
			private static final int PARENT = 1;
			private static final int NORMAL = 2;
			private static final int PINNED = 3;
			private static final int HEADER = 4;
			/**
			 * ListView needs each view type to fall in the range 0 to getViewTypeCount() - 1. With
			 * HEADER as 4, this gives 5 and covers all five constants.
			 */
			private static final int TYPE_MAX_COUNT = HEADER + 1;

			/**
			 * Scroll state of the list, saved before the adapter or data is replaced and restored
			 * afterwards.
			 */
			private Parcelable state;
			/**
			 * Collects the rows of one page while it is read. The page's header row and then these
			 * rows are appended to mData only if at least one row was collected, so empty pages
			 * leave no header behind.
			 */
			private ArrayList<TaskObjectStarred> tempHolder = new ArrayList<TaskObjectStarred>();
			/**
			 * Formats completion times as abbreviated weekday, abbreviated month, day of month and
			 * 12-hour time with an AM/PM marker, using the default locale.
			 */
			SimpleDateFormat format = new SimpleDateFormat("E MMM d, h:mm a");

			LayoutInflater mInflater;
			DBAdapter db;
			/**
			 * Children cursor kept as a field because updateDataSet and the expand listener both
			 * assign it.
			 */
			Cursor getChildren;
			Cursor getTasks;
			MyApplication myApp;
			LinearLayout layout;
			Cursor pages;
			Context context;
			ListView list;

			int position;
			/**
			 * Calendar date in the default time zone, fixed when the adapter is built. Since
			 * resetAdapter builds a new adapter, each rebuild refreshes it, and getView colours
			 * due dates against it.
			 */
			LocalDate today;
			LocalDate dueDate;

			public SimpleAdapter(Context context, int resource,
					int textViewResourceId, ListView list) {
				super(context, resource, textViewResourceId);
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.list = list;
				this.context = context;
				myApp = (MyApplication) context.getApplicationContext();
				db = myApp.getAdapter();
				// Fills mData before today is set. That order is fine because today is used only
				// later in getView. The list passed in must already exist, because updateDataSet
				// saves its instance state.
				updateDataSet();
				today = new LocalDate();
			}

			/**
			 * Inserts a copy of the task or subitem identified by rowId, reading the fields from a
			 * fresh cursor. The copy takes a new value from myApp.getCount(), false and the
			 * current time in two slots and null in another, and keeps the source row's title,
			 * label, dates, reminder, notes, order and codes. Callers change the original's due
			 * date only after this call, so the copy keeps the old dates.
			 */
			private void duplicateTask(long rowId, boolean isChild) {
				Cursor getItem;

				if (isChild) {
					getItem = db.getChild(rowId);
					// A subitem copy is inserted with the original's parentId, so it stays under
					// the same list.
					db.inserChild(
							myApp.getCount(),
							getItem.getString(getItem
									.getColumnIndex("task_title")),
							getItem.getLong(getItem
									.getColumnIndex("task_label")),
							getItem.getLong(getItem
									.getColumnIndex("created_at")),
							getItem.getLong(getItem
									.getColumnIndex("due_date")),
							getItem.getInt(getItem
									.getColumnIndex("has_due_date_time")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("has_due_date")) == 1,
							getItem.getLong(getItem
									.getColumnIndex("reminder_alarm")),
							getItem.getString(getItem.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getItem.getInt(getItem.getColumnIndex("task_order")),
							null,
							getItem.getLong(getItem
									.getColumnIndex("parentId")),
							getItem.getInt(getItem.getColumnIndex("reminder_code")),
							getItem.getInt(getItem.getColumnIndex("autostar")));
				} else {

					getItem = db.getTask(rowId);
					// A top-level copy keeps the isParent and showChildren flags, so a list stays
					// a list.
					db.inserTask(
							myApp.getCount(),
							getItem.getString(getItem
									.getColumnIndex("task_title")),
							getItem.getLong(getItem
									.getColumnIndex("task_label")),
							getItem.getLong(getItem
									.getColumnIndex("created_at")),
							getItem.getLong(getItem
									.getColumnIndex("due_date")),
							getItem.getInt(getItem
									.getColumnIndex("has_due_date_time")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("has_due_date")) == 1,
							getItem.getLong(getItem
									.getColumnIndex("reminder_alarm")),
							getItem.getString(getItem.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getItem.getInt(getItem.getColumnIndex("task_order")),
							null,
							getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("showChildren")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("reminder_code")), getItem
									.getInt(getItem
											.getColumnIndex("autostar")));

				}

				// Closed here because the cursor is created fresh on each call and is not handed
				// to the activity to manage.
				getItem.close();
			}

			/**
			 * Copies a whole list. It inserts a new parent with showChildren false, then inserts
			 * one copy of each subitem under the new parent's id. The original subitems are then
			 * cleared of due date, due time, auto-star, reminder code and reminder time. For
			 * example, a subitem due with a reminder ends up with its copy, under the new list,
			 * keeping both, while the original is left with 0 dates, reminder code -1 and no
			 * alarm.
			 */
			private void duplicateList(long rowId) {
				Cursor getItem = db.getTask(rowId);
				long newParent = db.inserTask(
						myApp.getCount(),
						getItem.getString(getItem.getColumnIndex("task_title")),
						getItem.getLong(getItem.getColumnIndex("task_label")),
						getItem.getLong(getItem.getColumnIndex("created_at")),
						getItem.getLong(getItem.getColumnIndex("due_date")),
						getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1,
						getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1,
						getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
						getItem.getString(getItem.getColumnIndex("notes")),
						false,
						System.currentTimeMillis(),
						getItem.getInt(getItem.getColumnIndex("task_order")),
						null,
						getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
						false,
						getItem.getInt(getItem.getColumnIndex("reminder_code")),
						getItem.getInt(getItem.getColumnIndex("autostar")));
				// Column 0 of the task cursor is used as the row id here, as it is wherever rows
				// are built in this file.
				Cursor getChildren = db.getAllChildrenForParent(getItem
						.getLong(0));

				// Reads the current cursor row on each pass and advances with moveToNext at the
				// end, so each subitem is visited once.
				for (int x = 0; x < getChildren.getCount(); x++) {
					db.inserChild(
							myApp.getCount(),
							getChildren.getString(getChildren
									.getColumnIndex("task_title")),
							getChildren.getLong(getChildren
									.getColumnIndex("task_label")),
							getChildren.getLong(getChildren
									.getColumnIndex("created_at")),
							getChildren.getLong(getChildren
									.getColumnIndex("due_date")),
							getChildren.getInt(getChildren
									.getColumnIndex("has_due_date_time")) == 1,
							getChildren.getInt(getChildren
									.getColumnIndex("has_due_date")) == 1,
							getChildren.getLong(getChildren
									.getColumnIndex("reminder_alarm")),
							getChildren.getString(getChildren
									.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getChildren.getInt(getChildren
									.getColumnIndex("task_order")),
							null,
							newParent,
							getChildren.getInt(getChildren
									.getColumnIndex("reminder_code")),
								getChildren
									.getInt(getChildren
											.getColumnIndex("autostar")));

					// These updates use the original subitem's id from column 0, not the copy's,
					// so it is the remaining originals whose dates and reminder settings are
					// reset.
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
			 * Returns the next occurrence after the stored due date under the row's repeat rule,
			 * or 0 if the rule cannot be parsed or yields fewer than two dates. The stored rule
			 * text gets an "RRULE:" prefix before parsing. Dates are iterated from the due date's
			 * calendar day in the default zone, and the second date produced is taken as the next
			 * one. For example, a weekly rule on a task due Monday at 9:00 gives the following
			 * Monday at 9:00. As a side effect, when auto-star is on, the row's star is set to
			 * whether that new date is today.
			 */
			private long getNextDueDate(long rowId, boolean isChild) {
				// Figure out what the due date is w/ recurrence
				DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone
						.getDefault());
				Cursor getItem;
				if (isChild) {
					getItem = db.getChild(rowId);
				} else {
					getItem = db.getTask(rowId);
				}
				String rrule = getItem.getString(getItem
						.getColumnIndex("rrule"));
				rrule = "RRULE:" + rrule;

				LocalDate start = new LocalDate(getItem.getLong(getItem
						.getColumnIndex("due_date")), dtz);
				long nextDueDate = 0;

				int counter = 0;

				try {
					// The loop stops at the third date, so even an unbounded rule is iterated at
					// most three times.
					for (LocalDate date : LocalDateIteratorFactory
							.createLocalDateIterable(rrule, start, true)) {
						counter++;
						if (counter > 2) {
							break;
						} else if (counter == 2) {
							int year = date.get(DateTimeFieldType.year());
							int month = date.get(DateTimeFieldType
									.monthOfYear());
							int day = date
									.get(DateTimeFieldType.dayOfMonth());
							Calendar mCal = Calendar.getInstance();
							// Calendar months run 0 to 11 and Joda's monthOfYear runs 1 to 12, so
							// month 12 becomes 11. The instance starts at the old due date, so
							// the result keeps its time of day.
							mCal.setTimeInMillis(getItem.getLong(getItem.getColumnIndex("due_date")));
							mCal.set(Calendar.YEAR, year);
							mCal.set(Calendar.MONTH, month - 1);
							mCal.set(Calendar.DAY_OF_MONTH, day);
							nextDueDate = mCal.getTimeInMillis();
						}
					}
				} catch (ParseException e) {
					System.out.println("Error rescheduling reminder");
					e.printStackTrace();
				}

				// Auto-star follows the new due date: starred if it falls today, unstarred
				// otherwise. A result of 0 is not today, so a failed parse clears the star.
				if (getItem.getInt(getItem.getColumnIndex("autostar")) > 0) {
					// Auto-check star for today's reminders
					if (DateUtils.isToday(nextDueDate)) {
						if (isChild) {
							db.updateChildStarred(rowId, true);
						} else {
							db.updateStarred(rowId, true);
						}
					} else {
						if (isChild) {
							db.updateChildStarred(rowId, false);
						} else {
							db.updateStarred(rowId, false);
						}
					}
				}
				getItem.close();
				return nextDueDate;
			}

			/**
			 * Same next-occurrence step as getNextDueDate, but it starts from the stored reminder
			 * alarm instant rather than the due date. It returns 0 when no second date is
			 * produced, and it does not touch the star.
			 */
			private long getNextReminderTime(long rowId, boolean isChild) {
				// Figure out what the reminder time is w/ recurrence
				DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone
						.getDefault());
				Cursor getItem;
				if (isChild) {
					getItem = db.getChild(rowId);
				} else {
					getItem = db.getTask(rowId);
				}
				String rrule = getItem.getString(getItem
						.getColumnIndex("rrule"));
				rrule = "RRULE:" + rrule;

				long currentAlarmTime = getItem.getLong(getItem
						.getColumnIndex("reminder_alarm"));
				LocalDate start = new LocalDate(currentAlarmTime, dtz);
				long nextAlarmTime = 0;
				// Both needed values are already copied out, so the cursor can be closed before
				// the date loop runs.
				getItem.close();

				int counter = 0;

				try {

					for (LocalDate date : LocalDateIteratorFactory
							.createLocalDateIterable(rrule, start, true)) {
						counter++;
						if (counter > 2) {
							break;
						} else if (counter == 2) {
							int year = date.get(DateTimeFieldType.year());
							int month = date.get(DateTimeFieldType
									.monthOfYear());
							int day = date
									.get(DateTimeFieldType.dayOfMonth());
							Calendar mCal = Calendar.getInstance();
							// Starting from the old alarm instant keeps its time of day. Only
							// year, month and day move to the next occurrence, with the month
							// shifted from 1-12 to 0-11.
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

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				int type = getItemViewType(position);

				if (convertView == null) {
					holder = new ViewHolder();
					switch (type) {
					case CHILD:
						convertView = mInflater.inflate(R.layout.child_row,
								parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);

						// Toggles a subitem's star. The icon and in-memory flag change at once,
						// the star is written to the child table, and the adapter is rebuilt after
						// a short delay. In delete mode the tap does nothing here.
						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (!MyApplication.DELETE_MODE) {
									if (mTask.isStarred()) {
										((ImageView) v)
												.setImageResource(R.drawable.star);
										mTask.setStarred(false);
										db.updateChildStarred(mTask.getRowId(),
												false);
									} else {
										((ImageView) v)
												.setImageResource(R.drawable.info_blue);
										mTask.setStarred(true);
										db.updateChildStarred(mTask.getRowId(),
												true);
									}

									// The 150 ms delay lets the changed icon show before
									// resetAdapter replaces every row with freshly loaded data.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											resetAdapter();
										}
									}, 150);
								}
							}
						});

						// Three outcomes for a subitem's checkbox. A completed item is reopened
						// and its stored alarm re-armed. An open repeating item is copied and then
						// moved to its next due date, with its alarm moved too. Any other open
						// item is marked completed now and its alarm cancelled. The list is
						// rebuilt 150 ms later in every case.
						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);

								if (mTask.isCompleted()) {
									mTask.setCompleted(0);
									db.updateChildCompletedAndOrder(
											mTask.getRowId(), 0,
											mTask.getOrder());
									if (mTask.hasReminder()) {
										myApp.setReminderAlarm(
												mTask.getReminderAlarm(),
												mTask.getCount(),
												mTask.isChild());
									}
								} else if (mTask.doseRepeat()) {
									// getNextDueDate reads the database before duplicateTask and
									// updateChildDueDate run. The copy is then made while the
									// original still holds the old date, and only afterwards is
									// the original moved forward.
									long nextDueDate = getNextDueDate(
											mTask.getRowId(),
											mTask.isChild());
									duplicateTask(mTask.getRowId(),
											mTask.isChild());

									// Update due date
									db.updateChildDueDate(mTask.getRowId(),
											nextDueDate);

									if (mTask.hasReminder()) {
										long nextReminderTime = getNextReminderTime(
												mTask.getRowId(),
												mTask.isChild());
										db.updateChildReminderTime(
												mTask.getRowId(),
												nextReminderTime);
										// The old alarm for this count is cancelled before the new
										// one is set under the same count, so only the next
										// occurrence stays scheduled.
										myApp.cancelReminderAlarm(
												mTask.getCount(),
												mTask.isChild());
										myApp.setReminderAlarm(
												nextReminderTime,
												mTask.getCount(),
												mTask.isChild());
									}
								} else {
									mTask.setCompleted(System
											.currentTimeMillis());
									db.updateChildCompletedAndOrder(
											mTask.getRowId(),
											System.currentTimeMillis(),
											mTask.getOrder());

									if (mTask.hasReminder()) {
										myApp.cancelReminderAlarm(
												mTask.getCount(),
												mTask.isChild());
									}
								}

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										resetAdapter();
									}
								}, 150);
							}
						});
						break;
					// Parent rows add the row container and the expand control that shows or hides
					// the list's subitems.
					case PARENT:
						convertView = mInflater.inflate(R.layout.parent_row,
								parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.rowContainer = (LinearLayout) convertView
								.findViewById(R.id.rowContainer);
						holder.rowContainer.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);
						holder.expand = (ImageView) convertView
								.findViewById(R.id.expand);
						holder.expand.setTag(position);

						// Toggles a list's star in memory and redraws straight away. It then
						// writes the star to the task table and rebuilds 150 ms later. In delete
						// mode the tap does nothing here.
						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (!MyApplication.DELETE_MODE) {
									boolean isStarred;
									if (mTask.isStarred()) {
										mTask.setStarred(false);
										isStarred = false;
									} else {
										mTask.setStarred(true);
										isStarred = true;
									}
									SimpleAdapter.this.notifyDataSetChanged();
									db.updateStarred(mTask.getRowId(),
											isStarred);

									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											resetAdapter();
										}
									}, 150);
								}
							}
						});

						// Collapsing removes the list's subitems from mData. Expanding reads them
						// from the database and inserts them right after the parent row. Either
						// way, showChildren is written to the database first, because resetAdapter
						// then rebuilds mData from the database, and that rebuild decides the
						// final rows.
						holder.expand.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (mTask.showChildren()) {
									mTask.setShowChildren(false);
									db.updateShowChildren(mTask.getRowId(),
											false);
									// Remove this list's children from the rows
									int dataSize = mData.size() - 1;
									// Walks from the end so that removing an element does not
									// shift the indexes still to be visited. With ten rows, it
									// checks indexes 9 down to 0.
									for (int x = dataSize; x >= 0; x--) {
										if (mData.get(x).getParentId() == mTask
												.getRowId()) {
											mData.remove(x);
										}
									}
								} else {
									getChildren = db
											.getAllChildrenForParent(mTask
													.getRowId());
									mTask.setShowChildren(true);
									db.updateShowChildren(mTask.getRowId(),
											true);
									boolean isLastChild = false;
									// Insert the children right below the parent
									int positionToAddChild = list
											.getPositionForView(v) + 1;
									// Each inserted subitem goes one slot further down, so the
									// cursor order is kept. Only the last one is built with the
									// last-child flag, which getView uses to show the divider
									// after it. With three subitems, only the third has the flag.
									for (int y = 0; y < getChildren.getCount(); y++) {
										if (y == getChildren.getCount() - 1) {
											isLastChild = true;
										}
										mData.add(
												positionToAddChild,
												new TaskObjectStarred(
														getChildren.getString(getChildren
																.getColumnIndex("task_title")),
														getChildren.getString(getChildren
																.getColumnIndex("rrule")),
														getChildren.getLong(getChildren
																.getColumnIndex("reminder_alarm")), // Reminder
																									// time
														getChildren.getString(getChildren
																.getColumnIndex("notes")), // Notes
														getChildren.getInt(getChildren
																.getColumnIndex("starred")) == 1, // Starred
														getChildren.getLong(0), // Task id
														getChildren.getInt(getChildren
																.getColumnIndex("task_order")), // Order
														getChildren.getLong(getChildren
																.getColumnIndex("completed_date")), // Completed
														getChildren.getLong(getChildren
																.getColumnIndex("due_date")), // Due
																								// date
														getChildren.getInt(getChildren
																.getColumnIndex("has_due_date_time")) == 1, // Has
																											// due
																											// date/time
														getChildren.getLong(getChildren
																.getColumnIndex("parentId")), // parentId
														false,// Is this a parent (list)
														true,// Is this a child
														isLastChild,// Show children
														false,// Is this row pinned?
														mTask.getHeaderColor(), // page color
														mTask.getPageTitle(), // page title
														mTask.getPage(),
														getChildren.getInt(getChildren
																.getColumnIndex("count")),
														false));
										getChildren.moveToNext();
										positionToAddChild++;
									}
									getChildren.close();
								}
								resetAdapter();
							}
						});

						// Handles a list's checkbox. A list with any repeating subitem is left
						// unchanged. A repeating list is copied with its subitems and moved to its
						// next occurrence. Otherwise the list's completed state flips and is
						// copied to all its subitems, together with star and alarm changes, 50 ms
						// later.
						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								int mPos = list.getPositionForView(v);
								final TaskObjectStarred mTask = getItem(mPos);
								final Cursor getChildren = db.getAllChildrenForParent(mTask
										.getRowId());

								// First scan all the children and see if any
								// have a repeat rule
								for (int x = 0; x < getChildren.getCount(); x++) {
									// On finding a repeating subitem, it closes the cursor and
									// only redraws, so the checkbox is shown again from the row's
									// unchanged state.
									if (getChildren.getString(getChildren
											.getColumnIndex("rrule")) != null) {
										getChildren.close();
										SimpleAdapter.this
												.notifyDataSetChanged();
										return;
									}
									getChildren.moveToNext();
								}
								Bundle b = new Bundle();
								b.putLong("rowId", mTask.getRowId());
								if (mTask.doseRepeat()) {
									long nextDueDate = getNextDueDate(
											mTask.getRowId(),
											mTask.isChild());
									// duplicateList runs after getNextDueDate and before
									// updateDueDate, so the copy keeps the old due date and the
									// original moves to the next one.
									duplicateList(mTask.getRowId());

									// Update due date
									db.updateDueDate(mTask.getRowId(), nextDueDate);

									if (mTask.hasReminder()) {
										long nextReminderTime = getNextReminderTime(
												mTask.getRowId(),
												mTask.isChild());
										db.updateReminderTime(
												mTask.getRowId(),
												nextReminderTime);
										myApp.cancelReminderAlarm(
												mTask.getCount(),
												mTask.isChild());
										myApp.setReminderAlarm(
												nextReminderTime,
												mTask.getCount(),
												mTask.isChild());
									}
									getChildren.close();
									resetAdapter();
								} else {
									// The scan loop above left the cursor past its last row.
									// Moving back to the first row lets the delayed loop below
									// walk the subitems again.
									getChildren.moveToFirst();
									final long parentId = mTask.getRowId();
									// First set the parent completed value
									final long isCompleted;
									if (mTask.isCompleted()) {
										mTask.setCompleted(0);
										isCompleted = 0;
									} else {
										mTask.setCompleted(System
												.currentTimeMillis());
										isCompleted = System
												.currentTimeMillis();
									}
									// Redraws with the new completed state at once. The database
									// writes follow in the delayed runnable, which still uses the
									// final cursor and values captured here.
									SimpleAdapter.this.notifyDataSetChanged();
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {

											// The list is collapsed whichever way it toggles.
											// Completing it also clears its star and cancels its
											// alarm, while reopening it re-arms the stored alarm
											// if it has one.
											db.updateCompleted(parentId,
													isCompleted);

											db.updateShowChildren(parentId,
													false);
											if (isCompleted > 0) {
												// Uncheck star if
												// complete
												db.updateStarred(parentId,
														false);
												// Cancel Reminder if
												// complete
												if (mTask.hasReminder()) {
													myApp.cancelReminderAlarm(
															mTask.getCount(),
															mTask.isChild());
												}
											} else if (mTask.hasReminder()) {
												myApp.setReminderAlarm(
														mTask.getReminderAlarm(),
														mTask.getCount(),
														mTask.isChild());
											}

											// Apply the same state to all
											// children
											int count = getChildren.getCount();
											// Each subitem gets the parent's completed value. On
											// completion it also loses its star and has any set
											// alarm cancelled. On reopening, any stored alarm is
											// set again under that subitem's count.
											for (int x = 0; x < count; x++) {
												db.updateChildCompleted(
														getChildren.getLong(0),
														isCompleted);
												if (isCompleted > 0) {
													db.updateChildStarred(
															getChildren.getLong(0),
															false);
													if (getChildren.getLong(getChildren
															.getColumnIndex("reminder_alarm")) > 0) {
														myApp.cancelReminderAlarm(
																getChildren.getInt(getChildren
																		.getColumnIndex("count")),
																true);
													}
												} else if (getChildren.getLong(getChildren
														.getColumnIndex("reminder_alarm")) > 0) {
													myApp.setReminderAlarm(
															getChildren.getLong(getChildren
																	.getColumnIndex("reminder_alarm")),
															getChildren.getInt(getChildren
																	.getColumnIndex("count")),
															true);
												}
												getChildren.moveToNext();
											}
											getChildren.close();

											resetAdapter();
										}
									}, 50);
								}
							}
						});
						break;
					// Plain task rows. Unlike subitem and list rows, their star and checkbox
					// handlers refill mData in place through updateDataSet instead of replacing
					// the adapter.
					case NORMAL:
						convertView = mInflater.inflate(R.layout.task_list_row,
								parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);

						// Toggles a task's star, updating the icon at once and writing the task
						// table, then refills the rows 150 ms later. In delete mode the tap does
						// nothing here.
						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (!MyApplication.DELETE_MODE) {
									if (mTask.isStarred()) {
										((ImageView) v)
												.setImageResource(R.drawable.star);
										mTask.setStarred(false);
										db.updateStarred(mTask.getRowId(), false);
									} else {
										((ImageView) v)
												.setImageResource(R.drawable.info_blue);
										mTask.setStarred(true);
										db.updateStarred(mTask.getRowId(), true);
									}

									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											updateDataSet();
										}
									}, 150);
								}
							}
						});

						// Same three outcomes as the subitem checkbox, but on the task table.
						// Completing a non-repeating task also clears its star and cancels its
						// alarm without checking hasReminder first.
						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);

								if (mTask.isCompleted()) {
									mTask.setCompleted(0);
									db.updateCompletedAndOrder(
											mTask.getRowId(), 0,
											mTask.getOrder());
									if (mTask.hasReminder()) {
										myApp.setReminderAlarm(
												mTask.getReminderAlarm(),
												mTask.getCount(),
												mTask.isChild());
									}
								} else if (mTask.doseRepeat()) {
									long nextDueDate = getNextDueDate(
											mTask.getRowId(),
											mTask.isChild());
									duplicateTask(mTask.getRowId(),
											mTask.isChild());

									// Update due date
									db.updateDueDate(mTask.getRowId(),
											nextDueDate);

									if (mTask.hasReminder()) {
										long nextReminderTime = getNextReminderTime(
												mTask.getRowId(),
												mTask.isChild());
										db.updateReminderTime(
												mTask.getRowId(),
												nextReminderTime);
										myApp.cancelReminderAlarm(
												mTask.getCount(),
												mTask.isChild());
										myApp.setReminderAlarm(
												nextReminderTime,
												mTask.getCount(),
												mTask.isChild());
									}
								} else {
									mTask.setCompleted(System
											.currentTimeMillis());
									db.updateCompletedAndOrder(
											mTask.getRowId(),
											System.currentTimeMillis(),
											mTask.getOrder());
									db.updateStarred(mTask.getRowId(), false);
									myApp.cancelReminderAlarm(
											mTask.getCount(),
											mTask.isChild());
								}

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										updateDataSet();
									}
								}, 150);
							}
						});
						break;
					// Pinned rows show a page name. Tapping one stores that row's order as the
					// selected page in MyApplication and closes the activity with the slide-down
					// exit.
					case PINNED:
						convertView = mInflater.inflate(
								R.layout.pinned_header_tabs, parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.pinText);
						holder.title.setTag(position);
						holder.headerContainer = (LinearLayout) convertView
								.findViewById(R.id.pinHeader);
						holder.headerContainer.setTag(position);

						holder.headerContainer
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int mPos = list
												.getPositionForView(v);
										TaskObjectStarred mTask = getItem(mPos);
										MyApplication.pageSelected = true;
										MyApplication.pageSelectedPosition = mTask
												.getOrder();
										((Activity) context).finish();
										((Activity) context)
												.overridePendingTransition(
														R.anim.stay_put,
														R.anim.slide_out_down);
									}
								});
						break;
					}
					// The holder is stored on the row view so the else branch can fetch it when
					// this view is recycled.
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final TaskObjectStarred mTask = getItem(position);

				// Rows without a title keep the text already in the view.
				if (mTask.getTitle() != null && holder.title != null) {

					holder.title.setText(mTask.getTitle());
				}

				holder.title.setTypeface(MyApplication.robotoCondensed);

				// A pinned row's background comes from MyApplication.pages at the index given by
				// the row's order, so that list must hold an entry for each order value used.
				if (mTask.isPinned()) {
					holder.headerContainer.setBackgroundColor(MyApplication.pages
							.get(mTask.getOrder()).getPageColor());

				} else if (mTask.isHeader()) {
					// Upper-cases whatever text the title holds after the step above, using the
					// default locale.
					holder.title.setText(holder.title.getText().toString()
							.toUpperCase());
				} else {
					// For a list, the expand icon and divider reflect whether its subitems are
					// shown: collapse icon and no divider while expanded. For a subitem,
					// showChildren carries the last-child flag, so among three subitems only the
					// third gets a divider.
					if (mTask.isParent()) {
						if (mTask.showChildren()) {
							holder.expand
									.setImageResource(R.drawable.ic_action_collapse);
							holder.listDivider.setVisibility(View.GONE);
						} else {
							holder.expand
									.setImageResource(R.drawable.ic_action_expand);
							holder.listDivider.setVisibility(View.VISIBLE);
						}
					} else if (mTask.isChild()) {
						if (mTask.showChildren()) {
							holder.listDivider.setVisibility(View.VISIBLE);
						} else {
							holder.listDivider.setVisibility(View.GONE);
						}
					}

					// A future alarm shows the gray bell. A past but set alarm, meaning any value
					// above 0, shows the red bell, and 0 hides the bell. The repeat icon is hidden
					// here and shown again below only for repeating rows with a due date.
					if (myApp.isAlarmInFuture(mTask.getReminderAlarm())) {
						holder.repeat.setVisibility(View.GONE);
						holder.alarmIcon.setVisibility(View.VISIBLE);
						holder.alarmIcon
								.setImageResource(R.drawable.bell_gray2);
					} else {
						holder.repeat.setVisibility(View.GONE);
						holder.alarmIcon.setVisibility(View.GONE);
						if (mTask.getReminderAlarm() > 0) {
							holder.alarmIcon
									.setImageResource(R.drawable.bell_red);
							holder.alarmIcon.setVisibility(View.VISIBLE);
						}
					}

					if (mTask.hasNote()) {
						holder.notesIcon.setVisibility(View.VISIBLE);
					} else {
						holder.notesIcon.setVisibility(View.GONE);
					}

					if (mTask.isCompleted()) {
						// Show the completion time instead of the due date
						holder.mCheckBox.setChecked(true);
						// Completed rows show their completion time in gray in place of the due
						// date, and hide the icon container and star.
						holder.dueDate.setVisibility(View.VISIBLE);
						holder.dueDate.setText(format.format(mTask
								.getCompleted()));
						holder.title.setTextColor(Color.GRAY);
						holder.dueDate.setTextColor(Color.GRAY);
						holder.iconContainer.setVisibility(View.GONE);
						holder.starred.setVisibility(View.INVISIBLE);
					} else {
						holder.title.setTextColor(Color.BLACK);
						holder.mCheckBox.setChecked(false);
						holder.iconContainer.setVisibility(View.VISIBLE);
						holder.starred.setVisibility(View.VISIBLE);

						// An undated row, with a due date of 0, hides the date line. Otherwise the
						// text is a relative span at day resolution plus the weekday, and also the
						// time when the row has a due time.
						if (mTask.getDueDate() > 0) {
							if (mTask.hasDueDateTime()) {
								holder.dueDate
										.setText(DateUtils
												.getRelativeTimeSpanString(
														mTask.getDueDate(),
														System.currentTimeMillis(),
														DateUtils.DAY_IN_MILLIS)
												+ ", "
												+ DateUtils
														.formatDateTime(
																context,
																mTask.getDueDate(),
																DateUtils.FORMAT_SHOW_TIME
																		| DateUtils.FORMAT_SHOW_WEEKDAY
																		| DateUtils.FORMAT_NO_MONTH_DAY));

							} else {
								holder.dueDate
										.setText(DateUtils
												.getRelativeTimeSpanString(
														mTask.getDueDate(),
														System.currentTimeMillis(),
														DateUtils.DAY_IN_MILLIS)
												+ ", "
												+ DateUtils
														.formatDateTime(
																context,
																mTask.getDueDate(),
																DateUtils.FORMAT_SHOW_WEEKDAY
																		| DateUtils.FORMAT_NO_MONTH_DAY));
							}
							holder.dueDate.setVisibility(View.VISIBLE);
							// Converts the due instant to a calendar date in the default zone so
							// it can be compared with today, ignoring the time of day.
							dueDate = new LocalDate(mTask.getDueDate());

							if (mTask.doseRepeat()) {
								holder.repeat.setVisibility(View.VISIBLE);
							}
							// Add due date text
							if (dueDate.equals(today)) {
								// For rows due today, the text is replaced: with a due time, it
								// becomes the relative span plus full date, weekday and time;
								// without one, only the relative span is kept. The rows are then
								// coloured blue for today, red for earlier and black for later.
								if (mTask.hasDueDateTime()) {
									holder.dueDate
											.setText(DateUtils
													.getRelativeTimeSpanString(
															mTask.getDueDate(),
															System.currentTimeMillis(),
															DateUtils.DAY_IN_MILLIS)
													+ ", "
													+ DateUtils
															.formatDateTime(
																	context,
																	mTask.getDueDate(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_SHOW_WEEKDAY
																			| DateUtils.FORMAT_SHOW_TIME));
								} else {
									holder.dueDate.setText(DateUtils
											.getRelativeTimeSpanString(
													mTask.getDueDate(),
													System.currentTimeMillis(),
													DateUtils.DAY_IN_MILLIS));
								}
								holder.dueDate.setTextColor(Color.BLUE);
							} else if (dueDate.isBefore(today)) {
								holder.dueDate.setTextColor(Color.RED);
							} else {
								holder.dueDate.setTextColor(Color.BLACK);
							}

						} else {
							holder.dueDate.setVisibility(View.GONE);
						}
					}

					// In delete mode every row's star slot shows the delete icon. Otherwise only a
					// starred, open row shows info_blue, and all others show the plain star.
					if (MyApplication.DELETE_MODE) {
						holder.starred.setImageResource(R.drawable.ic_delete);
					} else if (mTask.isStarred() && !mTask.isCompleted()) {
						holder.starred.setImageResource(R.drawable.info_blue);
					} else {
						holder.starred.setImageResource(R.drawable.star);
					}

				}

				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			/**
			 * Appends to the shared mData and notifies each time, so updateDataSet triggers one
			 * notification per row it adds.
			 */
			public void addItem(TaskObjectStarred mTask) {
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
				// Ids are positions, so they change whenever rows are inserted, removed or
				// rebuilt.
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				// Checks the flags in the order header, child, pinned, parent. A row flagged as
				// both child and parent therefore gets the CHILD type, and only a row with none of
				// the flags is NORMAL.
				return getItem(position).isHeader() ? HEADER : getItem(
						position).isChild() ? CHILD : getItem(position)
						.isPinned() ? PINNED : getItem(position).isParent() ? PARENT
						: NORMAL;
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}

			@SuppressWarnings("deprecation")
			private void resetAdapter() {
				// Builds a new adapter, whose constructor reloads mData, and makes it the list's
				// adapter and the static allTasksAdapter. The scroll state is saved before and
				// restored after, so the user stays at the same place in the list.
				state = list.onSaveInstanceState();
				allTasksAdapter = new SimpleAdapter(context,
						R.layout.starred_list_row, R.id.textView1, list);
				list.setAdapter(allTasksAdapter);
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}

			/**
			 * Rebuilds mData from the database. For each page, it builds a page row, then picks
			 * the task query from page_sort: 0 due date, 1 starred, 2 alphabetical, 3 manual,
			 * anything else alphabetical. Each task becomes a row, and an expanded list is
			 * followed by its subitems. The page row and its rows are appended only when the page
			 * has at least one task. For example, pages with 0, 2 and 1 tasks give 0 + 3 + 2 = 5
			 * rows.
			 */
			private void updateDataSet() {
				if (!mData.isEmpty()) {
					mData.clear();
				}
				clear();
				pages = db.getAllPages();
				((Activity) context).startManagingCursor(pages);
				// Saves the scroll state before rows are removed and re-added, and restores it at
				// the end of the method.
				state = list.onSaveInstanceState();
				for (int x = 0; x < pages.getCount(); x++) {
					TaskObjectStarred page;
					int pageColor = pages.getInt(pages.getColumnIndex("page_color"));
					String pageTitle = pages.getString(pages.getColumnIndex("page_title"));
					int pageOrder = pages.getInt(pages.getColumnIndex("page_order"));
					page = new TaskObjectStarred(
							pages.getString(pages.getColumnIndex("page_title")),
							null,// Reminder repeat
							0,// Reminder time
							null,// Notes
							false,// Starred
							pages.getInt(pages.getColumnIndex("page_color")),
							pageOrder,// Order
							0, // Completed
							0,// Due date
							false,// Has due date/time
							0, // parentId (if it's a child)
							false,// Is this a parent (list)
							false,// Is this a child
							false,// Show children
							true,// Is this a section header
							pageColor, // page color
							pageTitle, // page title
							pageOrder, 0, false);

					// Column 0 of the pages cursor is the page id passed to the query for that
					// page's tasks.
					switch (pages.getInt(pages.getColumnIndex("page_sort"))) {
					case 0:
						getTasks = db.getAllTasksForLabelDueDateSort(pages
								.getLong(0));// ID
						break;
					case 1:
						getTasks = db.getAllTasksForLabelStarredSort(pages
								.getLong(0));// ID
						break;
					case 2:
						getTasks = db.getAllTasksForLabelAlphabetSort(pages
								.getLong(0));
						break;
					case 3:
						getTasks = db.getAllTasksForLabelManualSort(pages
								.getLong(0));
						break;
					default:
						getTasks = db.getAllTasksForLabelAlphabetSort(pages
								.getLong(0));// ID
					}
					((Activity) context).startManagingCursor(getTasks);

					for (int y = 0; y < getTasks.getCount(); y++) {
						// No row built here is marked as a header, so every task row gets one of
						// the other view types.
						boolean isParent, isHeader = false;
						if (getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1) {
							isParent = true;
						} else {
							isParent = false;
						}

						if (isParent) {
							// Add children if has them
							getChildren = db.getAllChildrenForParent(getTasks
									.getLong(0));
							((Activity) context).startManagingCursor(getChildren);
							// Subitems are read for every list, but they are added only when the
							// list's showChildren column is 1.
							int childCount = getChildren.getCount();
							tempHolder
									.add(new TaskObjectStarred(
											getTasks.getString(getTasks
													.getColumnIndex("task_title")),
											getTasks.getString(getTasks
													.getColumnIndex("rrule")),
											getTasks.getLong(getTasks
													.getColumnIndex("reminder_alarm")), // Reminder
																						// time
											getTasks.getString(getTasks
													.getColumnIndex("notes")), // Notes
											getTasks.getInt(getTasks
													.getColumnIndex("starred")) == 1, // Starred
											getTasks.getLong(0), // Task id
											getTasks.getInt(getTasks
													.getColumnIndex("task_order")), // Order
											getTasks.getLong(getTasks
													.getColumnIndex("completed_date")), // Completed
											getTasks.getLong(getTasks
													.getColumnIndex("due_date")), // Due
																					// date
											getTasks.getInt(getTasks
													.getColumnIndex("has_due_date_time")) == 1, // Has
																								// due
																								// date/time
											0, // parentId (if it's a child)
											isParent,// Is this a parent (list)
											false,// Is this a child
											getTasks.getInt(getTasks
													.getColumnIndex("showChildren")) == 1,// Show
																							// children
											false,// Is this row pinned?
											pageColor, // page color
											pageTitle, // page title
											pageOrder, getTasks.getInt(getTasks
													.getColumnIndex("count")), 
													isHeader));

							if (getTasks.getInt(getTasks
									.getColumnIndex("showChildren")) == 1) {
								// Only the final subitem gets the last-child flag, which is passed
								// in the show-children slot and read by getView to place the
								// divider.
								boolean lastChild = false;
								for (int z = 0; z < childCount; z++) {

									if (z == childCount - 1) {
										lastChild = true;
									}
									tempHolder
											.add(new TaskObjectStarred(
													getChildren
															.getString(getChildren
																	.getColumnIndex("task_title")),
													getChildren
															.getString(getChildren
																	.getColumnIndex("rrule")),
													getChildren
															.getLong(getChildren
																	.getColumnIndex("reminder_alarm")), // Reminder
													// time
													getChildren
															.getString(getChildren
																	.getColumnIndex("notes")), // Notes
													getChildren
															.getInt(getChildren
																	.getColumnIndex("starred")) == 1, // Starred
													getChildren.getLong(0), // Task
													// id
													getChildren
															.getInt(getChildren
																	.getColumnIndex("task_order")), // Order
													getChildren
															.getLong(getChildren
																	.getColumnIndex("completed_date")), // Completed
													getChildren
															.getLong(getChildren
																	.getColumnIndex("due_date")), // Due
													// date
													getChildren
															.getInt(getChildren
																	.getColumnIndex("has_due_date_time")) == 1, // Has
													// due
													// date/time
													getChildren
															.getLong(getChildren
																	.getColumnIndex("parentId")), // parentId
													// (if it's
													// a child)
													false,// Is this a parent
															// (list)
													true,// Is this a child
													lastChild, // Show children
																// (N/A)
													false,// Is this row
															// pinned?
													pageColor, // page color
													pageTitle, // page title
													pageOrder, getChildren
															.getInt(getChildren
																	.getColumnIndex("count")), 
																	false));

									getChildren.moveToNext();
								}
							}
						} else {
							tempHolder
									.add(new TaskObjectStarred(
											getTasks.getString(getTasks
													.getColumnIndex("task_title")),
											getTasks.getString(getTasks
													.getColumnIndex("rrule")),
											getTasks.getLong(getTasks
													.getColumnIndex("reminder_alarm")), // Reminder
																						// time
											getTasks.getString(getTasks
													.getColumnIndex("notes")), // Notes
											getTasks.getInt(getTasks
													.getColumnIndex("starred")) == 1, // Starred
											getTasks.getLong(0), // Task id
											getTasks.getInt(getTasks
													.getColumnIndex("task_order")), // Order
											getTasks.getLong(getTasks
													.getColumnIndex("completed_date")), // Completed
											getTasks.getLong(getTasks
													.getColumnIndex("due_date")), // Due
																					// date
											getTasks.getInt(getTasks
													.getColumnIndex("has_due_date_time")) == 1, // Has
																								// due
																								// date/time
											0, // parentId (if it's a child)
											isParent,// Is this a parent (list)
											false,// Is this a child
											true,// Show children (N/A)
											false,// Is this row pinned?
											pageColor, // page color
											pageTitle, // page title
											pageOrder, getTasks.getInt(getTasks
													.getColumnIndex("count")), 
													false));
						}
						getTasks.moveToNext();
					}
					// Adding the page row first makes it sit above its tasks, and clearing
					// tempHolder afterwards keeps rows from leaking into the next page.
					if (tempHolder.size() > 0) {
						addItem(page);
						for (int y = 0; y < tempHolder.size(); y++) {
							addItem(tempHolder.get(y));
						}
						tempHolder.clear();
					}

					pages.moveToNext();
				}

				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}

		}

		/**
		 * Backs the starred page. Its rows are built into the static reminderData the same way
		 * SimpleAdapter builds mData, but only starred tasks and starred subitems are kept. An
		 * unstarred list that has starred subitems appears as a header row above them. Its click
		 * handlers update the database, often remove the row from reminderData at once, and then
		 * replace the adapter through resetAdapter.
		 */
		static class RemindersAdapter extends ArrayAdapter<TaskObjectStarred> {
			/**
			 * Row types: child, parent, normal, pinned page and header
			 */
			private static final int CHILD = 0;
			private static final int PARENT = 1;
			private static final int NORMAL = 2;
			private static final int PINNED = 3;
			private static final int HEADER = 4;
			private static final int TYPE_MAX_COUNT = HEADER + 1;

			private Parcelable state;
			private ArrayList<TaskObjectStarred> tempHolder = new ArrayList<TaskObjectStarred>();
			SimpleDateFormat format = new SimpleDateFormat("E MMM d, h:mm a");

			LayoutInflater mInflater;
			DBAdapter db;
			Cursor getChildren;
			Cursor getTasks;
			MyApplication myApp;
			LinearLayout layout;
			Cursor pages;
			Context context;
			ListView list;

			int position;
			LocalDate today;
			LocalDate dueDate;

			public RemindersAdapter(Context context, int resource,
					int textViewResourceId, ListView list) {
				super(context, resource, textViewResourceId);
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.list = list;
				this.context = context;
				myApp = (MyApplication) context.getApplicationContext();
				db = myApp.getAdapter();
				updateDataSet();
				today = new LocalDate();
			}

			/**
			 * Empty hook for a subclass to override. It does nothing here.
			 */
			protected void prepareSections(int sectionsNumber) {
			}

			/**
			 * Empty hook. updateDataSet calls it once per page with that page's section index,
			 * including pages that end up with no rows.
			 */
			protected void onSectionAdded(TaskObjectStarred section,
					int sectionPosition) {
			}

			/**
			 * Same copy step as SimpleAdapter.duplicateTask. It inserts a copy with the original's
			 * fields before the caller moves the original's due date.
			 */
			private void duplicateTask(long rowId, boolean isChild) {
				Cursor getItem;

				if (isChild) {
					getItem = db.getChild(rowId);
					db.inserChild(
							myApp.getCount(),
							getItem.getString(getItem
									.getColumnIndex("task_title")),
							getItem.getLong(getItem
									.getColumnIndex("task_label")),
							getItem.getLong(getItem
									.getColumnIndex("created_at")),
							getItem.getLong(getItem
									.getColumnIndex("due_date")),
							getItem.getInt(getItem
									.getColumnIndex("has_due_date_time")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("has_due_date")) == 1,
							getItem.getLong(getItem
									.getColumnIndex("reminder_alarm")),
							getItem.getString(getItem.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getItem.getInt(getItem.getColumnIndex("task_order")),
							null,
							getItem.getLong(getItem
									.getColumnIndex("parentId")),
							getItem.getInt(getItem.getColumnIndex("reminder_code")),
							getItem.getInt(getItem.getColumnIndex("autostar")));
				} else {

					getItem = db.getTask(rowId);
					db.inserTask(
							myApp.getCount(),
							getItem.getString(getItem
									.getColumnIndex("task_title")),
							getItem.getLong(getItem
									.getColumnIndex("task_label")),
							getItem.getLong(getItem
									.getColumnIndex("created_at")),
							getItem.getLong(getItem
									.getColumnIndex("due_date")),
							getItem.getInt(getItem
									.getColumnIndex("has_due_date_time")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("has_due_date")) == 1,
							getItem.getLong(getItem
									.getColumnIndex("reminder_alarm")),
							getItem.getString(getItem.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getItem.getInt(getItem.getColumnIndex("task_order")),
							null,
							getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("showChildren")) == 1,
							getItem.getInt(getItem
									.getColumnIndex("reminder_code")),
							getItem.getInt(getItem
									.getColumnIndex("autostar")));

				}

				getItem.close();
			}

			/**
			 * Same as SimpleAdapter.duplicateList. The new list and its subitem copies keep the
			 * old dates, while the original subitems lose their due date, auto-star and reminder
			 * settings.
			 */
			private void duplicateList(long rowId) {
				Cursor getItem = db.getTask(rowId);
				long newParent = db.inserTask(
						myApp.getCount(),
						getItem.getString(getItem.getColumnIndex("task_title")),
						getItem.getLong(getItem.getColumnIndex("task_label")),
						getItem.getLong(getItem.getColumnIndex("created_at")),
						getItem.getLong(getItem.getColumnIndex("due_date")),
						getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1,
						getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1,
						getItem.getLong(getItem.getColumnIndex("reminder_alarm")),
						getItem.getString(getItem.getColumnIndex("notes")),
						false,
						System.currentTimeMillis(),
						getItem.getInt(getItem.getColumnIndex("task_order")),
						null,
						getItem.getInt(getItem.getColumnIndex("isParent")) == 1,
						false,
						getItem.getInt(getItem.getColumnIndex("reminder_code")),
						getItem.getInt(getItem.getColumnIndex("autostar")));
				Cursor getChildren = db.getAllChildrenForParent(getItem
						.getLong(0));

				for (int x = 0; x < getChildren.getCount(); x++) {
					db.inserChild(
							myApp.getCount(),
							getChildren.getString(getChildren
									.getColumnIndex("task_title")),
							getChildren.getLong(getChildren
									.getColumnIndex("task_label")),
							getChildren.getLong(getChildren
									.getColumnIndex("created_at")),
							getChildren.getLong(getChildren
									.getColumnIndex("due_date")),
							getChildren.getInt(getChildren
									.getColumnIndex("has_due_date_time")) == 1,
							getChildren.getInt(getChildren
									.getColumnIndex("has_due_date")) == 1,
							getChildren.getLong(getChildren
									.getColumnIndex("reminder_alarm")),
							getChildren.getString(getChildren
									.getColumnIndex("notes")),
							false,
							System.currentTimeMillis(),
							getChildren.getInt(getChildren
									.getColumnIndex("task_order")),
							null,
							newParent,
							getChildren.getInt(getChildren
									.getColumnIndex("reminder_code")),
							getChildren
									.getInt(getChildren
											.getColumnIndex("autostar")));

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
			 * Same as SimpleAdapter.getNextDueDate. It returns the second date of the rule from
			 * the current due date at the old time of day, or 0, and sets or clears the star by
			 * whether that date is today when auto-star is on.
			 */
			private long getNextDueDate(long rowId, boolean isChild) {
				// Figure out what the due date is w/ recurrence
				DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone
						.getDefault());
				Cursor getItem;
				if (isChild) {
					getItem = db.getChild(rowId);
				} else {
					getItem = db.getTask(rowId);
				}
				String rrule = getItem.getString(getItem
						.getColumnIndex("rrule"));
				rrule = "RRULE:" + rrule;

				LocalDate start = new LocalDate(getItem.getLong(getItem
						.getColumnIndex("due_date")), dtz);
				long nextDueDate = 0;

				int counter = 0;

				try {
					for (LocalDate date : LocalDateIteratorFactory
							.createLocalDateIterable(rrule, start, true)) {
						counter++;
						if (counter > 2) {
							break;
						} else if (counter == 2) {
							int year = date.get(DateTimeFieldType.year());
							int month = date.get(DateTimeFieldType
									.monthOfYear());
							int day = date
									.get(DateTimeFieldType.dayOfMonth());
							Calendar mCal = Calendar.getInstance();
							// The month is shifted from 1-12 to 0-11. The time of day is that of the
							// old due date.
							mCal.setTimeInMillis(getItem.getLong(getItem.getColumnIndex("due_date")));
							mCal.set(Calendar.YEAR, year);
							mCal.set(Calendar.MONTH, month - 1);
							mCal.set(Calendar.DAY_OF_MONTH, day);
							nextDueDate = mCal.getTimeInMillis();
						}
					}
				} catch (ParseException e) {
					System.out.println("Error rescheduling reminder");
					e.printStackTrace();
				}

				if (getItem.getInt(getItem.getColumnIndex("autostar")) > 0) {
					// Auto-check star for today's reminders
					if (DateUtils.isToday(nextDueDate)) {
						if (isChild) {
							db.updateChildStarred(rowId, true);
						} else {
							db.updateStarred(rowId, true);
						}
					} else {
						if (isChild) {
							db.updateChildStarred(rowId, false);
						} else {
							db.updateStarred(rowId, false);
						}
					}
				}
				getItem.close();
				return nextDueDate;
			}

			/**
			 * Same as SimpleAdapter.getNextReminderTime. It returns the next occurrence from the
			 * current alarm instant, keeping its time of day, or 0 when none is produced.
			 */
			private long getNextReminderTime(long rowId, boolean isChild) {
				// Figure out what the reminder time is w/ recurrence
				DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone
						.getDefault());
				Cursor getItem;
				if (isChild) {
					getItem = db.getChild(rowId);
				} else {
					getItem = db.getTask(rowId);
				}
				String rrule = getItem.getString(getItem
						.getColumnIndex("rrule"));
				rrule = "RRULE:" + rrule;

				long currentAlarmTime = getItem.getLong(getItem
						.getColumnIndex("reminder_alarm"));
				LocalDate start = new LocalDate(currentAlarmTime, dtz);
				long nextAlarmTime = 0;
				getItem.close();

				int counter = 0;

				try {

					for (LocalDate date : LocalDateIteratorFactory
							.createLocalDateIterable(rrule, start, true)) {
						counter++;
						if (counter > 2) {
							break;
						} else if (counter == 2) {
							int year = date.get(DateTimeFieldType.year());
							int month = date.get(DateTimeFieldType
									.monthOfYear());
							int day = date
									.get(DateTimeFieldType.dayOfMonth());
							Calendar mCal = Calendar.getInstance();
							// Starts from the old alarm instant so the new alarm keeps its hour
							// and minute. Only year, month and day move, with the month shifted
							// from 1-12 to 0-11.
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

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				int type = getItemViewType(position);

				if (convertView == null) {
					holder = new ViewHolder();
					switch (type) {
					case CHILD:
						convertView = mInflater.inflate(
								R.layout.starred_child_row, parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);

						// Toggles a subitem's star in the child table and drops the row from
						// reminderData at once, so it disappears before the rebuild. The rebuild
						// 150 ms later brings it back only if it is still starred.
						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (mTask.isStarred()) {
									((ImageView) v)
											.setImageResource(R.drawable.star);
									mTask.setStarred(false);
									db.updateChildStarred(mTask.getRowId(),
											false);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.info_blue);
									mTask.setStarred(true);
									db.updateChildStarred(mTask.getRowId(),
											true);
								}

								reminderData.remove(mTask);
								RemindersAdapter.this.notifyDataSetChanged();

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										resetAdapter();
									}
								}, 150);
							}
						});

						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);

								// Taps on completed subitems change nothing in the database. An
								// open repeating subitem is copied and moved to its next date and
								// alarm, the same way as on the all-tasks page. Any other open
								// subitem is completed, unstarred and has its alarm cancelled.
								if (!mTask.isCompleted()) {
									if (mTask.doseRepeat()) {
										long nextDueDate = getNextDueDate(
												mTask.getRowId(),
												mTask.isChild());
										duplicateTask(mTask.getRowId(),
												mTask.isChild());

										// Update due date
										db.updateChildDueDate(mTask.getRowId(),
												nextDueDate);

										if (mTask.hasReminder()) {
											long nextReminderTime = getNextReminderTime(
													mTask.getRowId(),
													mTask.isChild());
											db.updateChildReminderTime(
													mTask.getRowId(),
													nextReminderTime);
											myApp.cancelReminderAlarm(
													mTask.getCount(),
													mTask.isChild());
											myApp.setReminderAlarm(
													nextReminderTime,
													mTask.getCount(),
													mTask.isChild());
										}

									} else {
										mTask.setCompleted(System
												.currentTimeMillis());
										db.updateChildCompletedAndOrder(
												mTask.getRowId(),
												System.currentTimeMillis(),
												mTask.getOrder());
										db.updateChildStarred(mTask.getRowId(),
												false);

										if (mTask.hasReminder()) {
											myApp.cancelReminderAlarm(
													mTask.getCount(),
													mTask.isChild());
										}
									}
								}

								RemindersAdapter.this.notifyDataSetChanged();

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										resetAdapter();
									}
								}, 150);
							}
						});
						break;
					case PARENT:
						convertView = mInflater.inflate(
								R.layout.starred_parent_row, parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.rowContainer = (LinearLayout) convertView
								.findViewById(R.id.rowContainer);
						holder.rowContainer.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);

						// Flips a list's star in memory at once but writes it to the database only
						// in the delayed runnable, just before the rebuild. The icon is switched
						// immediately only when unstarring.
						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								final TaskObjectStarred mTask = getItem(mPos);
								getTasks = db.getAllChildrenForParent(mTask
										.getRowId());
								getTasks.close();
								final boolean starred;
								if (mTask.isStarred()) {
									((ImageView) v)
											.setImageResource(R.drawable.star);

									mTask.setStarred(false);
									starred = false;
								} else {
									mTask.setStarred(true);
									starred = true;
								}
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										int size = reminderData.size();
										mTask.setStarred(starred);
										db.updateStarred(mTask.getRowId(),
												starred);

										resetAdapter();
									}
								}, 150);

							}
						});

						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								int mPos = list.getPositionForView(v);
								final TaskObjectStarred mTask = getItem(mPos);
								getTasks = db.getAllChildrenForParent(mTask
										.getRowId());

								// First scan all the children and see if any
								// have a repeat rule
								for (int x = 0; x < getTasks.getCount(); x++) {
									// A list with any repeating subitem cannot be completed. A
									// dialog explains this, stored in the static alertDialog so
									// the activity can dismiss it in onStop, and the method
									// returns with the cursor closed.
									if (getTasks.getString(getTasks
											.getColumnIndex("rrule")) != null) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												context,
												R.style.AppCompatAlertDialogStyle);
										builder.setMessage("A list with a repeating subitem cannot be marked as completed");

										builder.setPositiveButton(
												context.getResources()
														.getString(
																R.string.close),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Do nothing.
													}

												});

										// The builder is given the adapter's context, which is the
										// activity passed in by fillData, so the dialog attaches
										// to that activity's window.
										alertDialog = builder.create();
										alertDialog.show();
										getTasks.close();
										RemindersAdapter.this
												.notifyDataSetChanged();
										return;
									}
									getTasks.moveToNext();
								}
								getTasks.close();
								if (mTask.doseRepeat()) {
									long nextDueDate = getNextDueDate(
											mTask.getRowId(),
											mTask.isChild());
									// Same ordering as on the all-tasks page: next date computed,
									// list copied with its subitems, and then the original moved
									// forward.
									duplicateList(mTask.getRowId());

									// Update due date
									db.updateDueDate(mTask.getRowId(), nextDueDate);

									if (mTask.hasReminder()) {
										long nextReminderTime = getNextReminderTime(
												mTask.getRowId(),
												mTask.isChild());
										db.updateReminderTime(
												mTask.getRowId(),
												nextReminderTime);
										myApp.cancelReminderAlarm(
												mTask.getCount(),
												mTask.isChild());
										myApp.setReminderAlarm(
												nextReminderTime,
												mTask.getCount(),
												mTask.isChild());
									}
									resetAdapter();
								} else {
									final long parentId = mTask.getRowId();
									// First set the parent completed value
									final long isCompleted;
									// A completed list is reopened only in the database; its
									// in-memory flag is left as it is. Completing one sets the
									// time now and redraws first.
									if (mTask.isCompleted()) {
										isCompleted = 0;
									} else {
										mTask.setCompleted(System
												.currentTimeMillis());
										isCompleted = System
												.currentTimeMillis();
										RemindersAdapter.this
												.notifyDataSetChanged();
									}
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {

											// Only the list row itself is written here, and its
											// subitems are left as they are. It is collapsed in
											// both directions, and on completion it also loses its
											// star and has its alarm cancelled.
											db.updateCompleted(parentId,
													isCompleted);

											db.updateShowChildren(parentId,
													false);
											if (isCompleted > 0) {
												// Uncheck star if
												// complete
												db.updateStarred(parentId,
														false);
												// Cancel Reminder if
												// complete
												if (mTask.hasReminder()) {
													myApp.cancelReminderAlarm(
															mTask.getCount(),
															mTask.isChild());
												}
											}

											resetAdapter();
										}
									}, 150);
								}
							}
						});
						break;
					case NORMAL:
						convertView = mInflater.inflate(R.layout.task_list_row,
								parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.dueDate = (TextView) convertView
								.findViewById(R.id.textView2);
						holder.dueDate.setTag(position);
						holder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.checkBox1);
						holder.mCheckBox.setTag(position);
						holder.notesIcon = (ImageView) convertView
								.findViewById(R.id.notesIcon);
						holder.notesIcon.setTag(position);
						holder.alarmIcon = (ImageView) convertView
								.findViewById(R.id.alarmIcon);
						holder.alarmIcon.setTag(position);
						holder.starred = (ImageView) convertView
								.findViewById(R.id.imageView1);
						holder.starred.setTag(position);
						holder.iconContainer = (LinearLayout) convertView
								.findViewById(R.id.iconContainer);
						holder.iconContainer.setTag(position);
						holder.titleContainer = (LinearLayout) convertView
								.findViewById(R.id.titleContainer);
						holder.titleContainer.setTag(position);
						holder.listDivider = convertView
								.findViewById(R.id.listDivider);
						holder.listDivider.setTag(position);
						holder.repeat = (ImageView) convertView
								.findViewById(R.id.repeatIcon);
						holder.repeat.setTag(position);

						holder.starred.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);
								if (mTask.isStarred()) {
									((ImageView) v)
											.setImageResource(R.drawable.star);
									mTask.setStarred(false);
									db.updateStarred(mTask.getRowId(), false);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.info_blue);
									mTask.setStarred(true);
									db.updateStarred(mTask.getRowId(), true);
								}

								reminderData.remove(mTask);
								RemindersAdapter.this.notifyDataSetChanged();

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										resetAdapter();
									}
								}, 150);
							}
						});

						holder.mCheckBox.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								int mPos = list.getPositionForView(v);
								TaskObjectStarred mTask = getItem(mPos);

								// Reopening a completed task only clears its completion and keeps
								// the row. The branch for open tasks then removes the row from
								// reminderData and rebuilds 150 ms later.
								if (mTask.isCompleted()) {
									mTask.setCompleted(0);
									db.updateCompletedAndOrder(
											mTask.getRowId(), 0,
											mTask.getOrder());
								} else {
									// A repeating task is copied and moved to its next date and
									// alarm. Any other task is completed, unstarred and has its
									// alarm cancelled, so it no longer qualifies for this page.
									if (mTask.doseRepeat()) {
										long nextDueDate = getNextDueDate(
												mTask.getRowId(),
												mTask.isChild());
										duplicateTask(mTask.getRowId(),
												mTask.isChild());

										// Update due date
										db.updateDueDate(mTask.getRowId(),
												nextDueDate);

										if (mTask.hasReminder()) {
											long nextReminderTime = getNextReminderTime(
													mTask.getRowId(),
													mTask.isChild());
											db.updateReminderTime(
													mTask.getRowId(),
													nextReminderTime);
											myApp.cancelReminderAlarm(
													mTask.getCount(),
													mTask.isChild());
											myApp.setReminderAlarm(
													nextReminderTime,
													mTask.getCount(),
													mTask.isChild());
										}

									} else {
										mTask.setCompleted(System
												.currentTimeMillis());
										db.updateCompletedAndOrder(
												mTask.getRowId(),
												System.currentTimeMillis(),
												mTask.getOrder());
										db.updateStarred(mTask.getRowId(),
												false);

										if (mTask.hasReminder()) {
											myApp.cancelReminderAlarm(
													mTask.getCount(),
													mTask.isChild());
										}
									}

									reminderData.remove(mTask);
									RemindersAdapter.this.notifyDataSetChanged();

									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											resetAdapter();
										}
									}, 150);
								}
							}
						});
						break;
					// Pinned rows here use pinned_page_row, whose container id is pinnedHeader. A
					// tap selects the page by the row's order and closes the activity.
					case PINNED:
						convertView = mInflater.inflate(
								R.layout.pinned_page_row, parent, false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						holder.headerContainer = (LinearLayout) convertView
								.findViewById(R.id.pinnedHeader);
						holder.headerContainer.setTag(position);

						holder.headerContainer
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int mPos = list
												.getPositionForView(v);
										TaskObjectStarred mTask = getItem(mPos);
										MyApplication.pageSelected = true;
										MyApplication.pageSelectedPosition = mTask
												.getOrder();
										((Activity) context).finish();
										((Activity) context)
												.overridePendingTransition(
														R.anim.stay_put,
														R.anim.slide_out_down);
									}
								});
						break;
					// Header rows fill only the title. The binding code touches nothing else for
					// rows flagged as headers, so the other holder fields can stay null.
					case HEADER:
						convertView = mInflater.inflate(
								R.layout.starred_parent_row_header, parent,
								false);
						holder.title = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.title.setTag(position);
						break;
					}
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final TaskObjectStarred mTask = getItem(position);

				if (mTask.getTitle() != null && holder.title != null) {

					holder.title.setText(mTask.getTitle());
				}

				holder.title.setTypeface(MyApplication.robotoCondensed);

				// A pinned row's colour comes from MyApplication.pages at the row's order. A
				// header row only has its title upper-cased.
				if (mTask.isPinned()) {
					holder.headerContainer.setBackgroundColor(MyApplication.pages
							.get(mTask.getOrder()).getPageColor());

				} else if (mTask.isHeader()) {
					holder.title.setText(holder.title.getText().toString()
							.toUpperCase());
				} else {
					// Applies italic to the due date's current typeface on each bind.
					holder.dueDate.setTypeface(holder.dueDate.getTypeface(),
							Typeface.ITALIC);

					// A subitem shows a divider only when it is the last one. An expanded list
					// keeps its divider's space but hides it, and every other row shows the
					// divider.
					if (mTask.isChild()) {
						if (mTask.showChildren()) {
							holder.listDivider.setVisibility(View.VISIBLE);
						} else {
							holder.listDivider.setVisibility(View.GONE);
						}
					} else if (mTask.isParent() && mTask.showChildren()) {
						holder.listDivider.setVisibility(View.INVISIBLE);
					} else {
						holder.listDivider.setVisibility(View.VISIBLE);
					}

					// Same bell rules as the all-tasks page: gray for a future alarm, red for a
					// past one above 0, hidden for 0.
					if (myApp.isAlarmInFuture(mTask.getReminderAlarm())) {
						holder.repeat.setVisibility(View.GONE);
						holder.alarmIcon.setVisibility(View.VISIBLE);
						holder.alarmIcon
								.setImageResource(R.drawable.bell_gray2);
					} else {
						holder.repeat.setVisibility(View.GONE);
						holder.alarmIcon.setVisibility(View.GONE);
						if (mTask.getReminderAlarm() > 0) {
							holder.alarmIcon
									.setImageResource(R.drawable.bell_red);
							holder.alarmIcon.setVisibility(View.VISIBLE);
						}
					}

					// Star icon only, with no delete-mode variant: info_blue for a starred, open
					// row, the plain star otherwise.
					if (mTask.isStarred() && !mTask.isCompleted()) {
						holder.starred.setImageResource(R.drawable.info_blue);
					} else {
						holder.starred.setImageResource(R.drawable.star);
					}

					if (mTask.hasNote()) {
						holder.notesIcon.setVisibility(View.VISIBLE);
					} else {
						holder.notesIcon.setVisibility(View.GONE);
					}

					// Same date text as the all-tasks page but with no extra text for today. The
					// date is only coloured blue for today, red for earlier and black for later,
					// compared as calendar dates in the default zone.
					if (mTask.getDueDate() > 0) {
						if (mTask.hasDueDateTime()) {
							holder.dueDate
									.setText(DateUtils
											.getRelativeTimeSpanString(
													mTask.getDueDate(),
													System.currentTimeMillis(),
													DateUtils.DAY_IN_MILLIS)
											+ ", "
											+ DateUtils
													.formatDateTime(
															context,
															mTask.getDueDate(),
															DateUtils.FORMAT_SHOW_TIME
																	| DateUtils.FORMAT_SHOW_WEEKDAY
																	| DateUtils.FORMAT_NO_MONTH_DAY));

						} else {
							holder.dueDate
									.setText(DateUtils
											.getRelativeTimeSpanString(
													mTask.getDueDate(),
													System.currentTimeMillis(),
													DateUtils.DAY_IN_MILLIS)
											+ ", "
											+ DateUtils
													.formatDateTime(
															context,
															mTask.getDueDate(),
															DateUtils.FORMAT_SHOW_WEEKDAY
																	| DateUtils.FORMAT_NO_MONTH_DAY));
						}
						holder.dueDate.setVisibility(View.VISIBLE);
						dueDate = new LocalDate(mTask.getDueDate());

						if (mTask.doseRepeat()) {
							holder.repeat.setVisibility(View.VISIBLE);
						}
						// Add due date text
						if (dueDate.equals(today)) {
							holder.dueDate.setTextColor(Color.BLUE);
						} else if (dueDate.isBefore(today)) {
							holder.dueDate.setTextColor(Color.RED);
						} else {
							holder.dueDate.setTextColor(Color.BLACK);
						}

					} else {
						holder.dueDate.setVisibility(View.GONE);
					}

				}

				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			public void addItem(TaskObjectStarred mTask) {
				reminderData.add(mTask);
				notifyDataSetChanged();
			}

			public void removeItem(int pos) {
				reminderData.remove(pos);
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return reminderData.size();
			}

			@Override
			public TaskObjectStarred getItem(int position) {
				return reminderData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).isHeader() ? HEADER : getItem(
						position).isChild() ? CHILD : getItem(position)
						.isPinned() ? PINNED : getItem(position).isParent() ? PARENT
						: NORMAL;
			}

			@Override
			public int getViewTypeCount() {
				return TYPE_MAX_COUNT;
			}

			private void resetAdapter() {
				state = list.onSaveInstanceState();
				reminderAdapter = new RemindersAdapter(context,
						R.layout.starred_list_row, R.id.textView1, list);
				list.setAdapter(reminderAdapter);
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}

			/**
			 * Rebuilds reminderData page by page with the same sort choice as SimpleAdapter, but
			 * only starred items qualify. Each page row records its section index and list index
			 * before the tasks are read. Both counters advance once per page, even when the page
			 * adds no rows, so the third page gets 2 for both.
			 */
			private void updateDataSet() {
				if (!reminderData.isEmpty()) {
					reminderData.clear();
				}
				clear();
				pages = db.getAllPages();
				((Activity) context).startManagingCursor(pages);
				state = list.onSaveInstanceState();
				int sectionPosition = 0, listPosition = 0;
				for (int x = 0; x < pages.getCount(); x++) {
					TaskObjectStarred page;
					int pageColor = pages.getInt(pages.getColumnIndex("page_color"));
					String pageTitle = pages.getString(pages.getColumnIndex("page_title"));
					int pageOrder = pages.getInt(pages.getColumnIndex("page_order"));
					page = new TaskObjectStarred(
							pages.getString(pages.getColumnIndex("page_title")),
							null,// Reminder repeat
							0,// Reminder time
							null,// Notes
							false,// Starred
							pages.getInt(pages.getColumnIndex("page_color")),
							pageOrder,// Order
							0, // Completed
							0,// Due date
							false,// Has due date/time
							0, // parentId (if it's a child)
							false,// Is this a parent (list)
							false,// Is this a child
							false,// Show children
							true,// Is this a section header
							pageColor, // page color
							pageTitle, // page title
							pageOrder, 0, false);
					// Both fields are set on the page row before onSectionAdded sees it.
					page.sectionPosition = sectionPosition;
					page.listPosition = listPosition;
					onSectionAdded(page, sectionPosition);

					switch (pages.getInt(pages.getColumnIndex("page_sort"))) {
					case 0:
						getTasks = db.getAllTasksForLabelDueDateSort(pages
								.getLong(0));// ID
						break;
					case 1:
						getTasks = db.getAllTasksForLabelStarredSort(pages
								.getLong(0));// ID
						break;
					case 2:
						getTasks = db.getAllTasksForLabelAlphabetSort(pages
								.getLong(0));
						break;
					case 3:
						getTasks = db.getAllTasksForLabelManualSort(pages
								.getLong(0));
						break;
					default:
						getTasks = db.getAllTasksForLabelAlphabetSort(pages
								.getLong(0));// ID
					}
					((Activity) context).startManagingCursor(getTasks);

					for (int y = 0; y < getTasks.getCount(); y++) {
						boolean isParent;
						boolean showChildren = false;
						int childCount;
						if (getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1) {
							isParent = true;
						} else {
							isParent = false;
						}

						// Only starred subitems are read. A list qualifies if it has any starred
						// subitem or is starred itself.
						if (isParent) {
							// Add starred children if has them
							getChildren = db
									.getAllStarredChildrenForParent(getTasks
											.getLong(0));
							((Activity) context).startManagingCursor(getChildren);
							childCount = getChildren.getCount();
							// showChildren is true exactly when starred subitems follow, which
							// getView uses for the list's divider. An unstarred list becomes a
							// header row. For example, an unstarred list with two starred subitems
							// gives a header row and two subitem rows, with the last-child flag on
							// the second.
							if (childCount > 0
									|| getTasks
											.getInt(getTasks
													.getColumnIndex("starred")) == 1) {
								if (childCount > 0) {
									showChildren = true;
								}
								// An unstarred list is only shown as a header
								// above its starred children
								boolean isHeader;
								if (getTasks.getInt(getTasks
										.getColumnIndex("starred")) == 1) {
									isHeader = false;
								} else {
									isHeader = true;
								}

								tempHolder
										.add(new TaskObjectStarred(
												getTasks.getString(getTasks
														.getColumnIndex("task_title")),
												getTasks.getString(getTasks
														.getColumnIndex("rrule")),
												getTasks.getLong(getTasks
														.getColumnIndex("reminder_alarm")), // Reminder
												// time
												getTasks.getString(getTasks
														.getColumnIndex("notes")), // Notes
												getTasks.getInt(getTasks
														.getColumnIndex("starred")) == 1, // Starred
												getTasks.getLong(0), // Task id
												getTasks.getInt(getTasks
														.getColumnIndex("task_order")), // Order
												getTasks.getLong(getTasks
														.getColumnIndex("completed_date")), // Completed
												getTasks.getLong(getTasks
														.getColumnIndex("due_date")), // Due
												// date
												getTasks.getInt(getTasks
														.getColumnIndex("has_due_date_time")) == 1, // Has
												// due
												// date/time
												0, // parentId (if it's a child)
												isParent,// Is this a parent
															// (list)
												false,// Is this a child
												showChildren,// Show children
												false,// Is this row pinned?
												pageColor, // page
																// color
												pageTitle, // page title
												pageOrder, getTasks.getInt(getTasks
														.getColumnIndex("count")), 
												isHeader));

								boolean lastChild = false;
								for (int z = 0; z < childCount; z++) {
									if (z == childCount - 1) {
										lastChild = true;
									}
									tempHolder.add(new TaskObjectStarred(
											getChildren.getString(getChildren
													.getColumnIndex("task_title")),
											getChildren.getString(getChildren
													.getColumnIndex("rrule")),
											getChildren.getLong(getChildren
													.getColumnIndex("reminder_alarm")), // Reminder
																						// time
											getChildren.getString(getChildren
													.getColumnIndex("notes")), // Notes
											getChildren.getInt(getChildren
													.getColumnIndex("starred")) == 1, // Starred
											getChildren.getLong(0), // Task id
											getChildren.getInt(getChildren
													.getColumnIndex("task_order")), // Order
											getChildren.getLong(getChildren
													.getColumnIndex("completed_date")), // Completed
											getChildren.getLong(getChildren
													.getColumnIndex("due_date")), // Due
																					// date
											getChildren.getInt(getChildren
													.getColumnIndex("has_due_date_time")) == 1, // Has
																								// due
																								// date/time
											getChildren.getLong(getChildren
													.getColumnIndex("parentId")), // parentId
																					// (if
																					// it's
																					// a
																					// child)
											false,// Is this a parent (list)
											true,// Is this a child
											lastChild,// Show children
											false,// Is this row pinned?
											pageColor, // page color
											pageTitle, // page title
											pageOrder, getChildren
													.getInt(getChildren
															.getColumnIndex("count")),
															false));

									getChildren.moveToNext();
								}
							}
						} else {
							// A task that is not a list is included only when starred.
							if (getTasks.getInt(getTasks
									.getColumnIndex("starred")) == 1) {
								tempHolder
										.add(new TaskObjectStarred(
												getTasks.getString(getTasks
														.getColumnIndex("task_title")),
												getTasks.getString(getTasks
														.getColumnIndex("rrule")),
												getTasks.getLong(getTasks
														.getColumnIndex("reminder_alarm")), // Reminder
												// time
												getTasks.getString(getTasks
														.getColumnIndex("notes")), // Notes
												getTasks.getInt(getTasks
														.getColumnIndex("starred")) == 1, // Starred
												getTasks.getLong(0), // Task id
												getTasks.getInt(getTasks
														.getColumnIndex("task_order")), // Order
												getTasks.getLong(getTasks
														.getColumnIndex("completed_date")), // Completed
												getTasks.getLong(getTasks
														.getColumnIndex("due_date")), // Due
												// date
												getTasks.getInt(getTasks
														.getColumnIndex("has_due_date_time")) == 1, // Has
												// due
												// date/time
												0, // parentId (if it's a child)
												isParent,// Is this a parent
															// (list)
												false,// Is this a child
												true,// Show children (N/A)
												false,// Is this row pinned?
												pageColor, // page
																// color
												pageTitle, // page title
												pageOrder, getTasks.getInt(getTasks
														.getColumnIndex("count")), 
												false));

							}
						}
						getTasks.moveToNext();
					}
					// As on the all-tasks page, a page row is added only when the page produced
					// rows, and tempHolder is emptied before the next page.
					if (tempHolder.size() > 0) {
						addItem(page);
						for (int y = 0; y < tempHolder.size(); y++) {
							addItem(tempHolder.get(y));
						}
						tempHolder.clear();
					}
					sectionPosition++;
					listPosition++;
					pages.moveToNext();
				}

				// Restores the scroll position saved at the start of the rebuild.
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}

		}
	}
}
