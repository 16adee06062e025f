/*
 * Walks the museum introduction from its text tab to its video tab and into the video player,
 * using Robolectric's ShadowMediaPlayer for playback and main-looper idling for every timed step.
 * The media shadow is given a 60 s clip and a create listener that captures the MediaPlayer the
 * screen makes, so the test can read its playing state and position. JobSupport.surface reports
 * the video surface as made or gone, and that is what moves the screen to start, pause and resume
 * playback.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Museum introduction: the text and video tabs, and the video player. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceTest {

	/**
	 * Advances the main looper by ms of virtual time, running each posted task that falls due;
	 * idle(0) runs only what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void textTabVideoTabAndPlayer() throws Exception {
		MuseumIntroduceActivity intro = start(MuseumIntroduceActivity.class);
		TextView text = (TextView) intro.findViewById(R.id.detail);
		assertTrue(text.isShown());
		assertTrue(text.getText().toString().startsWith("本馆是一座以抗日战争历史为主题的纪念馆"));

		intro.findViewById(R.id.vedio_introduce).performClick();
		// idle(0) lets any work the tab click posted run before visibility is checked.
		idle(0);
		assertFalse(text.isShown());
		View play = intro.findViewById(R.id.play_but);
		assertTrue(play.isShown());
		play.performClick();
		Intent intent = nextStarted(VedioPlayActivity.class);
		assertNotNull(intent);

		final MediaPlayer[] player = new MediaPlayer[1];
		// MediaInfo(60000, 0) gives every data source a 60000 ms duration and no preparation
		// delay, which is why the bar's max is 60000 and the clock reads 01:00.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// Each player the screen creates is stored in the one-slot array, so player[0] stays null
		// until the screen makes one.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player[0] = mp;
			}
		});
		// Left within the second before its player is made, the screen makes none.
		ActivityController<VedioPlayActivity> left = Robolectric.buildActivity(VedioPlayActivity.class,
				intent).setup();
		surface((SurfaceView) left.get().findViewById(R.id.video), true);
		// The screen goes through pause, stop and destroy in lifecycle order before the 1000 ms
		// idle, so its teardown code runs first.
		left.pause().stop().destroy();
		idle(1000);
		assertNull(player[0]);

		VedioPlayActivity video = start(VedioPlayActivity.class, intent);
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.video);
		surface(surface, true);
		TextView time = (TextView) video.findViewById(R.id.time);
		SeekBar bar = (SeekBar) video.findViewById(R.id.vedio_seekbar);
		View controls = video.findViewById(R.id.play_layout);
		// The same one-second idle that the torn-down screen never reached lets this screen make
		// and start its player.
		idle(1000);
		assertTrue(player[0].isPlaying());
		assertEquals(View.GONE, video.findViewById(R.id.loading_view).getVisibility());
		assertEquals(60000, bar.getMax());
		// 5250 ms falls between whole seconds, so integer seconds read 5 both on the clock and as
		// bar progress divided by 1000.
		idle(5250);
		assertEquals("00:05/01:00", time.getText().toString());
		assertEquals(5, bar.getProgress() / 1000);

		View button = video.findViewById(R.id.play_but);
		button.performClick();
		assertFalse(player[0].isPlaying());
		// Two seconds of paused idle leave the clock at 00:05, showing that updates stop while
		// paused.
		idle(2000);
		assertEquals("00:05/01:00", time.getText().toString());
		button.performClick();
		assertTrue(player[0].isPlaying());

		// x is one third of the way along the bar's track inside its left and right padding; on a
		// 60000 ms bar that is 20000 ms, so the player must seek to second 20.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 3f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		idle(0);
		assertEquals(20, player[0].getCurrentPosition() / 1000);
		assertEquals("00:20/01:00", time.getText().toString());

		// Counting from the seek, the controls still show at 9500 ms and are hidden by 10000 ms; a
		// tap on the surface brings them back for another 10 s.
		idle(9500);
		assertTrue(controls.isShown());
		idle(500);
		assertFalse(controls.isShown());
		surface.performClick();
		idle(0);
		assertTrue(controls.isShown());
		idle(10000);
		assertFalse(controls.isShown());

		// In the background the video pauses; back on a new surface it goes on.
		surface(surface, false);
		// Losing the surface pauses the player at once, with no idling needed.
		assertFalse(player[0].isPlaying());
		surface(surface, true);
		// The new surface resumes playback only after the same one-second delay, and the loading
		// view is hidden again.
		idle(1000);
		assertTrue(player[0].isPlaying());
		assertEquals(View.GONE, video.findViewById(R.id.loading_view).getVisibility());
	}
}
