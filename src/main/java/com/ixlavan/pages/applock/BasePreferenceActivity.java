/*
 * A PreferenceActivity that reports each lifecycle step to one static PreferencePageListener, if
 * one is registered, and prints a line for each step. The listener is shared by every instance and
 * stays in place until it is replaced.
 */
package com.ixlavan.pages.applock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {

    /**
     * Static, so a single listener serves all instances; while it is null, nothing is forwarded.
     */
    private static PreferencePageListener pageListener;

    public BasePreferenceActivity(){
        super();
    }
    /**
     * Replaces any earlier listener, and passing null stops forwarding.
     */
    public static void setBasePreferenceListener(PreferencePageListener listener){
        pageListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pageListener != null){
            // Only the activity is passed on; the request code, result code and data are dropped.
            pageListener.onPreferenceActivityResult(this);
            System.out.println("On Activity Result Preference Activity");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pageListener != null){
            pageListener.onPreferenceActivityDestroyed(this);
            System.out.println("On Destroy Preference Activity");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pageListener != null){
            pageListener.onPreferenceActivityCreated(this);
            System.out.println("On Create Preference Activity");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pageListener != null){
            pageListener.onPreferenceActivityStopped(this);
            System.out.println("On Stop Preference Activity");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageListener != null){
            pageListener.onPreferenceActivityResumed(this);
            System.out.println("On Resume Preference Activity");
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (pageListener != null){
            pageListener.onPreferenceActivityStarted(this);
            System.out.println("On Start Preference Activity");
        }
    }
    @Override
    protected void onPause() {
        // Unlike the other callbacks, which run after super, the listener runs before
        // super.onPause.
        if (pageListener != null){
            pageListener.onPreferenceActivityPaused(this);
            System.out.println("On Pause Preference Activity");
        }
        super.onPause();
    }
}
