package com.ixlavan.pages;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

/**
 * The android-ago view, plus day-level text ("Today", "Tomorrow", "In 3 days") for a due date
 * that has no time. The default is time-level, as for a completed timestamp.
 */
public class RelativeTimeTextView extends com.github.curioustechizen.ago.RelativeTimeTextView {

	private boolean hasDueTime = true;

	public RelativeTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Call before setReferenceTime, which redraws the text. */
	public void setHasDueTime(boolean hasDueTime) {
		this.hasDueTime = hasDueTime;
	}

	@Override
	protected CharSequence getRelativeTimeDisplayString(long referenceTime, long now) {
		if (hasDueTime)
			return super.getRelativeTimeDisplayString(referenceTime, now);
		return DateUtils.getRelativeTimeSpanString(referenceTime, now, DateUtils.DAY_IN_MILLIS);
	}
}
