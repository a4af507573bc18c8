/*
 * Runs a daily maintenance pass each time it is started, then stops itself. The steps run in
 * order: star tasks and child tasks that fall inside their autostar window, at most once per
 * calendar day; back up the database once per day when "auto_backup" is on; arm tomorrow's 00:05
 * alarm to BootReceiver; re-arm reminder alarms for uncompleted tasks and children; delete old
 * backup files. Day checks compare LocalDate values in the device's default time zone against
 * millisecond timestamps kept through MyApplication's getLong and putLong. Cursors live in fields
 * so onDestroy can close them.
 */
package com.ixlavan.pages;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class BootService extends Service {
	private MyApplication myApp;
	private DBAdapter db;
	/**
	 * getAll is reassigned for each query, so onDestroy closes only the cursor it last refers to.
	 */
	Cursor getAll, getParent, getChildren;

	DateTimeZone dtz;
	LocalDate today, dueDate;

	/**
	 * Holds the row's autostar value minus one, which is the number of days before the due date on
	 * which the item gets starred.
	 */
	int autoStar = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
   public void onDestroy() {
		if (getAll != null) getAll.close();
		if (getParent != null) getParent.close();
		if (getChildren != null) getChildren.close();
		super.onDestroy();
	}
 
    @Override
    public void onCreate() {
        super.onCreate();
        myApp = (MyApplication) getApplication();
        db = myApp.getAdapter();
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// First we check to see if a day has passed since the last AutoStar execution.
    	dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
    	today = new LocalDate(dtz);
    	// With no stored value the default 0 maps to the epoch day, which never equals today, so
    	// the first run always stars.
    	LocalDate lastVerified = new LocalDate(myApp.getLong("autoStar_last_completed_date", 0), dtz);
        if(!today.equals(lastVerified)) {
        	// We check all tasks and then all child tasks due today and star as needed.
        	getAll = db.getAllTasksForAutoStar();
        	int total = getAll.getCount();
        	for(int x=0; x<total; x++) {
        		dueDate = new LocalDate(getAll.getLong(getAll.getColumnIndex("due_date")), dtz);
        		autoStar = getAll.getInt(getAll.getColumnIndex("autostar"))-1;
        		// Worked example: autostar 3 gives 2, so an item due on day D is starred when
        		// today is D-2; autostar 1 stars on D itself.
        		dueDate = dueDate.minusDays(autoStar);
        		if(dueDate.equals(today)) {
        			// Column 0 of the row is passed as the identifier to updateStarred.
        			db.updateStarred(getAll.getLong(0), true);
        		}
        		getAll.moveToNext();
        	}
        	
        	// Same window test for child tasks, written through updateChildStarred instead.
        	getAll = db.getAllChildrenForAutoStar();
        	total = getAll.getCount();
        	for(int y=0; y<total; y++) {
        		dueDate = new LocalDate(getAll.getLong(getAll.getColumnIndex("due_date")), dtz);
        		autoStar = getAll.getInt(getAll.getColumnIndex("autostar"))-1;
        		dueDate = dueDate.minusDays(autoStar);
        		if(dueDate.equals(today)) {
        			db.updateChildStarred(getAll.getLong(0), true);
        		}
        		getAll.moveToNext();
        	}
        	
        	// Marks today as done, so later starts on the same day skip both starring loops.
        	myApp.putLong("autoStar_last_completed_date", System.currentTimeMillis());
        }
        // Then we check to see if a day has passed since the last database backup.
        if(myApp.getBoolean("auto_backup", true)) {
	        LocalDate lastBackup = new LocalDate(myApp.getLong("last_database_backup", 0), dtz);
	        if(!today.equals(lastBackup)) {
	        	// The quoted '.db' is literal text and "hh" is a 12-hour field, so a 14:30:05 run
	        	// writes 02 for the hour.
	        	String fileName = new SimpleDateFormat("yyyyMMddhhmmss'.db'").format(
	        			System.currentTimeMillis());
	        	fileName = "auto".concat(fileName);
	        	DbExportImport export = new DbExportImport(this, fileName, "backup");
				// The timestamp is saved only when storage is present and the export succeeds, so
				// a failed backup is retried on the next start.
				if(export.SdIsPresent()) {
					if(export.exportDb()) {
						myApp.putLong("last_database_backup", System.currentTimeMillis());
					}
				}
	        }
        }
        // Next we establish the next AutoStar alarm for tomorrow at 0005.
        setVerifyAutoStarAlarm();
        // Now we'll re-establish the reminder alarms of open items...
        getAll = db.getAllTasks();
        // Each parent's children are walked whether or not the parent is complete; only rows with
        // completed_date 0 get a reminder re-armed, with the flag marking child rows.
        for(int y=0; y<getAll.getCount(); y++){
        	if(getAll.getLong(getAll.getColumnIndex("completed_date")) == 0)
        		myApp.setReminderAlarm(getAll.getLong(getAll.getColumnIndex("reminder_alarm")), getAll.getInt(getAll.getColumnIndex("count")), false);
        	// A fresh children cursor is opened for each parent row.
        	getChildren = db.getAllChildrenForParent(getAll.getLong(0));
        	for(int z=0; z<getChildren.getCount(); z++) {
        		if(getChildren.getLong(getChildren.getColumnIndex("completed_date")) == 0)
        			myApp.setReminderAlarm(getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getInt(getChildren.getColumnIndex("count")), true);
        		getChildren.moveToNext();
        	}
        	getAll.moveToNext();
        }
        // And we delete backups older than 14 days.
        deleteOldBackups();
        // Finally, we kill the service.
        stopSelf();
        // stopSelf is requested before returning; the superclass supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Seconds and milliseconds keep their current values, so the alarm fires a little after 00:05.
     * Request code -5 with FLAG_UPDATE_CURRENT replaces the previous PendingIntent, so repeated
     * runs leave a single pending alarm.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void setVerifyAutoStarAlarm() {
    	Calendar cal = Calendar.getInstance();
	    	cal.add(Calendar.DATE, 1);
	    	cal.set(Calendar.HOUR_OF_DAY, 0);
	    	cal.set(Calendar.MINUTE, 5);

    	AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	Intent alarmIntent = new Intent(this, BootReceiver.class);
    	PendingIntent pendIntent = PendingIntent.getBroadcast(this, -5, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // Before KitKat, set() is exact.
    		alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendIntent);
    	else
    		alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendIntent);
	}
	
	/**
	 * The cutoff is now minus 14 days, and each entry in the app-named backup folder on external
	 * storage whose last-modified time is earlier is deleted. listFiles returns null when the
	 * folder is missing, which the guard skips.
	 */
	private void deleteOldBackups() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -14);

		File f = new File(Environment.getExternalStorageDirectory(), 
			getResources().getString(R.string.app_name) + "/backup");
		File[] file = f.listFiles();
		File mFile;
		long lastModified, fourteenDaysAgo = cal.getTimeInMillis();
		if(file != null && file.length > 0) {
			for(int i=0; i<file.length; i++) {
				mFile = file[i];
				lastModified = mFile.lastModified();
				if(lastModified < fourteenDaysAgo) mFile.delete();
				}
			}
		}
}
