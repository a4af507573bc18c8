/*
 * Robolectric tests that drive the settings list and each settings section and check what every
 * control leaves behind: the stored preferences, the files under Pages/ on external storage, and
 * the outgoing intents, dialogs and lock state. setUp reads the first page's row id, which task()
 * files items under. It also clears the static pageDeleted flag and mounts external storage before
 * any screen is built. open() builds SettingDetailActivity with an item_id extra that picks the
 * section. The tests use "22" for general, "1" for reminders, "2" for backup and "3" for privacy.
 * Backup tests that mail a file must idle the main looper 1150 ms before the share intent or
 * result dialog appears.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.pages.applock.AppLockSettings;
import com.ixlavan.pages.applock.LockManager;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application; setUp casts it to MyApplication, so every preference read and
	 * write goes through its helpers.
	 */
	private MyApplication myApp;
	private DBAdapter db;
	/**
	 * Row id of the first page in MyApplication.pages; task() files every inserted item under it.
	 */
	private long page;

	@Before
	public void setUp() {
		myApp = (MyApplication) RuntimeEnvironment.getApplication();
		db = myApp.getAdapter();
		// Relies on the app holding at least one page when a test starts, as a fresh database
		// does.
		page = MyApplication.pages.get(0).getRowId();
		// pageDeleted is static, so it is cleared here; otherwise the restore test could pass on a
		// value left by an earlier test.
		MyApplication.pageDeleted = false;
		// Backup, CSV and delete actions write under Environment.getExternalStorageDirectory(), so
		// storage must report itself mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The item_id string alone decides which section's layout and controls the detail screen
	 * shows.
	 */
	private Activity open(String itemId) {
		Intent intent = new Intent(myApp, SettingDetailActivity.class).putExtra("item_id", itemId);
		return Robolectric.buildActivity(SettingDetailActivity.class, intent).setup().get();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Clicks entry which of the most recent AlertDialog's list and returns the dialog, so the
	 * caller can check that the choice closed it.
	 */
	private AlertDialog pick(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog.getListView()).performItemClick(which);
		return dialog;
	}

	/**
	 * Backups go to Pages/backup and CSV exports to Pages/csv under external storage.
	 */
	private File dir(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Pages/" + name);
	}

	/**
	 * count is passed twice, as the first argument and again further down. Every other argument is
	 * fixed, so only the count, the title and the page differ between items.
	 */
	private long task(int count, String title) {
		return db.inserTask(count, title, page, 1, 0, false, false, 0, null, false, 0, count, null, false, false, -1, 0);
	}

	/** Waits out the 1150 ms the backup screen lets its icon spin, then returns the e-mailed file. */
	private File mailed(Activity a, String subject) {
		ShadowLooper.idleMainLooper(1150, TimeUnit.MILLISECONDS);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share is wrapped in a chooser, so the real SEND intent is unpacked from EXTRA_INTENT
		// before its subject is checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attached stream Uri's path is the file on disk, so callers can read it or check its
		// folder.
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void listOpensEachSectionAndTheAppLock() {
		// The list holds the four section rows and then an app-lock row at index 4.
		SettingListActivity list = Robolectric.buildActivity(SettingListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.setting_list);
		int[] titles = {R.string.general_settings, R.string.reminder_settings, R.string.backup_settings,
				R.string.privacy_settings};
		for (int i = 0; i < titles.length; i++) {
			shadowOf(rows).performItemClick(i);
			Intent detail = shadowOf(list).getNextStartedActivity();
			assertEquals(SettingDetailActivity.class.getName(), detail.getComponent().getClassName());
			// Each section is built from the intent the list actually started; this proves the
			// extras the list sends lead to the section whose title matches the row.
			Activity section = Robolectric.buildActivity(SettingDetailActivity.class, detail).setup().get();
			assertEquals(myApp.getString(titles[i]), section.getTitle().toString());
		}
		// The row just past the four sections opens AppLockSettings instead of a detail screen.
		shadowOf(rows).performItemClick(titles.length);
		assertEquals(AppLockSettings.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void generalCheckBoxesStoreTheirPrefs() {
		// Both check boxes start unchecked. A second click on unstar_completed turns it off again,
		// which shows that each click flips the stored value.
		Activity a = open("22");
		click(a, R.id.clear_completed);
		click(a, R.id.unstar_completed);
		// Each default passed is the opposite of the expected value, so a preference that was
		// never written fails the assertion.
		assertTrue(myApp.getBoolean("clear_upon_completion", false));
		assertTrue(myApp.getBoolean("unstar_completed", false));
		click(a, R.id.unstar_completed);
		assertFalse(myApp.getBoolean("unstar_completed", true));
	}

	@Test
	public void reminderSwitchesStoreTheirPrefs() {
		// One click on each switch. The expected results imply that display, popup and snooze
		// start on and that the auto reminder starts off.
		Activity a = open("1");
		for (int id : new int[] {R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4})
			click(a, id);
		assertFalse(myApp.getBoolean("display_reminders", true));
		assertFalse(myApp.getBoolean("show_reminder_popup", true));
		assertTrue(myApp.getBoolean("generate_auto_reminder", false));
		assertFalse(myApp.getBoolean("snooze_reminder", true));
	}

	@Test
	public void notificationSoundIsThePickedRingtone() {
		Activity a = open("1");
		click(a, R.id.reminderAlertContainer);
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// Any content Uri works here; the check is that the exact string handed back by the picker
		// is stored.
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound.toString(), myApp.getString("notification_sound", null));
	}

	@Test
	public void defaultPickersStoreTheChosenEntry() {
		Activity a = open("1");
		// Each row is {clickable container, value TextView, string array of choices}. The loop
		// picks entry 2 of each array and expects that entry's text shown and index 2 stored.
		int[][] rows = {{R.id.autoStarContainer, R.id.autoStarValue, R.array.auto_star},
				{R.id.dueDateContainer, R.id.dueDateValue, R.array.due_date_default},
				{R.id.reminderTimeContainer, R.id.reminderTimeValue, R.array.reminder_time_default}};
		for (int[] row : rows) {
			click(a, row[0]);
			// Picking an entry must also dismiss the dialog.
			assertFalse(pick(2).isShowing());
			assertEquals(myApp.getResources().getStringArray(row[2])[2],
					((TextView) a.findViewById(row[1])).getText().toString());
		}
		assertEquals(2, myApp.getInt("auto_star_default_value", -1));
		assertEquals(2, myApp.getInt("due_date_default_value", -1));
		assertEquals(2, myApp.getInt("reminder_time_default_value", -1));
	}

	@Test
	public void dueTimeComesFromTheTimePicker() {
		Activity a = open("1");
		click(a, R.id.dueTimeContainer);
		// The time picker is added as a fragment transaction; running the pending transactions
		// makes it findable by its tag.
		a.getFragmentManager().executePendingTransactions();
		TimePickerDialog picker = (TimePickerDialog) a.getFragmentManager().findFragmentByTag("Timepickerdialog");
		((RadialPickerLayout) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
				.setTime(new Timepoint(18, 30));
		picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
		assertEquals(18, myApp.getInt("due_time_default_hour", -1));
		assertEquals(30, myApp.getInt("due_time_default_minute", -1));
	}

	@Test
	public void backUpNowWritesTheDatabaseToExternalStorage() {
		Activity a = open("2");
		click(a, R.id.backupToExternalStorage);
		// One backup leaves exactly one file in Pages/backup, and its name ends in .db.
		File[] files = dir("backup").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".db"));
		// The result dialog appears only after the 1150 ms delay. Its message names both the file
		// and the folder.
		ShadowLooper.idleMainLooper(1150, TimeUnit.MILLISECONDS);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.contains(files[0].getName()) && message.contains(dir("backup").getAbsolutePath()));
	}

	@Test
	public void emailBackupSendsTheBackupFile() {
		Activity a = open("2");
		click(a, R.id.emailBackup);
		File sent = mailed(a, "Pages database backup");
		// The mailed database is the same backup file written to Pages/backup, and it is not
		// empty.
		assertEquals(dir("backup"), sent.getParentFile());
		assertTrue(sent.length() > 0);
	}

	@Test
	public void emailCsvSendsEveryItemAndSubitem() throws Exception {
		// A parent with count 1 and a child with count 2 under it, both open and undated.
		long parent = task(1, "Groceries");
		db.inserChild(2, "Milk", page, 1, 0, false, false, 0, null, false, 0, 0, null, parent, -1, 0);
		Activity a = open("2");
		click(a, R.id.emailCsv);
		List<String> lines = Files.readAllLines(mailed(a, "Pages database backup in CSV").toPath());
		// Every field is quoted. The child's title is indented by eight spaces, and Completed and
		// Due Date are empty for open, undated items. The header plus two item rows gives 3 lines.
		assertEquals("\"Page\",\"Item Title\",\"Completed\",\"Due Date\"", lines.get(0));
		assertEquals("\"Inbox\",\"Groceries\",\"\",\"\"", lines.get(1));
		assertEquals("\"Inbox\",\"        Milk\",\"\",\"\"", lines.get(2));
		assertEquals(3, lines.size());
	}

	@Test
	public void restoreBringsBackTheRowsAndResetsTheCounter() {
		// Worked case: a backup holds one item with count 40. That item is then deleted and one
		// with count 3 is added. Restoring the first listed backup (index 0) brings back only
		// "Kept", and the counter becomes 41, one past the restored count rather than anything
		// from the later item.
		task(40, "Kept");
		Activity a = open("2");
		click(a, R.id.backupToExternalStorage);
		Cursor rows = db.getAllTasks();
		// The cursor is read without moveToFirst, so getAllTasks returns it already on its first
		// row.
		db.deleteTask(rows.getLong(0));
		task(3, "Added later");
		click(a, R.id.restoreFromExternalStorage);
		pick(0);
		rows = db.getAllTasks();
		assertEquals(1, rows.getCount());
		assertEquals("Kept", rows.getString(rows.getColumnIndex("task_title")));
		assertEquals(41, myApp.getCount());
		// A restore also raises pageDeleted and starts BootService.
		assertTrue(MyApplication.pageDeleted);
		assertEquals(BootService.class.getName(),
				shadowOf(myApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void restoreWithoutBackupsChangesNothing() {
		task(5, "Only");
		Activity a = open("2");
		click(a, R.id.restoreFromExternalStorage);
		// With no backup on storage, no choice dialog is shown and the single item stays.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, db.getAllTasks().getCount());
	}

	@Test
	public void deleteAllBackupsEmptiesBothFolders() {
		Activity a = open("2");
		// One database backup and one CSV export give each folder a file; the idle lets the CSV
		// share's delayed step run before the delete.
		click(a, R.id.backupToExternalStorage);
		click(a, R.id.emailCsv);
		ShadowLooper.idleMainLooper(1150, TimeUnit.MILLISECONDS);
		click(a, R.id.deleteBackups);
		// Deletion happens only after the confirmation dialog's positive button, and the looper
		// idle runs what that click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, dir("backup").listFiles().length);
		assertEquals(0, dir("csv").listFiles().length);
	}

	@Test
	public void autoBackupSwitchStoresItsPref() {
		Activity a = open("2");
		// In the backup section switch1 is auto backup, which the expected result shows starts on.
		click(a, R.id.switch1);
		assertFalse(myApp.getBoolean("auto_backup", true));
	}

	@Test
	public void privacySwitchesTurnTheLockAndErrorReportingOnAndOff() {
		Activity a = open("3");
		// switch1 sets a passcode on the lock; a second click removes it, while switch2 only
		// toggles error_reporting.
		click(a, R.id.switch1);
		assertTrue(LockManager.getInstance().getAppLock().isPasscodeSet());
		click(a, R.id.switch2);
		assertFalse(myApp.getBoolean("error_reporting", true));
		click(a, R.id.switch1);
		assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
	}

	@Test
	public void changePasswordDialogRefusesAWrongCurrentPasscode() {
		Activity a = open("3");
		click(a, R.id.setPasswordContainer);
		ChangePasswordDialog dialog = (ChangePasswordDialog) ShadowDialog.getLatestDialog();
		type(dialog, "1111");
		assertEquals(R.id.editText1, dialog.getCurrentFocus().getId());
		type(dialog, "0000");
		assertEquals(R.id.new1, dialog.getCurrentFocus().getId());
		type(dialog, "4321" + "4312");
		assertEquals("0000", myApp.getString("passcode", "0000"));
		type(dialog, "4321" + "4321");
		assertEquals("4321", myApp.getString("passcode", null));
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "land")
	public void changePasswordDialogWorksInLandscape() {
		Activity a = open("3");
		click(a, R.id.setPasswordContainer);
		type((ChangePasswordDialog) ShadowDialog.getLatestDialog(), "0000" + "1357" + "1357");
		assertEquals("1357", myApp.getString("passcode", null));
	}

	/**
	 * Indexed by digit value, so KEYS[7] is R.id.seven.
	 */
	private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine};

	/**
	 * c - '0' maps '0'..'9' to 0..9; for example "4321" clicks four, three, two and one in that
	 * order.
	 */
	private void type(ChangePasswordDialog dialog, String digits) {
		for (char c : digits.toCharArray())
			dialog.findViewById(KEYS[c - '0']).performClick();
	}
}
