package com.ixlavan.pages.applock;

import android.app.Activity;
import android.content.Intent;

import com.ixlavan.pages.MyApplication;

/**
 * The passcode lock. The passcode is MyApplication's pref "passcode" (as ChangePasswordDialog
 * keeps it) and the lock is on while pref "show_password_screen" is true. It follows every screen
 * through the base activities and shows the unlock screen when the app comes to the front.
 */
public class AppLock implements PageListener, PreferencePageListener {
    private MyApplication myApp;
    // screens started and not yet stopped
    private int visible;
    // true until the first screen resumes after a cold start or a return from outside the app
    private boolean comingToFront = true;

    public AppLock(MyApplication myApp) {
        this.myApp = myApp;
        BaseActivity.setBaseListener(this);
        BasePreferenceActivity.setBasePreferenceListener(this);
    }

    public boolean isPasscodeSet() {
        return myApp.getBoolean("show_password_screen", false);
    }

    public boolean checkPasscode(String passcode) {
        return passcode.equals(myApp.getString("passcode", "0000"));
    }

    // null turns the lock off and keeps the stored passcode
    public void setPasscode(String passcode) {
        if (passcode != null) myApp.putString("passcode", passcode);
        myApp.putBoolean("show_password_screen", passcode != null);
    }

    @Override
    public void onActivityResult(Activity page) {
        // back from another app's screen this one asked for: not a return to the app
        comingToFront = false;
    }

    @Override
    public void onActivityCreated(Activity page) {}

    @Override
    public void onActivityStarted(Activity page) {
        visible++;
    }

    @Override
    public void onActivityStopped(Activity page) {
        visible--;
        // On a move between the app's screens the next one starts before this one stops.
        if (visible == 0 && !page.isChangingConfigurations()) comingToFront = true;
    }

    @Override
    public void onActivityResumed(Activity page) {
        if (!comingToFront) return;
        comingToFront = false;
        if (page instanceof AppLockActivity && ((AppLockActivity) page).getType() == AppLockActivity.UNLOCK) return;
        if (isPasscodeSet()) {
            Intent intent = new Intent(page, AppLockActivity.class);
            intent.putExtra("type", AppLockActivity.UNLOCK);
            page.startActivity(intent);
        }
    }

    @Override
    public void onActivityPaused(Activity page) {}

    @Override
    public void onActivitySaveInstanceState(Activity page) {}

    @Override
    public void onActivityDestroyed(Activity page) {}

    @Override
    public void onPreferenceActivityResult(Activity page) {
        onActivityResult(page);
    }

    @Override
    public void onPreferenceActivityCreated(Activity page) {}

    @Override
    public void onPreferenceActivityStarted(Activity page) {
        onActivityStarted(page);
    }

    @Override
    public void onPreferenceActivityStopped(Activity page) {
        onActivityStopped(page);
    }

    @Override
    public void onPreferenceActivityResumed(Activity page) {
        onActivityResumed(page);
    }

    @Override
    public void onPreferenceActivityPaused(Activity page) {}

    @Override
    public void onPreferenceActivitySaveInstanceState(Activity page) {}

    @Override
    public void onPreferenceActivityDestroyed(Activity page) {}
}
