/*
 * Lifecycle hooks for an activity, each given the Activity concerned; the same events as
 * PreferencePageListener, without the Preference prefix.
 */
package com.ixlavan.pages.applock;

import android.app.Activity;

public interface PageListener {
    void onActivityResult(Activity page);
    void onActivityCreated(Activity page);
    void onActivityStarted(Activity page);
    void onActivityStopped(Activity page);
    void onActivityResumed(Activity page);
    void onActivityPaused(Activity page);
    void onActivitySaveInstanceState(Activity page);
    void onActivityDestroyed(Activity page);

}
