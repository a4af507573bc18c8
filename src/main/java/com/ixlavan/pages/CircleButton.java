/*
 * Draws a filled circle behind the image, sized to the smaller of width and height, and a
 * translucent black circle over it while pressed. drawableStateChanged invalidates on each
 * press-state change so onDraw runs again; setColor swaps the fill and redraws.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button drawn on a filled circle, darker while pressed. Holo blue until setColor.
 */
public class CircleButton extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pressed = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		paint.setColor(0xFF33B5E5);
		pressed.setColor(0x40000000);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
		// The darkening overlay is drawn before super.onDraw, so the image stays on top of both
		// circles.
		if (isPressed())
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, pressed);
		super.onDraw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
