package com.ixlavan.pages;

import java.util.ArrayList;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.ixlavan.pages.applock.LockManager;

/**
 * Application-wide state: the pages, the undo stacks, the preferences, the shared database
 * adapter, the count that keys alarms and notifications, and the reminder alarms.
 */
public class MyApplication extends Application {

	/** All pages; the list index is the page's page_order. */
	public static ArrayList<PageObject> pages = new ArrayList<PageObject>();
	public static boolean DELETE_MODE;
	public static boolean isPagerLocked;
	public static boolean pageSelected;
	public static int pageSelectedPosition;
	public static boolean pageAdded;
	public static boolean pageDeleted;
	public static int currentPage;
	public static ArrayList<DeletedPageObject> deletedPages = new ArrayList<DeletedPageObject>();
	public static ArrayList<DeletedTaskObject> deletedItems = new ArrayList<DeletedTaskObject>();
	public static ArrayList<SearchObject> searchObjects = new ArrayList<SearchObject>();
	public static Typeface robotoCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	public static Typeface robotoBoldCondensed = Typeface.create("sans-serif-condensed", Typeface.BOLD);

	private static final String COUNT_KEY = "count";

	private SharedPreferences prefs;
	private DBAdapter db;

	@Override
	public void onCreate() {
		super.onCreate();
		refreshPages();
		LockManager.getInstance().enableAppLock(this);
	}

	private SharedPreferences prefs() {
		if (prefs == null)
			prefs = getSharedPreferences("pages_preferences", Context.MODE_PRIVATE);
		return prefs;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/** The one shared, opened adapter. */
	public DBAdapter getAdapter() {
		if (db == null)
			db = new DBAdapter(this).open();
		return db;
	}

	/** A new count for a new task or child row: the stored count plus one, stored at once. */
	public int getCount() {
		int count = getInt(COUNT_KEY, 0) + 1;
		putInt(COUNT_KEY, count);
		return count;
	}

	public void setCount(int count) {
		putInt(COUNT_KEY, count);
	}

	/** Rebuilds pages from the database in page_order; an empty database first gets one page. */
	public void refreshPages() {
		Cursor c = getAdapter().getAllPages();
		if (c.getCount() == 0) {
			c.close();
			getAdapter().inserPage("Inbox", Colour.infoBlueColor(), 0, true, getInt("page_sort_default", 3));
			c = getAdapter().getAllPages();
		}
		ArrayList<PageObject> list = new ArrayList<PageObject>();
		if (c.moveToFirst()) {
			do {
				list.add(new PageObject(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3),
						c.getInt(4) == 1, c.getInt(5)));
			} while (c.moveToNext());
		}
		c.close();
		pages = list;
	}

	/** One search object for every task, child item and page. */
	public void refreshSearchObjects() {
		ArrayList<SearchObject> list = new ArrayList<SearchObject>();
		addSearchObjects(list, getAdapter().getAllTasks(), false);
		addSearchObjects(list, getAdapter().getAllChildren(), true);
		Cursor c = getAdapter().getAllPages();
		if (c.moveToFirst()) {
			do {
				list.add(new SearchObject(c.getLong(0), c.getLong(0), c.getString(1), false, true));
			} while (c.moveToNext());
		}
		c.close();
		searchObjects = list;
	}

	private void addSearchObjects(ArrayList<SearchObject> list, Cursor c, boolean isChild) {
		if (c.moveToFirst()) {
			do {
				list.add(new SearchObject(c.getLong(0),
						c.getLong(c.getColumnIndex(DBAdapter.TASK_LABEL)),
						c.getString(c.getColumnIndex(DBAdapter.TASK_TITLE)), isChild, false));
			} while (c.moveToNext());
		}
		c.close();
	}

	private PendingIntent getAlarmIntent(int count, boolean isChild) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("count", count);
		intent.putExtra("isChild", isChild);
		return PendingIntent.getBroadcast(this, count, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Schedules the reminder of the row with this count; a time not in the future is ignored. */
	public void setReminderAlarm(long alarmTime, int count, boolean isChild) {
		if (!isAlarmInFuture(alarmTime))
			return;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent(count, isChild));
		else
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent(count, isChild));
	}

	public void cancelReminderAlarm(int count, boolean isChild) {
		PendingIntent pi = getAlarmIntent(count, isChild);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		pi.cancel();
	}

	public boolean isAlarmInFuture(long time) {
		return time > System.currentTimeMillis();
	}

	public void clearNotification(int count) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(count);
	}

	/** The filled star in the page's colour, a mutated copy so other stars keep theirs. */
	public Drawable getColoredStar(int pageColor) {
		Drawable star = getResources().getDrawable(R.drawable.info_blue).mutate();
		star.setColorFilter(pageColor, PorterDuff.Mode.SRC_IN);
		return star;
	}

	/** Pushes the whole row of this task or child on deletedItems; call it before deleting the row. */
	public void addDeletedTask(TaskObject task) {
		Cursor c = task.isChild() ? getAdapter().getChild(task.getRowId()) : getAdapter().getTask(task.getRowId());
		if (c.getCount() > 0)
			deletedItems.add(new DeletedTaskObject(c, task.isChild()));
		c.close();
	}

	/** Inserts a deleted row again, with its own count. */
	public long writeToDatabase(DeletedTaskObject t) {
		if (t.isChild())
			return getAdapter().inserChild(t.count, t.title, t.label, t.createdAt, t.dueDate, t.hasDueDateTime,
					t.hasDueDate, t.reminderAlarm, t.notes, t.starred, t.completedDate, t.order, t.rrule,
					t.parentId, t.reminderCode, t.autostar);
		return getAdapter().inserTask(t.count, t.title, t.label, t.createdAt, t.dueDate, t.hasDueDateTime,
				t.hasDueDate, t.reminderAlarm, t.notes, t.starred, t.completedDate, t.order, t.rrule,
				t.isParent, t.showChildren, t.reminderCode, t.autostar);
	}
}
