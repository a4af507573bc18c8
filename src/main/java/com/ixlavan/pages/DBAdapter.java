/*
 * Stores the app's pages, top-level tasks, child tasks, one user record and cleared task copies in
 * a single SQLite database of five tables. A DBAdapter wraps a nested SQLiteOpenHelper; open()
 * obtains the writable database into the shared db field, and every other method reads or writes
 * through that field, so open must come before any query and close ends the session. Writes return
 * the new row id, or a flag that is true when at least one row was affected. Reads return cursors
 * already moved to their first row, and the caller owns each cursor and must close it.
 */
package com.ixlavan.pages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBAdapter {
	
	/**
	 * Callers use these public column names with getColumnIndex on the returned cursors. KEY_ROWID
	 * is the autoincrement primary key of every table, so the distinct flag passed to each query
	 * never merges rows, because every projection below includes it.
	 */
	public static final String KEY_ROWID = "_id";
	
	// page
	public static final String PAGE_TITLE = "page_title";
	/**
	 * Page columns are all plain ints except the title; the values are supplied by the caller and
	 * are never checked here.
	 */
	public static final String PAGE_COLOR = "page_color";
	public static final String PAGE_ORDER = "page_order";
	/**
	 * Written from a Java boolean, which SQLite stores as 1 or 0.
	 */
	public static final String REMINDERS = "reminders";
	/**
	 * An int chosen by the caller and stored as given; no method here reads it to pick a sort
	 * order.
	 */
	public static final String PAGE_SORT = "page_sort";
	
	// task
	public static final String COUNT = "count";
	/**
	 * COUNT and TASK_TITLE are shared by the task, child and cleared tables, which repeat the same
	 * core column list.
	 */
	public static final String TASK_TITLE = "task_title";
	/**
	 * Stored as a long; the per-label queries and getAllClearedForPage select rows by exact
	 * equality on this value.
	 */
	public static final String TASK_LABEL = "task_label";
	/**
	 * Shares the string created_at with KEY_CREATED_AT, so the user table and the task tables each
	 * have a created_at column, typed text in the first and long in the others.
	 */
	public static final String CREATED_AT = "created_at";
	/**
	 * Stored as a long and written independently of HAS_DUE_DATE, so a row can hold a due value
	 * while its flag is 0.
	 */
	public static final String DUE_DATE = "due_date";
	/**
	 * Boolean flag stored as 1 or 0.
	 */
	public static final String HAS_DUE_DATE_TIME = "has_due_date_time";
	/**
	 * Boolean stored as 1 or 0; the due-date sorts order by it DESC so dated rows (1) come before
	 * undated ones (0).
	 */
	public static final String HAS_DUE_DATE = "has_due_date";
	/**
	 * The reminder queries treat any value above 0 as an active reminder and 0 as none.
	 */
	public static final String REMINDER_ALARM = "reminder_alarm";
	public static final String NOTES = "notes";
	/**
	 * Written from a boolean, which is why every starred filter tests STARRED=1.
	 */
	public static final String STARRED = "starred";
	/**
	 * 0 means not completed and any positive value means completed; sorting on it ascending puts
	 * open rows first, then completed rows from the earliest completion time.
	 */
	public static final String COMPLETED_DATE = "completed_date";
	/**
	 * Position used by the manual sorts, ascending, with the title as tie-breaker.
	 */
	public static final String TASK_ORDER = "task_order";
	public static final String RRULE = "rrule";
	/**
	 * Exists only in the task and cleared tables; child rows have PARENTID instead.
	 */
	public static final String ISPARENT = "isParent";
	/**
	 * Exists only in the task table; it is not copied into the cleared table.
	 */
	public static final String SHOWCHILDREN = "showChildren";
	/**
	 * Int value held per row and written through the insert, full-update and updateReminderCode
	 * methods.
	 */
	public static final String REMINDER_CODE = "reminder_code";
	/**
	 * The auto-star queries select rows whose value is greater than 0.
	 */
	public static final String AUTOSTAR = "autostar";
	
	// child
	public static final String PARENTID = "parentId";
	
	//cleared table
	public static final String OLD_ROWID = "old_rowid";
	
	//user
	private static final String KEY_UID="uid"; 
    /**
     * Same string as CREATED_AT, used for the user table's text column.
     */
    private static final String KEY_CREATED_AT="created_at";
    /**
     * Declared unique in the user table, so a second insert with the same email fails.
     */
    private static final String KEY_EMAIL="email";
	
	// for logging
	private static final String TAG = "DBAdapter";
	
	// db management
	private static final String DATABASE_NAME = "priorities_db";
	private static final String PAGE_TABLE = "page_table";
	private static final String TASK_TABLE = "task_table";
	/**
	 * The child table has the task columns minus ISPARENT and SHOWCHILDREN, plus PARENTID.
	 */
	private static final String CHILD_TABLE = "child_table";
	private static final String USER_TABLE = "user_table";
	/**
	 * The cleared table holds the task columns, PARENTID for cleared children, and OLD_ROWID for
	 * the id the row had before it was copied here.
	 */
	private static final String CLEARED_TABLE = "cleared_table";
	/**
	 * The helper compares this with the version stored in the file; since onUpgrade only logs,
	 * edits to the create statements reach only devices that create the database fresh.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// page table
	private static final String CREATE_PAGE_TABLE =
		"create table " + PAGE_TABLE + " (" + KEY_ROWID
		+ " integer primary key autoincrement, " + PAGE_TITLE
		+ " text, " + PAGE_COLOR
		+ " int, " + PAGE_ORDER
		+ " int, " + REMINDERS
		+ " int, " + PAGE_SORT
		+ " int);";
	
	//task table
	private static final String CREATE_TASK_TABLE =
		"create table " + TASK_TABLE + " (" + KEY_ROWID
		+ " integer primary key autoincrement, " + COUNT
		+ " int, " + TASK_TITLE
		+ " text, " + TASK_LABEL
		+ " long, " + CREATED_AT
		+ " long, " + DUE_DATE
		+ " long, " + HAS_DUE_DATE_TIME
		+ " int, " + HAS_DUE_DATE
		+ " int, " + REMINDER_ALARM
		+ " long, " + NOTES
		+ " text, " + STARRED
		+ " int, " + COMPLETED_DATE
		+ " long,"	+ TASK_ORDER
		+ " int, " + RRULE
		+ " text, " + ISPARENT
		+ " int, " + SHOWCHILDREN
		+ " int, " + REMINDER_CODE
		+ " int, " + AUTOSTAR
		+ " int, cleared"
		+ " int);";
	
	//child table
	private static final String CREATE_CHILD_TABLE =
		"create table " + CHILD_TABLE + " (" + KEY_ROWID
		+ " integer primary key autoincrement, " + COUNT
		+ " int, " + TASK_TITLE
		+ " text, " + TASK_LABEL
		+ " long, " + CREATED_AT
		+ " long, " + DUE_DATE
		+ " long, " + HAS_DUE_DATE_TIME
		+ " int, " + HAS_DUE_DATE
		+ " int, " + REMINDER_ALARM
		+ " long, " + NOTES
		+ " text, " + STARRED
		+ " int, " + COMPLETED_DATE
		+ " long,"	+ TASK_ORDER
		+ " int, " + RRULE
		+ " text,  " + PARENTID
		+ " long, " + REMINDER_CODE
		+ " int, " + AUTOSTAR
		+ " int, cleared"
		+ " int);";
	
	//user table
	private static final String CREATE_USER_TABLE =
		"create table " + USER_TABLE + " (" + KEY_ROWID
		+ " integer primary key autoincrement, " + KEY_UID
		+ " text, " + KEY_EMAIL
		+ " text unique, " + KEY_CREATED_AT 
		+ " text);";
	
	// cleared table
	private static final String CREATE_CLEARED_TABLE =
		"create table " + CLEARED_TABLE + " (" + KEY_ROWID
		+ " integer primary key autoincrement, " + COUNT
		+ " int, " + TASK_TITLE
		+ " text, " + TASK_LABEL
		+ " long, " + CREATED_AT
		+ " long, " + DUE_DATE
		+ " long, " + HAS_DUE_DATE_TIME
		+ " int, " + HAS_DUE_DATE
		+ " int, " + REMINDER_ALARM
		+ " long, " + NOTES
		+ " text, " + STARRED
		+ " int, " + COMPLETED_DATE
		+ " long,"	+ TASK_ORDER
		+ " int, " + RRULE
		+ " text, " + ISPARENT
		+ " int, " + OLD_ROWID
		+ " long, " + PARENTID
		+ " long, " + REMINDER_CODE
		+ " int, " + AUTOSTAR
		+ " int, cleared"
		+ " int);";

	/**
	 * Kept only to construct the helper.
	 */
	private final Context context;
	
	/**
	 * Owns the connection; closing it closes the database that db points to.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs; every query method dereferences it without a check.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Building the helper does not touch the file; the database is created or opened on the first
	 * open() call.
	 */
	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Supplies the name, version and schema for the database file and creates its tables the first
	 * time the file is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context){
			// A null cursor factory makes queries return the platform's default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION); //creates database
		}
		
		/**
		 * Runs only when the database file does not exist yet; it creates the five tables one
		 * after another, and an error in any statement throws out of the opening call.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(CREATE_PAGE_TABLE);
			db.execSQL(CREATE_TASK_TABLE);
			db.execSQL(CREATE_CHILD_TABLE);
			db.execSQL(CREATE_USER_TABLE);
			db.execSQL(CREATE_CLEARED_TABLE);
			
		}

		/**
		 * Only writes a warning to the log; no table is dropped or altered, so rows and schema
		 * stay as they were on disk.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			
		}
		
	}
	
	//opens database
	public DBAdapter open() throws SQLException {
		// Creates the file and runs onCreate if needed; the helper caches the connection, so
		// calling open again returns the same database. Returns this so construction and opening
		// can be chained.
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Returns null if open() has not been called yet.
	 */
	public SQLiteDatabase getDatabase(){
		return db;
	}
	
	public static String getDatabaseName(){
		return DATABASE_NAME;
	}
	
	/**
	 * After this the db field still references the closed database, so open() must run again
	 * before any further call.
	 */
	public void close(){
		DBHelper.close();
	}
	
	//insert user into db
	public long addUser(String email, String uid, String created_at){
		// Stores the three strings as given; the table has no other constraint than the unique
		// email.
		ContentValues values = new ContentValues();
		values.put(KEY_EMAIL, email); // Email
		values.put(KEY_UID, uid); // uid
		values.put(KEY_CREATED_AT, created_at); // Created At
		
		// SQLiteDatabase.insert returns the new _id, or -1 when the insert fails, for example on a
		// repeated email.
		return db.insert(USER_TABLE, null, values);
	}
	
	/**
	 * Returns a map keyed by the email, uid and created_at column names; an empty table gives an
	 * empty map.
	 */
	public HashMap<String, String> getUserDetails(){
		HashMap<String,String> user = new HashMap<String,String>();
		String selectQuery = "SELECT  * FROM " + USER_TABLE;
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Only the first row is read, so if several users were stored, the rest are ignored.
		cursor.moveToFirst();
		if(cursor.getCount()>0){
			user.put(KEY_EMAIL, cursor.getString(cursor.getColumnIndex(KEY_EMAIL)));
			user.put(KEY_UID, cursor.getString(cursor.getColumnIndex(KEY_UID)));
			user.put(KEY_CREATED_AT, cursor.getString(cursor.getColumnIndex(KEY_CREATED_AT)));
		}
		
		cursor.close();
		return user;
	}
	
	/**
	 * Counts user rows by loading all of them and reading the cursor's size.
	 */
	public int getRowCount() {
		String countQuery = "SELECT  * FROM " + USER_TABLE;

		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCount = cursor.getCount();
		cursor.close();

		return rowCount;
	}
	
	/**
	 * Removes only the page row; tasks whose label holds this page id stay in their tables. True
	 * when a row with that _id existed.
	 */
	public boolean deletePage(long rowId){
		return db.delete(PAGE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Inserts a page with the given values and returns its new _id, or -1 on failure.
	 */
	public long inserPage(String page_title, int page_color,
			int page_order, boolean reminders, int page_sort)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(PAGE_TITLE, page_title);
		initialValues.put(PAGE_COLOR, page_color);
		initialValues.put(PAGE_ORDER, page_order);
		initialValues.put(REMINDERS, reminders);
		initialValues.put(PAGE_SORT, page_sort);
		return db.insert(PAGE_TABLE, null ,initialValues);
	}
	
	/**
	 * Returns a cursor over the page with this _id; when no page matches, the cursor is empty and
	 * moveToFirst leaves it unpositioned, so callers should check getCount before reading.
	 */
	public Cursor getPage(long rowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, PAGE_TABLE, new String[] {KEY_ROWID,
						PAGE_TITLE,  PAGE_COLOR,
						PAGE_ORDER, REMINDERS, PAGE_SORT},
						KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		
		// The null check guards the positioning call; the cursor is returned either way.
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Selects by PAGE_ORDER rather than _id; if two pages share the same order value the cursor
	 * holds both and which comes first is not fixed.
	 */
	public Cursor getPageByPosition(int position) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, PAGE_TABLE, new String[] {KEY_ROWID,
						PAGE_TITLE,  PAGE_COLOR,
						PAGE_ORDER, REMINDERS, PAGE_SORT},
						PAGE_ORDER + "=" + position, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Overwrites all five page columns at once, so the caller must pass current values for those
	 * it does not mean to change.
	 */
	public boolean updatePage(long rowId, String page_title, int page_color,
			int page_order, boolean reminders, int page_sort)
	{
		ContentValues args = new ContentValues();
		args.put(PAGE_TITLE, page_title);
		args.put(PAGE_COLOR, page_color);
		args.put(PAGE_ORDER, page_order);
		args.put(REMINDERS, reminders);
		args.put(PAGE_SORT, page_sort);
		return db.update(PAGE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * This and the next two updates change one page column and leave the others untouched.
	 */
	public boolean updatePageOrder(long rowId, int page_order)
	{
		ContentValues args = new ContentValues();
		args.put(PAGE_ORDER, page_order);
		return db.update(PAGE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updatePageSort(long rowId, int page_sort)
	{
		ContentValues args = new ContentValues();
		args.put(PAGE_SORT, page_sort);
		return db.update(PAGE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updatePageReminders(long rowId, boolean reminders)
	{
		ContentValues args = new ContentValues();
		args.put(REMINDERS, reminders);
		return db.update(PAGE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Returns every page ordered by PAGE_ORDER ascending, e.g. order values 2, 0, 1 come back as
	 * 0, 1, 2.
	 */
	public Cursor getAllPages()
	{
		Cursor mCursor = db.query(true, PAGE_TABLE, new String[] {
				KEY_ROWID, PAGE_TITLE, PAGE_COLOR, PAGE_ORDER, REMINDERS, PAGE_SORT},
				null, null, null, null, PAGE_ORDER, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Deletes only the task row; child rows whose PARENTID holds this id remain in the child
	 * table.
	 */
	public boolean deleteTask(long rowId){
		return db.delete(TASK_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Booleans become 1 or 0. Returns the new _id or -1 on failure.
	 */
	public long inserTask(int count, String title,
			long label, long created_at, long due_date, boolean has_due_date_time, boolean has_due_date,
			long reminder_alarm, String notes, boolean starred, long completed_date, int task_order,
			String rrule, boolean isParent, boolean showChildren, int reminder_code, int autostar)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(COUNT, count);
		initialValues.put(TASK_TITLE, title);
		initialValues.put(TASK_LABEL, label);
		initialValues.put(CREATED_AT, created_at);
		initialValues.put(DUE_DATE, due_date);
		initialValues.put(HAS_DUE_DATE_TIME, has_due_date_time);
		initialValues.put(HAS_DUE_DATE, has_due_date);
		initialValues.put(REMINDER_ALARM, reminder_alarm);
		initialValues.put(NOTES, notes);
		initialValues.put(STARRED, starred);
		initialValues.put(COMPLETED_DATE, completed_date);
		initialValues.put(TASK_ORDER, task_order);
		initialValues.put(RRULE, rrule);
		initialValues.put(ISPARENT, isParent);
		initialValues.put(SHOWCHILDREN, showChildren);
		initialValues.put(REMINDER_CODE, reminder_code);
		initialValues.put(AUTOSTAR, autostar);
		return db.insert(TASK_TABLE, null ,initialValues);
	}
	
	/**
	 * Returns the full task column set for one _id, or an empty cursor when none matches.
	 */
	public Cursor getTask(long rowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, TASK_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE, AUTOSTAR},
						KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Looks a task up by its COUNT value rather than its _id. The projection leaves out
	 * HAS_DUE_DATE and AUTOSTAR, so getColumnIndex for those returns -1 on this cursor.
	 */
	public Cursor getTaskByCount(int count) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, TASK_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE},
						COUNT + "=" + count, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Rewrites every task column except CREATED_AT, which keeps the value set at insert time
	 * unless updateCreatedAt is called.
	 */
	public boolean updateTask(long rowId, int count, String title,
			long label, long due_date, boolean has_due_date_time, boolean has_due_date,
			long reminder_alarm, String notes, boolean starred, long completed_date, int task_order,
			String rrule, boolean isParent, boolean showChildren, int reminder_code, int auto_star)
	{
		ContentValues args = new ContentValues();
		args.put(COUNT, count);
		args.put(TASK_TITLE, title);
		args.put(TASK_LABEL, label);
		args.put(DUE_DATE, due_date);
		args.put(HAS_DUE_DATE_TIME, has_due_date_time);
		args.put(HAS_DUE_DATE, has_due_date);
		args.put(REMINDER_ALARM, reminder_alarm);
		args.put(NOTES, notes);
		args.put(STARRED, starred);
		args.put(COMPLETED_DATE, completed_date);
		args.put(TASK_ORDER, task_order);
		args.put(RRULE, rrule);
		args.put(ISPARENT, isParent);
		args.put(SHOWCHILDREN, showChildren);
		args.put(REMINDER_CODE, reminder_code);
		args.put(AUTOSTAR, auto_star);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Each single-column update from here on writes one field of the task with this _id and
	 * returns true only if such a row exists.
	 */
	public boolean updateOrder(long rowId, int order)
	{
		ContentValues args = new ContentValues();
		args.put(TASK_ORDER, order);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Writes both columns in one UPDATE, so completion time and position change together or not at
	 * all.
	 */
	public boolean updateCompletedAndOrder(long rowId, long completed_date, int order)
	{
		ContentValues args = new ContentValues();
		args.put(COMPLETED_DATE, completed_date);
		args.put(TASK_ORDER, order);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateCompleted(long rowId, long completed_date)
	{
		ContentValues args = new ContentValues();
		args.put(COMPLETED_DATE, completed_date);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateStarred(long rowId, boolean starred)
	{
		ContentValues args = new ContentValues();
		args.put(STARRED, starred);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateReminderTime(long rowId, long alarmTime)
	{
		ContentValues args = new ContentValues();
		args.put(REMINDER_ALARM, alarmTime);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateParent(long rowId, boolean isParent)
	{
		ContentValues args = new ContentValues();
		args.put(ISPARENT, isParent);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateShowChildren(long rowId, boolean showChildren)
	{
		ContentValues args = new ContentValues();
		args.put(SHOWCHILDREN, showChildren);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateReminderCode(long rowId, int reminderCode)
	{
		ContentValues args = new ContentValues();
		args.put(REMINDER_CODE, reminderCode);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateRrule(long rowId, String rrule)
	{
		ContentValues args = new ContentValues();
		args.put(RRULE, rrule);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateDueDate(long rowId, long dueDate)
	{
		ContentValues args = new ContentValues();
		args.put(DUE_DATE, dueDate);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateAutoStar(long rowId, int autoStar)
	{
		ContentValues args = new ContentValues();
		args.put(AUTOSTAR, autoStar);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateDueDateTime(long rowId, boolean hasDueDateTime)
	{
		ContentValues args = new ContentValues();
		args.put(HAS_DUE_DATE_TIME, hasDueDateTime);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateHasDueDate(long rowId, boolean hasDueDate)
	{
		ContentValues args = new ContentValues();
		args.put(HAS_DUE_DATE, hasDueDate);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateLabel(long rowId, long label)
	{
		ContentValues args = new ContentValues();
		args.put(TASK_LABEL, label);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateCreatedAt(long rowId, long created_at)
	{
		ContentValues args = new ContentValues();
		args.put(CREATED_AT, created_at);
		return db.update(TASK_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Projects only _id and created_at for one task.
	 */
	public Cursor getCreatedAt(long rowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, CREATED_AT},
				KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * No order clause, so rows come back in the order SQLite chooses.
	 */
	public Cursor getAllTasks()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT,
				DUE_DATE, HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE, AUTOSTAR},
				null, null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Returns every task sorted by COUNT descending, e.g. counts 3, 7, 5 come back as 7, 5, 3.
	 */
	public Cursor getAllTasksToResetCount()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT,
				DUE_DATE, HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE, AUTOSTAR},
				null, null, null, null, COUNT + " DESC", null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Selects open tasks (COMPLETED_DATE 0) that have a reminder time above 0.
	 */
	public Cursor getAllTasksNotCompletedWithReminder()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN, REMINDER_CODE}, COMPLETED_DATE + "=0 AND " + REMINDER_ALARM + ">0",
				null, null, null, COMPLETED_DATE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Selects open, unstarred tasks with AUTOSTAR above 0; tasks already starred are left out.
	 */
	public Cursor getAllTasksForAutoStar()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN, REMINDER_CODE, AUTOSTAR}, AUTOSTAR + ">0 AND " + COMPLETED_DATE + "=0 AND " + STARRED + "=0",
				null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Filters on TASK_LABEL, not on a parent id: the result is every task whose label equals
	 * labelRowId and whose completion time is above 0.
	 */
	public Cursor getAllCompletedTasksForParent(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN, REMINDER_CODE}, TASK_LABEL + "=" + labelRowId + " AND " + COMPLETED_DATE + ">0",
				null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * All tasks of one label, open ones first, then by TASK_ORDER and title. Example: open order
	 * 2, open order 1, completed at 500 come back as order 1, order 2, then the completed one.
	 */
	public Cursor getAllTasksForLabelManualSort(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE, AUTOSTAR}, TASK_LABEL + "=" + labelRowId,
				null, null, null, COMPLETED_DATE + "," + TASK_ORDER + " ASC," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Same order as the manual sort without the completed rows; the projection leaves out
	 * AUTOSTAR.
	 */
	public Cursor getAllTasksForLabelManualSortNotCompleted(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN, REMINDER_CODE}, TASK_LABEL + "=" + labelRowId + " AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_ORDER + " ASC," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open tasks first, then by title within each completion time; the projection has neither
	 * REMINDER_CODE nor AUTOSTAR.
	 */
	public Cursor getAllTasksForLabelAlphabetSort(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN},
				TASK_LABEL + "=" + labelRowId,
				null, null, null, COMPLETED_DATE + "," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open tasks of one label in title order only.
	 */
	public Cursor getAllTasksForLabelAlphabetSortNotCompleted(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN}, TASK_LABEL + "=" + labelRowId + " AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open before completed, dated before undated, earlier due first, and title descending on
	 * ties. Example with all open: A(dated, due 200), B(undated), C(dated, due 100) come back as
	 * C, A, B.
	 */
	public Cursor getAllTasksForLabelDueDateSort(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN},
				TASK_LABEL + "=" + labelRowId,
				null, null, null, COMPLETED_DATE + "," + HAS_DUE_DATE + " DESC ," + DUE_DATE + " ASC," + TASK_TITLE + " DESC", null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * The due-date order without completed rows; same tie rules as above.
	 */
	public Cursor getAllTasksForLabelDueDateSortNotCompleted(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN}, TASK_LABEL + "=" + labelRowId  + " AND " + COMPLETED_DATE + "=0",
				null, null, null, HAS_DUE_DATE + " DESC ," + DUE_DATE + " ASC," + TASK_TITLE + " DESC", null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open before completed, then starred (1) before unstarred (0), then by title.
	 */
	public Cursor getAllTasksForLabelStarredSort(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN},
				TASK_LABEL + "=" + labelRowId,
				null, null, null, COMPLETED_DATE + "," + STARRED + " DESC," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open tasks of one label, starred first, then by title.
	 */
	public Cursor getAllTasksForLabelStarredSortNotCompleted(long labelRowId)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
				STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, SHOWCHILDREN}, TASK_LABEL + "=" + labelRowId  + " AND " + COMPLETED_DATE + "=0",
				null, null, null, STARRED + " DESC," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open starred tasks of one label, by title; CREATED_AT is not in the projection.
	 */
	public Cursor getAllStarredTasksForLabel(long label)
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN},
				STARRED + "=1 AND " + TASK_LABEL + "=" + label + " AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Includes completed tasks; ordering by TASK_LABEL groups starred tasks by label value.
	 */
	public Cursor getAllStarredTasks()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN},
				STARRED + "=1", null, null, null, TASK_LABEL, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Same as above but only open tasks.
	 */
	public Cursor getAllStarredTasksNotCompleted()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN},
				STARRED + "=1 AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_LABEL, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * ISPARENT != 1 drops tasks flagged as parents, keeping rows where the flag is 0.
	 */
	public Cursor getAllStarredTasksNotCompletedExceptParents()
	{
		Cursor mCursor = db.query(true, TASK_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT,
				SHOWCHILDREN},
				STARRED + "=1 AND " + COMPLETED_DATE + "=0 AND " + ISPARENT + "!=1",
				null, null, null, TASK_LABEL, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	//child functions
	
	public boolean deleteChild(long rowId){
		// Deletes the child row with this _id; true when one existed.
		return db.delete(CHILD_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Stores a child row tied to its parent through parentId; no check is made that the parent
	 * exists.
	 */
	public long inserChild(int count, String title,
			long label, long created_at, long due_date, boolean has_due_date_time, boolean has_due_date,
			long reminder_alarm, String notes, boolean starred, long completed_date, int task_order, String rrule,
			long parentId, int reminder_code, int autostar)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(COUNT, count);
		initialValues.put(TASK_TITLE, title);
		initialValues.put(TASK_LABEL, label);
		initialValues.put(CREATED_AT, created_at);
		initialValues.put(DUE_DATE, due_date);
		initialValues.put(HAS_DUE_DATE_TIME, has_due_date_time);
		initialValues.put(HAS_DUE_DATE, has_due_date);
		initialValues.put(REMINDER_ALARM, reminder_alarm);
		initialValues.put(NOTES, notes);
		initialValues.put(STARRED, starred);
		initialValues.put(COMPLETED_DATE, completed_date);
		initialValues.put(TASK_ORDER, task_order);
		initialValues.put(RRULE, rrule);
		initialValues.put(PARENTID, parentId);
		initialValues.put(REMINDER_CODE, reminder_code);
		initialValues.put(AUTOSTAR, autostar);
		return db.insert(CHILD_TABLE, null ,initialValues);
	}
	
	/**
	 * Returns the full child column set for one _id, or an empty cursor.
	 */
	public Cursor getChild(long rowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CHILD_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, PARENTID, REMINDER_CODE, AUTOSTAR},
						KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Every child, unordered; HAS_DUE_DATE and AUTOSTAR are not in the projection.
	 */
	public Cursor getAllChildren() throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CHILD_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, PARENTID, REMINDER_CODE},
						null, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Every child sorted by COUNT descending, matching the task version above.
	 */
	public Cursor getAllChildrenToResetCount() throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CHILD_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, PARENTID, REMINDER_CODE},
						null, null,
						null, null, COUNT + " DESC", null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}

	/**
	 * Looks a child up by COUNT; the projection omits HAS_DUE_DATE and AUTOSTAR.
	 */
	public Cursor getChildByCount(int count) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CHILD_TABLE, new String[] {
						KEY_ROWID, COUNT,
						TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE, HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES,
						STARRED, COMPLETED_DATE, TASK_ORDER, RRULE, PARENTID, REMINDER_CODE},
						COUNT + "=" + count, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Open children with a reminder time above 0; unlike the task version, no ordering is applied.
	 */
	public Cursor getAllChildrenNotCompletedWithReminder()
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE, AUTOSTAR}, COMPLETED_DATE + "=0 AND " + REMINDER_ALARM + ">0",
				null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open children with AUTOSTAR above 0; unlike the task version it does not exclude children
	 * already starred.
	 */
	public Cursor getAllChildrenForAutoStar()
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE, AUTOSTAR}, AUTOSTAR + ">0 AND " + COMPLETED_DATE + "=0",
				null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Children of one parent, open first, then by TASK_ORDER and title, the same order as the
	 * manual task sort.
	 */
	public Cursor getAllChildrenForParent(long parentId)
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE, AUTOSTAR}, PARENTID + "=" + parentId,
				null, null, null, COMPLETED_DATE + "," + TASK_ORDER + " ASC," + TASK_TITLE, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Children of one parent whose completion time is above 0, in no set order.
	 */
	public Cursor getAllCompletedChildrenForParent(long parentId)
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE, AUTOSTAR}, PARENTID + "=" + parentId + " AND " + COMPLETED_DATE + ">0",
				null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Open starred children across all parents, ordered by TASK_ORDER, so children of different
	 * parents interleave by position.
	 */
	public Cursor getAllStarredChildrenNotCompleted()
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE},
				STARRED + "=1 AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_ORDER, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Includes completed children of the parent.
	 */
	public Cursor getAllStarredChildrenForParent(long parentId)
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE},
				PARENTID + "=" + parentId + " AND " + STARRED + "=1",
				null, null, null, TASK_ORDER, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Starred and open children of one parent, by TASK_ORDER.
	 */
	public Cursor getAllStarredChildrenForParentNotCompleted(long parentId)
	{
		Cursor mCursor = db.query(true, CHILD_TABLE, new String[] {
				KEY_ROWID, COUNT, TASK_TITLE, TASK_LABEL, CREATED_AT, DUE_DATE,
				HAS_DUE_DATE_TIME, REMINDER_ALARM, NOTES, STARRED, COMPLETED_DATE, TASK_ORDER,
				RRULE, PARENTID, REMINDER_CODE},
				PARENTID + "=" + parentId + " AND " + STARRED + "=1 AND " + COMPLETED_DATE + "=0",
				null, null, null, TASK_ORDER, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Rewrites every child column except CREATED_AT, including PARENTID, so this can also move a
	 * child to another parent.
	 */
	public boolean updateChild(long rowId, int count, String title,
			long label, long due_date, boolean has_due_date_time, boolean has_due_date,
			long reminder_alarm, String notes, boolean starred, long completed_date, int task_order,
			String rrule, long parentId, int reminder_code, int auto_star)
	{
		ContentValues args = new ContentValues();
		args.put(COUNT, count);
		args.put(TASK_TITLE, title);
		args.put(TASK_LABEL, label);
		args.put(DUE_DATE, due_date);
		args.put(HAS_DUE_DATE_TIME, has_due_date_time);
		args.put(HAS_DUE_DATE, has_due_date);
		args.put(REMINDER_ALARM, reminder_alarm);
		args.put(NOTES, notes);
		args.put(STARRED, starred);
		args.put(COMPLETED_DATE, completed_date);
		args.put(TASK_ORDER, task_order);
		args.put(RRULE, rrule);
		args.put(PARENTID, parentId);
		args.put(REMINDER_CODE, reminder_code);
		args.put(AUTOSTAR, auto_star);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * The single-column child updates below mirror the task versions, match on _id, and return
	 * true only if that row exists.
	 */
	public boolean updateChildOrder(long rowId, int order)
	{
		ContentValues args = new ContentValues();
		args.put(TASK_ORDER, order);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildCompleted(long rowId, long completed_date)
	{
		ContentValues args = new ContentValues();
		args.put(COMPLETED_DATE, completed_date);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Both columns change in one UPDATE statement.
	 */
	public boolean updateChildCompletedAndOrder(long rowId, long completed_date, int order)
	{
		ContentValues args = new ContentValues();
		args.put(COMPLETED_DATE, completed_date);
		args.put(TASK_ORDER, order);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildStarred(long rowId, boolean starred)
	{
		ContentValues args = new ContentValues();
		args.put(STARRED, starred);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildReminderTime(long rowId, long alarmTime)
	{
		ContentValues args = new ContentValues();
		args.put(REMINDER_ALARM, alarmTime);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Repoints a child to another parent id without checking that the parent row exists.
	 */
	public boolean updateParentId(long rowId, long parentId)
	{
		ContentValues args = new ContentValues();
		args.put(PARENTID, parentId);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildReminderCode(long rowId, int reminderCode)
	{
		ContentValues args = new ContentValues();
		args.put(REMINDER_CODE, reminderCode);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildRrule(long rowId, String rrule)
	{
		ContentValues args = new ContentValues();
		args.put(RRULE, rrule);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildDueDate(long rowId, long dueDate)
	{
		ContentValues args = new ContentValues();
		args.put(DUE_DATE, dueDate);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildAutoStar(long rowId, int autoStar)
	{
		ContentValues args = new ContentValues();
		args.put(AUTOSTAR, autoStar);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildDueDateTime(long rowId, boolean hasDueDateTime)
	{
		ContentValues args = new ContentValues();
		args.put(HAS_DUE_DATE_TIME, hasDueDateTime);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildHasDueDate(long rowId, boolean hasDueDate)
	{
		ContentValues args = new ContentValues();
		args.put(HAS_DUE_DATE, hasDueDate);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildLabel(long rowId, long label)
	{
		ContentValues args = new ContentValues();
		args.put(TASK_LABEL, label);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateChildCreatedAt(long rowId, long created_at)
	{
		ContentValues args = new ContentValues();
		args.put(CREATED_AT, created_at);
		return db.update(CHILD_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	//cleared children and tasks
	
	public long insertCleared(int count, String title, long label, long created_at,
			long due_date, boolean has_due_date_time, boolean has_due_date, long reminder_alarm,
			String notes, boolean starred, long completed_date, int task_order, String rrule,
			boolean isParent, long old_rowid, long parentId, int reminder_code, int autostar)
	{
		// Copies a task or child into the cleared table: old_rowid records the id the row had in
		// its source table, and parentId carries the parent link for cleared children. Returns the
		// new cleared-table _id.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COUNT, count);
		initialValues.put(TASK_TITLE, title);
		initialValues.put(TASK_LABEL, label);
		initialValues.put(CREATED_AT, created_at);
		initialValues.put(DUE_DATE, due_date);
		initialValues.put(HAS_DUE_DATE_TIME, has_due_date_time);
		initialValues.put(HAS_DUE_DATE, has_due_date);
		initialValues.put(REMINDER_ALARM, reminder_alarm);
		initialValues.put(NOTES, notes);
		initialValues.put(STARRED, starred);
		initialValues.put(COMPLETED_DATE, completed_date);
		initialValues.put(TASK_ORDER, task_order);
		initialValues.put(RRULE, rrule);
		initialValues.put(ISPARENT, isParent);
		initialValues.put(OLD_ROWID, old_rowid);
		initialValues.put(PARENTID, parentId);
		initialValues.put(REMINDER_CODE, reminder_code);
		initialValues.put(AUTOSTAR, autostar);
		return db.insert(CLEARED_TABLE, null ,initialValues);
	}
	
	/**
	 * Looks up by the cleared table's own _id, not by OLD_ROWID.
	 */
	public Cursor getCleared(long rowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CLEARED_TABLE, new String[] {
						KEY_ROWID, COUNT, TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE,
						HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED,
						COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, OLD_ROWID, PARENTID,
						REMINDER_CODE, AUTOSTAR},
						KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * All cleared rows, most recently completed first, e.g. completion times 100, 300, 200 come
	 * back as 300, 200, 100.
	 */
	public Cursor getAllCleared() throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CLEARED_TABLE, new String[] {
						KEY_ROWID, COUNT, TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE,
						HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED,
						COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, OLD_ROWID, PARENTID,
						REMINDER_CODE, AUTOSTAR},
						null, null,
						null, null, COMPLETED_DATE + " DESC", null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Cleared rows whose TASK_LABEL equals labelId, in no set order.
	 */
	public Cursor getAllClearedForPage(long labelId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CLEARED_TABLE, new String[] {
						KEY_ROWID, COUNT, TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE,
						HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED,
						COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, OLD_ROWID, PARENTID,
						REMINDER_CODE, AUTOSTAR},
						TASK_LABEL + "=" + labelId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Matches PARENTID against the given id, so it finds cleared children whose parent link still
	 * holds the id the parent had in its source table, the same value stored in the parent's
	 * OLD_ROWID.
	 */
	public Cursor getClearedForParent(long oldRowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CLEARED_TABLE, new String[] {
						KEY_ROWID, COUNT, TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE,
						HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED,
						COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, OLD_ROWID, PARENTID,
						REMINDER_CODE, AUTOSTAR},
						PARENTID + "=" + oldRowId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Finds a cleared row by the id it had before it was copied; if several rows share that
	 * OLD_ROWID, all are returned.
	 */
	public Cursor getParentFromOldRowId(long oldRowId) throws SQLException 
	{
		Cursor mCursor =
				db.query(true, CLEARED_TABLE, new String[] {
						KEY_ROWID, COUNT, TASK_TITLE,  TASK_LABEL, CREATED_AT, DUE_DATE,
						HAS_DUE_DATE_TIME, HAS_DUE_DATE, REMINDER_ALARM, NOTES, STARRED,
						COMPLETED_DATE, TASK_ORDER, RRULE, ISPARENT, OLD_ROWID, PARENTID,
						REMINDER_CODE, AUTOSTAR},
						OLD_ROWID + "=" + oldRowId, null,
						null, null, null, null);
		
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Rewrites the parent link of one cleared row, chosen by its cleared-table _id.
	 */
	public boolean updateClearedChildParentId(long rowId, long newParentId)
	{
		ContentValues args = new ContentValues();
		args.put(PARENTID, newParentId);
		return db.update(CLEARED_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Passes the id as a bound argument instead of concatenating it; the matched row is the same
	 * as with the other updates.
	 */
	public boolean updateClearedLabel(long rowId, long label)
	{
		ContentValues args = new ContentValues();
		args.put(TASK_LABEL, label);
		return db.update(CLEARED_TABLE, args, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
	}
	
	/**
	 * Removes one cleared row by its cleared-table _id; true when it existed.
	 */
	public boolean deleteCleared(long rowId){
		return db.delete(CLEARED_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
}
