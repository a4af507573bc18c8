package com.ixlavan.pages.applock;

import com.ixlavan.pages.MyApplication;

/**
 * Holds the app's one lock. MyApplication.onCreate sets it up, so getAppLock() is never null
 * while a screen runs.
 */
public class LockManager {
    private static LockManager instance;
    private AppLock appLock;

    public static LockManager getInstance() {
        if (instance == null) instance = new LockManager();
        return instance;
    }

    public void enableAppLock(MyApplication myApp) {
        appLock = new AppLock(myApp);
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
