/*
 * Gives every screen that extends it a hook into one shared static listener, which AppLock
 * installs, so lifecycle events from all screens reach a single place. Each callback runs the
 * framework's own work first and then notifies the listener. onPause is the exception: it notifies
 * before calling super.
 */
package com.ixlavan.pages.applock;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. Like BasePreferenceActivity, it forwards each lifecycle callback to
 * one static listener, passing itself.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Static, so it is shared by all instances, and a later setBaseListener call replaces the
	 * earlier listener; while it is null no callbacks are sent.
	 */
	private static PageListener pageListener;

	public static void setBaseListener(PageListener listener) {
		pageListener = listener;
	}

	/** The framework action bar, present under an action-bar theme. */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (pageListener != null)
			pageListener.onActivityResult(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (pageListener != null)
			pageListener.onActivityCreated(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (pageListener != null)
			pageListener.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pageListener != null)
			pageListener.onActivityResumed(this);
	}

	/**
	 * Here the listener hears the event before super.onPause runs.
	 */
	@Override
	protected void onPause() {
		if (pageListener != null)
			pageListener.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The listener hears the stop after super.onStop. When moving between screens, the new
		// screen's start has already been counted before this stop lowers the count.
		super.onStop();
		if (pageListener != null)
			pageListener.onActivityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pageListener != null)
			pageListener.onActivitySaveInstanceState(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pageListener != null)
			pageListener.onActivityDestroyed(this);
	}
}
