package com.weldenia.kangzhanguan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import museumserver.MuseumServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * What the job tests share: the content-server stand-in on base_url's port, waiting for the
 * app's background work, and the screens, dialogs and toasts a person sees.
 */
public final class JobSupport {

	/** The content-server stand-in on a fresh copy of its data, for one test. */
	public static class Server extends ExternalResource {
		private MuseumServer server;

		@Override
		protected void before() throws Throwable {
			server = MuseumServer.start(8088);
		}

		@Override
		protected void after() {
			server.stop();
		}

		public MuseumServer get() {
			return server;
		}
	}

	private JobSupport() {
	}

	/** Runs the main looper, letting background threads work, until done is true (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Starts the activity the intent names, as the system would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Waits for the next screen the app starts and checks that it is of the given class. */
	public static Intent nextStarted(final Class<? extends Activity> type) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(type.getSimpleName() + " to start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		if (!type.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("started " + next[0].getComponent().getClassName()
					+ " instead of " + type.getName());
		}
		return next[0];
	}

	/** Starts the screen that the app asked for. */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		return start(type, nextStarted(type));
	}

	/** Tells a surface view's callbacks that its surface was made, or is gone. */
	public static void surface(SurfaceView view, boolean made) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
			if (made) {
				c.surfaceCreated(holder);
			} else {
				c.surfaceDestroyed(holder);
			}
		}
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return toast() != null && toast().contains(text);
			}
		});
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for an alert dialog whose title or message holds text, and presses its button. */
	public static void answerDialog(final String text, int button) throws Exception {
		waitFor("dialog " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = dialog();
				if (d == null || !d.isShowing()) {
					return false;
				}
				CharSequence title = shadowOf(d).getTitle();
				CharSequence message = shadowOf(d).getMessage();
				return (title != null && title.toString().contains(text))
						|| (message != null && message.toString().contains(text));
			}
		});
		AlertDialog d = dialog();
		assertNotNull(d.getButton(button));
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Accepts the part package download that a part's answer offers. */
	public static void acceptDownload() throws Exception {
		answerDialog("是否下载", DialogInterface.BUTTON_POSITIVE);
	}
}
