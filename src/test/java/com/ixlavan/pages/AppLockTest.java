/*
 * Drives the passcode lock end to end under Robolectric. The tests press the keypad buttons of
 * real AppLockActivity instances, read prefs through MyApplication and inspect the intents the
 * screens start. One test takes the settings switch through setting, changing and removing a
 * passcode. Another checks that a new passcode must be typed the same twice. The third checks that
 * returning to the app raises the unlock screen, while moving between the app's own screens does
 * not.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.ixlavan.pages.applock.AppLockActivity;
import com.ixlavan.pages.applock.AppLockSettings;
import com.ixlavan.pages.applock.LockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	/**
	 * Indexed by digit value, so KEYS[c - '0'] maps a character such as '7' to the seven button;
	 * only digit characters are valid input to type().
	 */
	private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine};
	private MyApplication myApp;

	@Before
	public void setUp() {
		myApp = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the show_password_screen pref through the shared lock, so it reflects whatever
	 * setPasscode last stored.
	 */
	private boolean locked() {
		return LockManager.getInstance().getAppLock().isPasscodeSet();
	}

	/** Opens the AppLockActivity that activity a started last, checking its type. */
	private AppLockActivity lockScreen(Activity a, int type) {
		// getNextStartedActivity consumes the intent, so a second call on the same activity
		// returns the next started one, or null.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(AppLockActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra("type", -1));
		// setup() runs create, start and resume, so the returned keypad is ready for clicks.
		return Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
	}

	private void type(Activity a, String digits) {
		for (char c : digits.toCharArray())
			a.findViewById(KEYS[c - '0']).performClick();
	}

	@Test
	public void appLockSettingsSetsChangesAndRemovesThePasscode() {
		ActivityController<AppLockSettings> controller = Robolectric.buildActivity(AppLockSettings.class).setup();
		AppLockSettings settings = controller.get();
		Switch lockSwitch = (Switch) settings.findViewById(R.id.enable_passcode_protection);

		lockSwitch.performClick();
		AppLockActivity lock = lockScreen(settings, 0);
		type(lock, "1234" + "1234");
		assertTrue(lock.isFinishing());
		assertTrue(locked());
		controller.pause().resume();
		assertTrue(lockSwitch.isChecked());

		settings.findViewById(R.id.changePasscode).performClick();
		lock = lockScreen(settings, 2);
		assertEquals(myApp.getString(R.string.enter_old_passcode), ((TextView) lock.findViewById(R.id.message)).getText());
		// Type 2 checks the old passcode first. 0000 is wrong here, so the screen only shakes.
		// 1234 then passes and sets oldChecked, and 5678 is typed twice as the new passcode.
		type(lock, "0000" + "1234" + "5678" + "5678");
		assertTrue(lock.isFinishing());
		assertEquals("5678", myApp.getString("passcode", null));

		lockSwitch.performClick();
		lock = lockScreen(settings, 1);
		// 1234 is no longer the passcode, so the type 1 screen stays open. 5678 matches, and
		// setPasscode(null) turns the lock off but keeps 5678 stored.
		type(lock, "1234");
		assertFalse(lock.isFinishing());
		type(lock, "5678");
		assertTrue(lock.isFinishing());
		assertFalse(locked());
		controller.pause().resume();
		assertFalse(lockSwitch.isChecked());
	}

	@Test
	public void newPasscodeMustBeTypedTheSameTwice() {
		Intent intent = new Intent(myApp, AppLockActivity.class).putExtra("type", 0);
		AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
		// 1111 and 2222 differ, which clears firstEntry, so the next pair of entries starts the
		// confirmation over.
		type(lock, "1111" + "2222");
		assertFalse(lock.isFinishing());
		assertFalse(locked());
		type(lock, "3333" + "3333");
		assertTrue(lock.isFinishing());
		assertEquals("3333", myApp.getString("passcode", null));
	}

	@Test
	public void lockShowsWhenTheAppComesBackAndTheRightPasscodeLetsIn() {
		myApp.putString("passcode", "2580");
		myApp.putBoolean("show_password_screen", true);
		// Relies on comingToFront being set when this first screen resumes, so with the lock on,
		// AppLock starts an UNLOCK screen from it.
		ActivityController<SettingListActivity> list = Robolectric.buildActivity(SettingListActivity.class).setup();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(AppLockActivity.UNLOCK, intent.getIntExtra("type", -1));
		ActivityController<AppLockActivity> unlock = Robolectric.buildActivity(AppLockActivity.class, intent).setup();
		// The unlock screen started before the list stops, so the started count goes from 2 to 1
		// rather than to 0, and comingToFront stays false.
		list.pause().stop();
		type(unlock.get(), "1111");
		assertFalse(unlock.get().isFinishing());
		type(unlock.get(), "2580");
		assertTrue(unlock.get().isFinishing());
		// The list restarts before the unlock screen stops, so the count again stays above zero
		// and no new lock is raised.
		list.restart().resume();
		unlock.pause().stop().destroy();

		// a move between the app's own screens does not lock
		ActivityController<SettingDetailActivity> detail = Robolectric.buildActivity(SettingDetailActivity.class,
				new Intent().putExtra("item_id", "22")).setup();
		// The detail screen has already started, so the count drops from 2 to 1 here and neither
		// screen starts a lock.
		list.pause().stop();
		assertNull(shadowOf(detail.get()).getNextStartedActivity());
		assertNull(shadowOf(list.get()).getNextStartedActivity());

		// leaving the app and coming back does
		detail.pause().stop();
		// The stop just before this left no screen started, which set comingToFront, so this
		// resume starts an UNLOCK screen.
		detail.restart().resume();
		AppLockActivity lock = lockScreen(detail.get(), AppLockActivity.UNLOCK);
		// Back on an UNLOCK screen starts the home screen instead of finishing, so the lock screen
		// remains on top.
		lock.onBackPressed();
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(lock.isFinishing());
	}
}
