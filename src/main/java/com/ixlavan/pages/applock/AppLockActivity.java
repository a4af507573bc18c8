package com.ixlavan.pages.applock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavan.pages.R;

/**
 * Passcode keypad. "type" 0 sets a new passcode (typed twice) and turns the lock on, 1 checks the
 * passcode and turns the lock off, 2 checks the old one and then takes a new one twice, UNLOCK
 * checks it and lets the user back into the app. "message" replaces the first prompt.
 */
public class AppLockActivity extends BaseActivity {
    public static final int UNLOCK = 3;
    private int type;
    // digits typed so far
    private String code = "";
    // the new passcode waiting for its second entry
    private String firstEntry;
    // type 2: the old passcode has been checked
    private boolean oldChecked;
    TextView message;
    TextView passcode;
    AppLock appLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        appLock = LockManager.getInstance().getAppLock();
        type = getIntent().getIntExtra("type", UNLOCK);
        message = (TextView) findViewById(R.id.message);
        passcode = (TextView) findViewById(R.id.passcode);
        if (getIntent().hasExtra("message")) message.setText(getIntent().getStringExtra("message"));
        else if (type == 0) message.setText("Enter new passcode");
        else message.setText("Enter passcode");
    }

    public int getType() {
        return type;
    }

    // onClick of the digit keys
    public void digit(View v) {
        code += ((Button) v).getText();
        passcode.setText(passcode.getText() + "*");
        if (code.length() < 4) return;
        String entered = code;
        code = "";
        passcode.setText("");
        if (type == 0 || (type == 2 && oldChecked)) {
            newPasscode(entered);
        } else if (!appLock.checkPasscode(entered)) {
            wrong("Wrong passcode");
        } else if (type == 2) {
            oldChecked = true;
            message.setText("Enter new passcode");
        } else {
            if (type == 1) appLock.setPasscode(null);
            setResult(RESULT_OK);
            finish();
        }
    }

    // onClick of the backspace key
    public void backspace(View v) {
        if (code.length() == 0) return;
        code = code.substring(0, code.length() - 1);
        passcode.setText(passcode.getText().subSequence(1, passcode.length()));
    }

    private void newPasscode(String entered) {
        if (firstEntry == null) {
            firstEntry = entered;
            message.setText("Enter the new passcode again");
        } else if (firstEntry.equals(entered)) {
            appLock.setPasscode(entered);
            setResult(RESULT_OK);
            finish();
        } else {
            firstEntry = null;
            wrong("Passcodes did not match, enter new passcode");
        }
    }

    private void wrong(String text) {
        message.setText(text);
        passcode.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    public void onBackPressed() {
        if (type != UNLOCK) {
            super.onBackPressed();
            return;
        }
        // The app stays locked: leave it for the home screen with this screen on top.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }
}
