package com.ixlavan.pages;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavan.pages.applock.BaseActivity;

/**
 * The palette that CreateNewPage, EditPage and EditPageTitle open with request code 25. A tapped
 * swatch returns RESULT_OK with its colour as int extra "color". The previous arrow and Back set no
 * result, so the caller keeps its colour.
 */
public class ColorPicker extends BaseActivity {

	// Dark enough for the white header text and icons, and apart from the grey unstarred star and
	// the yellow muted icon; one per swatch in the layout.
	private final int[] colors = {Colour.infoBlueColor(), Colour.midnightBlueColor(),
			Colour.chartreuseColor(), Color.rgb(0, 128, 128), Color.rgb(214, 40, 40),
			Color.rgb(230, 81, 0), Color.rgb(142, 68, 173), Color.rgb(194, 24, 91)};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pages_color_picker);

		ViewGroup palette = (ViewGroup)findViewById(R.id.palette);
		for (int x = 0; x < colors.length; x++) {
			final int color = colors[x];
			CircleButton swatch = (CircleButton)palette.getChildAt(x);
			swatch.setColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("color", color));
					finishFancy();
				}
			});
		}

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishFancy();
			}
		});
	}

	private void finishFancy() {
		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.left_to_right_out);
	}
}
