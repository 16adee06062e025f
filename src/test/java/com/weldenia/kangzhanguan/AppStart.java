/*
 * Runs the app under Robolectric as a launcher would. It resolves this package's launcher
 * activity, lets that activity's delayed work run, and then builds the activity it started from
 * the recorded intent. On that second screen it prints each visible TextView with text by walking
 * the view tree, and renders the decor view into a PNG. The server on port 8088 is started first
 * and stopped in finally, so it also shuts down when a step throws.
 */
package com.weldenia.kangzhanguan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import museumserver.MuseumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, with the content-server stand-in on port 8088: prints the
 * home screen's texts and buttons and saves a screenshot to target/home.png. Run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MuseumServer server = MuseumServer.start(8088);
		try {
			// Setting the package limits the lookup to this app's own launcher entry.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(launcher, 0);
			Class<? extends Activity> start = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);
			Activity loading = Robolectric.buildActivity(start).setup().get();
			// Advances the main looper by 1.5 s of fake time, so that messages the first screen
			// posted with a delay up to that run. getNextStartedActivity can then return the
			// intent it started.
			shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(loading).getNextStartedActivity();
			// The recorded intent is passed on, so the second screen gets its extras.
			Activity home = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			System.out.println("Started " + start.getSimpleName() + ", then "
					+ home.getClass().getSimpleName() + ":");
			View root = home.getWindow().getDecorView();
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/home.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
