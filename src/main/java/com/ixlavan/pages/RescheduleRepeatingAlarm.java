/*
 * Runs as a started service when a reminder fires. It looks up a task, or a child when isChild is
 * set, by its alarm count, then loads the page that owns it. When reminders are on both globally
 * and for that page, it adds sound, lights and vibration, may open a popup, and may set a snooze.
 * A notification titled with the page name is posted whenever the item is found. Tapping it opens
 * MainActivity on the item, and dismissing it sends a broadcast to CancelSnoozeReminderReceiver.
 * The count doubles as notification id and PendingIntent request code, and the service stops
 * itself after each start.
 */
package com.ixlavan.pages;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.LocalDate;

public class RescheduleRepeatingAlarm extends Service {

    
    
    long oldAlarmTime, newAlarmTime;
    Calendar cal;
    ArrayList<String> events;
    LocalDate start;
    String rrule;
    String ringtone;
    int month, day, year;
    long rowId, labelRowId;
    /**
     * Kept as fields across starts; each is closed before it is reused and again in onDestroy.
     */
    Cursor getItem, reminderPreference;
    DBAdapter db;
    MyApplication myApp;
    int count;
    SimpleDateFormat format;
    /**
     * Chooses between the child and task tables, and is also read by getDeleteIntent, so it must
     * be set before that call.
     */
    boolean isChild = false;

    @Override
    public void onCreate() {
        myApp = (MyApplication) getApplication();
        db = myApp.getAdapter();
        format = new SimpleDateFormat("E MMM d, yyyy h:mm a");
        // Falls back to the system notification sound URI when no sound preference is stored.
        ringtone = myApp.getString("notification_sound",
                "content://settings/system/notification_sound");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cal = Calendar.getInstance();
        // Without the extra the item is treated as a top-level task; without "count", count 0 is
        // looked up.
        isChild = intent.getBooleanExtra("isChild", false);
        if (getItem != null)
            getItem.close();
        if (isChild) {
            getItem = db.getChildByCount(intent.getIntExtra("count", 0));        
        } else {
            getItem = db.getTaskByCount(intent.getIntExtra("count", 0));
        }
        
        // If no row matches the count, nothing is shown, but the service still stops.
        if (getItem.getCount() > 0) {
            rrule = getItem.getString(getItem.getColumnIndex("rrule"));
            oldAlarmTime = getItem.getLong(getItem
                    .getColumnIndex("reminder_alarm"));
            count = getItem.getInt(getItem.getColumnIndex("count"));
            rowId = getItem.getLong(0);
            labelRowId = getItem.getLong(getItem.getColumnIndex("task_label"));

            if (reminderPreference != null)
                reminderPreference.close();
            // The owning page supplies the notification title and the per-page reminders flag.
            reminderPreference = db.getPage(getItem.getLong(getItem
                    .getColumnIndex("task_label")));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this);

            // handle reminder notifications and alarms if preferences allow
            if (myApp.getBoolean("display_reminders", true)
                    && reminderPreference.getInt(reminderPreference
                            .getColumnIndex("reminders")) == 1) {

                // Only this block depends on both checks (display_reminders, which defaults to
                // true, and the page's reminders flag equal to 1); otherwise the notification
                // below is still posted, just without sound, lights or vibration.
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS
                        | Notification.DEFAULT_VIBRATE);
                mBuilder.setSound(Uri.parse(ringtone));
                if (myApp.getBoolean("show_reminder_popup", true)) {
                    Intent popupWindow = new Intent(this, PopupWindow.class);
                    // A service context has no task to start an activity in, so NEW_TASK is
                    // needed.
                    popupWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    popupWindow.putExtra("rowId", rowId);
                    popupWindow.putExtra("isChild", isChild);
                    popupWindow.putExtra("title",
                            getItem.getString(getItem
                                    .getColumnIndex("task_title")));
                    startActivity(popupWindow);
                }

                // The snooze is set only inside the reminders-enabled branch, and only when
                // snooze_reminder (default true) is on.
                if (myApp.getBoolean("snooze_reminder", true))
                    setSnoozeAlarm(count, isChild);
            }

            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(reminderPreference.getString(reminderPreference
                    .getColumnIndex("page_title")));
            mBuilder.setContentText(getItem.getString(getItem
                            .getColumnIndex("task_title")));
            mBuilder.setDeleteIntent(getDeleteIntent());
            Intent detail = new Intent(this,
                    MainActivity.class);
            // Combined with NEW_TASK, CLEAR_TASK replaces any existing task, so MainActivity opens
            // fresh in edit mode for this item.
            detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            detail.putExtra("edit", true);
            detail.putExtra("rowId", rowId);
            detail.putExtra("child_table", isChild);
            detail.putExtra("title", getItem.getString(getItem
                    .getColumnIndex("task_title")));
            detail.putExtra("labelRowId", labelRowId);
            detail.putExtra("count", count);
            // Using count as the request code gives each reminder its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras when that reminder fires again.
            PendingIntent mIntent = PendingIntent.getActivity(this, count,
                    detail,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(mIntent);
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The same count replaces an earlier notification for that reminder instead of
            // stacking a new one.
            mNotificationManager.notify(count, mBuilder.build());
        }
        
         if (isChild) {
             
         }
        
        // The cursors opened above are closed at the next start or in onDestroy.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setAlarm(long alarmTime, int count, long rowId) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this,
                AlarmReceiver.class);
        alarmIntent.putExtra("count", count);
        PendingIntent pendIntent = PendingIntent.getBroadcast(this, count,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pendIntent);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendIntent);
        }
        
        if (isChild)
            db.updateChildReminderTime(rowId, alarmTime);
        else
            db.updateReminderTime(rowId, alarmTime);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setSnoozeAlarm(int count, boolean isChild) {
        // The snooze alarm is five minutes from the current time; a reminder handled at 10:00 is
        // set to fire again at 10:05.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 5);
        myApp.setReminderAlarm(now.getTimeInMillis(), count, isChild);
    }

    @Override
    public void onDestroy() {
        if (getItem != null)
            getItem.close();

        if (reminderPreference != null)
            reminderPreference.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so no binder is returned.
        return null;
    }
    
    protected PendingIntent getDeleteIntent() {
        // Relies on count and isChild having been set by onStartCommand. Being a broadcast, it
        // does not collide with the activity PendingIntent that shares the same request code.
        Intent intent = new Intent(this, CancelSnoozeReminderReceiver.class);
        intent.putExtra("count", count);
        intent.putExtra("isChild", isChild);
        return PendingIntent.getBroadcast(this, count, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
