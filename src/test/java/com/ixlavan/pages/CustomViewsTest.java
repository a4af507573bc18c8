/*
 * Checks two custom views under Robolectric, building real views and reading back the result.
 * CustomViewPager is driven by touch events, and its swiping follows the static
 * MyApplication.isPagerLocked flag. RelativeTimeTextView is driven by setReferenceTime, and its
 * text switches between day-level and time-level wording.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/** A drag from right to left across most of the pager's width. */
	private static void swipeLeft(View pager) {
		long down = SystemClock.uptimeMillis();
		// On a 1000-wide pager the drag runs from x 900 to x 100, moving 100 px per event at 100
		// ms intervals, which is far enough to change page when swiping is allowed.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 500, 0));
		for (int x = 800; x >= 100; x -= 100)
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000 - x, MotionEvent.ACTION_MOVE, x, 500, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	@Test
	public void lockedPagerIgnoresASwipeButStillMovesOnSetCurrentItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomViewPager pager = new CustomViewPager(activity, null);
		activity.setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Measuring and laying out at 1000 by 1000 gives the pager a real width, so the swipe
		// distances are meaningful.
		pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 1000, 1000);

		// The flag is static and shared by every pager; the second half of the test sets it back
		// to false.
		MyApplication.isPagerLocked = true;
		swipeLeft(pager);
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());

		// Jumps back to page 0 without animation, so the unlocked swipe starts from the first page
		// and is expected to land on page 1.
		pager.setCurrentItem(0, false);
		MyApplication.isPagerLocked = false;
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
	}

	private static long noonPlusDays(int days) {
		// Noon sits well inside the day, so an offset of N days lands on the calendar day N away
		// whatever the current hour.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	@Test
	public void relativeTimeIsDayLevelWithoutDueTimeAndTimeLevelWithIt() {
		RelativeTimeTextView view = new RelativeTimeTextView(RuntimeEnvironment.getApplication(), null);
		// Before any reference time is set, the view shows no text.
		assertEquals("", view.getText().toString());

		view.setHasDueTime(false);
		// With hasDueTime false, the view uses day granularity, giving these phrases for offsets
		// of -1, 0, 1 and 3 days.
		String[] days = {"Yesterday", "Today", "Tomorrow", "In 3 days"};
		int[] offsets = {-1, 0, 1, 3};
		for (int i = 0; i < days.length; i++) {
			view.setReferenceTime(noonPlusDays(offsets[i]));
			assertEquals(days[i], view.getText().toString());
		}

		view.setHasDueTime(true);
		// Two hours plus one minute ahead in time-level mode gives the hour form; the extra minute
		// keeps the gap above the two-hour mark.
		view.setReferenceTime(System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS + 60000);
		assertEquals("In 2 hr.", view.getText().toString());
	}
}
