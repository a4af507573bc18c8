/*
 * Starts the activity the manifest names as launcher on a fresh database, draws its window into a
 * bitmap and saves it as target/start-screen.png. It also checks that the fresh database holds one
 * page, "Inbox", and that the first broadcast sent asks for an open reminder popup to close.
 */
package com.ixlavan.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the manifest's launcher activity on a fresh database and
 * writes a screenshot of its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startsTheLauncherOnAFreshDatabase() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the test follows the manifest
		// instead of naming a class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> started = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = started.get();
		// Runs posted work so the screen is fully laid out before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Sized to the decor view. With native graphics mode the draw produces real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// A relative path, so the file lands under the working directory of the test run.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// the fresh database gets one default page, shown in the header
		assertEquals(1, MyApplication.pages.size());
		assertEquals("Inbox", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertTrue(png.length() > 0);
		// resuming closes a reminder popup left open
		assertEquals("com.ixlavan.pages.finish.popup.activity", shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
		// Pausing runs the activity's onPause after the checks.
		started.pause();
	}
}
