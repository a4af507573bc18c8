/*
 * Callbacks that BasePreferenceActivity calls on its static listener, each with the activity
 * concerned; it calls every one except onPreferenceActivitySaveInstanceState.
 */
package com.ixlavan.pages.applock;

import android.app.Activity;

public interface PreferencePageListener {
    void onPreferenceActivityResult(Activity page);
    void onPreferenceActivityCreated(Activity page);
    void onPreferenceActivityStarted(Activity page);
    void onPreferenceActivityStopped(Activity page);
    void onPreferenceActivityResumed(Activity page);
    void onPreferenceActivityPaused(Activity page);
    void onPreferenceActivitySaveInstanceState(Activity page);
    void onPreferenceActivityDestroyed(Activity page);

}
