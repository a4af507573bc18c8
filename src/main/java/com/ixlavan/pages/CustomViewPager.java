package com.ixlavan.pages;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Ignores swipes while MyApplication.isPagerLocked is true (delete mode, whose undo stack belongs
 * to one page). setCurrentItem still moves it.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !MyApplication.isPagerLocked && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !MyApplication.isPagerLocked && super.onTouchEvent(event);
	}
}
