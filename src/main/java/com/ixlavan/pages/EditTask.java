package com.ixlavan.pages;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Edits one row of the task or child table (extras rowId, child_table). The page is read from the
 * row's task_label: the labelRowId extra cannot be trusted, Starred puts a page position there.
 * The row is written back when the user leaves through the back arrow or the Back key.
 */
public class EditTask extends BaseActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	private static final int NOTE_REQUEST = 1;
	private static final int LABEL_REQUEST = 2;
	// The rule for each entry of R.array.taskedit_repeat, without the RRULE: prefix; null repeats not.
	private static final String[] RRULES = {null, "FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY"};
	// Days from today for each entry of R.array.due_date_default.
	private static final int[] DUE_DAYS = {0, 1, 7};
	// Time before the due time for each entry of R.array.reminder_time_default, whose index is
	// stored as reminder_code.
	private static final long[] REMINDER_OFFSETS = {0, 15 * 60000L, 30 * 60000L, 60 * 60000L, 24 * 60 * 60000L};

	MyApplication myApp;
	DBAdapter db;
	long rowId;
	boolean isChild;

	// The row's columns. The ones this screen does not change are written back as loaded.
	int count, taskOrder, reminderCode, autoStar;
	String title, notes, rrule;
	long label, createdAt, dueDate, reminderAlarm, completedDate, parentId;
	boolean hasDueDateTime, starred, isParent, showChildren;
	int headerColor;

	EditText titleText;
	ImageView star;
	TextView dueDateText, dueTimeText, reminderText, repeatText, autoStarText, noteText, pageText;
	View dueDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_task);

		myApp = (MyApplication) getApplication();
		db = myApp.getAdapter();
		rowId = getIntent().getLongExtra("rowId", 0);
		isChild = getIntent().getBooleanExtra("child_table", false);

		Cursor task = isChild ? db.getChild(rowId) : db.getTask(rowId);
		count = task.getInt(task.getColumnIndex("count"));
		title = task.getString(task.getColumnIndex("task_title"));
		label = task.getLong(task.getColumnIndex("task_label"));
		createdAt = task.getLong(task.getColumnIndex("created_at"));
		dueDate = task.getLong(task.getColumnIndex("due_date"));
		hasDueDateTime = task.getInt(task.getColumnIndex("has_due_date_time")) == 1;
		reminderAlarm = task.getLong(task.getColumnIndex("reminder_alarm"));
		notes = task.getString(task.getColumnIndex("notes"));
		starred = task.getInt(task.getColumnIndex("starred")) == 1;
		completedDate = task.getLong(task.getColumnIndex("completed_date"));
		taskOrder = task.getInt(task.getColumnIndex("task_order"));
		rrule = task.getString(task.getColumnIndex("rrule"));
		reminderCode = task.getInt(task.getColumnIndex("reminder_code"));
		autoStar = task.getInt(task.getColumnIndex("autostar"));
		if (isChild) {
			parentId = task.getLong(task.getColumnIndex("parentId"));
		} else {
			isParent = task.getInt(task.getColumnIndex("isParent")) == 1;
			showChildren = task.getInt(task.getColumnIndex("showChildren")) == 1;
		}
		task.close();

		titleText = (EditText) findViewById(R.id.title);
		star = (ImageView) findViewById(R.id.star);
		dueDateText = (TextView) findViewById(R.id.dueDate);
		dueTimeText = (TextView) findViewById(R.id.dueTime);
		reminderText = (TextView) findViewById(R.id.reminder);
		repeatText = (TextView) findViewById(R.id.repeat);
		autoStarText = (TextView) findViewById(R.id.autoStar);
		noteText = (TextView) findViewById(R.id.note);
		pageText = (TextView) findViewById(R.id.page);
		dueDetails = findViewById(R.id.dueDetails);

		titleText.setText(title);
		// A child shows under its parent whatever its label, so it stays on its parent's page.
		if (isChild)
			pageText.setVisibility(View.GONE);
		showTask();
	}

	/**
	 * Shows the current values, under the colour of the current page.
	 */
	private void showTask() {
		Cursor page = db.getPage(label);
		headerColor = page.getInt(page.getColumnIndex("page_color"));
		pageText.setText(getString(R.string.taskedit_page, page.getString(page.getColumnIndex("page_title"))));
		page.close();
		GradientDrawable shape = (GradientDrawable) ((LayerDrawable) findViewById(R.id.pageHeader).getBackground()).findDrawableByLayerId(R.id.shape_id);
		shape.setColor(headerColor);

		String none = getString(R.string.taskedit_none);
		star.setImageResource(starred ? R.drawable.info_blue : R.drawable.star);
		dueDateText.setText(getString(R.string.taskedit_due_date, dueDate > 0 ? DateUtils.formatDateTime(this, dueDate,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY) : none));
		// The time, reminder, repeat and auto-star all hang on the due date.
		dueDetails.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
		dueTimeText.setText(getString(R.string.taskedit_due_time, hasDueDateTime ? DateUtils.formatDateTime(this, dueDate,
				DateUtils.FORMAT_SHOW_TIME) : none));
		reminderText.setText(getString(R.string.taskedit_reminder, reminderAlarm > 0 ? DateUtils.formatDateTime(this, reminderAlarm,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : none));
		int repeat = Arrays.asList(RRULES).indexOf(rrule);
		repeatText.setText(getString(R.string.taskedit_repeat, repeat >= 0 ? getResources().getStringArray(R.array.taskedit_repeat)[repeat] : rrule));
		autoStarText.setText(getString(R.string.taskedit_auto_star, getResources().getStringArray(R.array.auto_star)[autoStar]));
		noteText.setText(getString(R.string.taskedit_note, notes == null || notes.isEmpty() ? none : notes));
	}

	public void goBack(View v) {
		saveTask();
		finishFancy();
	}

	public void toggleStar(View v) {
		starred = !starred;
		showTask();
	}

	public void pickDueDate(View v) {
		Calendar cal = Calendar.getInstance();
		if (dueDate > 0)
			cal.setTimeInMillis(dueDate);
		else
			cal.add(Calendar.DAY_OF_MONTH, DUE_DAYS[myApp.getInt("due_date_default_value", 0)]);
		new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		if (dueDate > 0)
			cal.setTimeInMillis(dueDate);
		else
			setDefaultTime(cal);
		cal.set(year, month, day);
		setDueDate(cal.getTimeInMillis());
	}

	public void pickDueTime(View v) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dueDate);
		if (!hasDueDateTime)
			setDefaultTime(cal);
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
		timePickerDialog.vibrate(false);
		timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dueDate);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		hasDueDateTime = true;
		setDueDate(cal.getTimeInMillis());
	}

	/**
	 * A due date without a time keeps the default due time of the Reminder settings as its clock
	 * time, from which a reminder is counted.
	 */
	public void clearDueTime(View v) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dueDate);
		setDefaultTime(cal);
		hasDueDateTime = false;
		setDueDate(cal.getTimeInMillis());
	}

	public void clearDueDate(View v) {
		dueDate = 0;
		hasDueDateTime = false;
		reminderAlarm = 0;
		reminderCode = -1;
		rrule = null;
		showTask();
	}

	private void setDefaultTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, myApp.getInt("due_time_default_hour", 9));
		cal.set(Calendar.MINUTE, myApp.getInt("due_time_default_minute", 0));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Moves the due date; a reminder set as an offset and a repeat follow it. A task that gets its
	 * first due date gets the default reminder while the Reminder settings generate one.
	 */
	private void setDueDate(long time) {
		if (dueDate == 0 && myApp.getBoolean("generate_auto_reminder", false))
			reminderCode = myApp.getInt("reminder_time_default_value", 0);
		dueDate = time;
		if (reminderCode >= 0)
			reminderAlarm = dueDate - REMINDER_OFFSETS[reminderCode];
		// The repeat code iterates the rule from created_at, so the series starts on the due date.
		if (rrule != null)
			createdAt = dueDate;
		showTask();
	}

	public void pickReminder(View v) {
		new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setSingleChoiceItems(R.array.reminder_time_default, reminderCode, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						reminderCode = which;
						reminderAlarm = dueDate - REMINDER_OFFSETS[which];
						showTask();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.taskedit_remove, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						reminderCode = -1;
						reminderAlarm = 0;
						showTask();
					}
				}).show();
	}

	public void pickRepeat(View v) {
		new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setSingleChoiceItems(R.array.taskedit_repeat, Arrays.asList(RRULES).indexOf(rrule), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rrule = RRULES[which];
						if (rrule != null)
							createdAt = dueDate;
						showTask();
						dialog.dismiss();
					}
				}).show();
	}

	public void pickAutoStar(View v) {
		new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setSingleChoiceItems(R.array.auto_star, autoStar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						autoStar = which;
						showTask();
						dialog.dismiss();
					}
				}).show();
	}

	public void editNote(View v) {
		Intent intent = new Intent(this, TaskNotes.class);
		intent.putExtra("note", notes);
		intent.putExtra("headerColor", headerColor);
		startActivityForResult(intent, NOTE_REQUEST);
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
	}

	public void selectPage(View v) {
		Intent intent = new Intent(this, SelectLabel.class);
		intent.putExtra("headerColor", headerColor);
		startActivityForResult(intent, LABEL_REQUEST);
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SelectLabel left with Back returns no data.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == NOTE_REQUEST)
				notes = data.getStringExtra("note");
			else if (requestCode == LABEL_REQUEST)
				label = data.getLongExtra("labelRowId", label);
			showTask();
		}
	}

	/**
	 * Writes the row back, keeping its count, completion, order and parent fields, moves a list's
	 * children to its page, and re-arms the reminder of an open item.
	 */
	private void saveTask() {
		String text = titleText.getText().toString().trim();
		// An emptied title box keeps the old title.
		if (!text.isEmpty())
			title = text;
		if (isChild) {
			db.updateChild(rowId, count, title, label, dueDate, hasDueDateTime, dueDate > 0, reminderAlarm, notes,
					starred, completedDate, taskOrder, rrule, parentId, reminderCode, autoStar);
			db.updateChildCreatedAt(rowId, createdAt);
		} else {
			db.updateTask(rowId, count, title, label, dueDate, hasDueDateTime, dueDate > 0, reminderAlarm, notes,
					starred, completedDate, taskOrder, rrule, isParent, showChildren, reminderCode, autoStar);
			db.updateCreatedAt(rowId, createdAt);
			Cursor children = db.getAllChildrenForParent(rowId);
			for (int x = 0; x < children.getCount(); x++) {
				db.updateChildLabel(children.getLong(0), label);
				children.moveToNext();
			}
			children.close();
		}
		myApp.cancelReminderAlarm(count, isChild);
		// A completed item's reminder stays off, as completing it left it.
		if (reminderAlarm > 0 && completedDate == 0)
			myApp.setReminderAlarm(reminderAlarm, count, isChild);
		else
			myApp.clearNotification(count);
	}

	private void finishFancy() {
		finish();
		// override the android exit animation
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveTask();
			finishFancy();
		}

		return super.onKeyDown(keyCode, event);
	}
}
