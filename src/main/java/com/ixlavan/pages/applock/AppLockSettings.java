/*
 * Settings screen with two switches: one for passcode protection and one for error reporting.
 * onResume sets both switches from stored state while setSilently is true, then clears the flag so
 * that later taps on the passcode switch open AppLockActivity. The passcode switch and the
 * change-passcode row both open AppLockActivity with an int "type" extra that also serves as the
 * request code. The error-reporting switch writes its state to MyApplication under
 * "error_reporting".
 */
package com.ixlavan.pages.applock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.ixlavan.pages.Colour;
import com.ixlavan.pages.MyApplication;
import com.ixlavan.pages.R;

public class AppLockSettings extends BaseActivity {
    Switch enablePasscode;
    LinearLayout changePasscode;
    Switch errorReporting;
    MyApplication myApp;
    // true while switches are set from stored state, so their listeners do not react
    boolean setSilently = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Colour.midnightBlueColor()));
        myApp = (MyApplication) getApplication();

        enablePasscode = (Switch) findViewById(R.id.enable_passcode_protection);
        changePasscode = (LinearLayout) findViewById(R.id.changePasscode);
        errorReporting = (Switch) findViewById(R.id.switch2);
        enablePasscode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // The new checked state is ignored: type and request code are 1 if a passcode exists
              // and 0 if not. For example, turning the switch off while a passcode is set sends
              // type 1 with request code 1.
              if (!setSilently) {
                  int i = 0;
                  if (LockManager.getInstance().getAppLock().isPasscodeSet()) i = 1;

                  Intent intent = new Intent(AppLockSettings.this, AppLockActivity.class);
                  intent.putExtra("type", i);
                  startActivityForResult(intent, i);
              }
            }
        });
        changePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a passcode set, type 2 is sent along with the old-passcode prompt. Without
                // one, the row sends type 0, the same as turning the switch on.
                if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
                    Intent intent = new Intent(AppLockSettings.this, AppLockActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("message", getString(R.string.enter_old_passcode));
                    startActivityForResult(intent, 2);
                }
                else{
                    Intent intent = new Intent(AppLockSettings.this, AppLockActivity.class);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, 0);
                }
            }
        });
        errorReporting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // onResume reads this key with a default of true, so the switch shows on until it
                // has been toggled at least once.
                if (isChecked){
                   myApp.putBoolean("error_reporting", true);
                }
                else{
                   myApp.putBoolean("error_reporting", false);
                }
            }
        });

    }
    private void finishFancy()
    {
        // The back key and the home button both finish through this method.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() runs first, and super still handles the key afterward; its return value is
        // passed back.
        if (keyCode == KeyEvent.KEYCODE_BACK) finishFancy();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after returning from AppLockActivity, so the switch shows whether a
        // passcode is actually set, not the state the user toggled to.
        setSilently = true;
        if (LockManager.getInstance().getAppLock().isPasscodeSet()){
            enablePasscode.setChecked(true);
        }
        else{
            enablePasscode.setChecked(false);
        }
        if (myApp.getBoolean("error_reporting", true)){
            errorReporting.setChecked(true);
        }
        else{
            errorReporting.setChecked(false);
        }
        // The flag is cleared only after both switches are set, so only later changes reach the
        // passcode listener.
        setSilently = false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            // The Up arrow closes the screen; the item is still passed to super afterward.
            case android.R.id.home:{
                finishFancy();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
