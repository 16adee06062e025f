/*
 * Plays a bundled asset video full-screen in landscape on a SurfaceView, with a play button, time
 * label and seek bar in an overlay that hides itself after ten seconds. onResume registers the
 * surface callback. surfaceCreated shows the loading text and posts VEDIO_PREPARE a second later,
 * and that message calls playPrepra to create or reattach the MediaPlayer and starts the progress
 * loop. The VEDIO_PLAY message reposts itself every 500 ms to update the bar and time, until
 * VEDIO_STOP, VEDIO_FINISH, a drag on the seek bar or surface loss removes it. isPlaying is shared
 * by the button, seek bar, surface and completion paths.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class VedioPlayActivity extends BaseActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	private MediaPlayer mPlayer;
	private SurfaceView videoView;
	// Set by the button, playPrepra and completion; surfaceDestroyed and playPrepra read it to
	// decide whether to pause or resume.
	private boolean isPlaying = false;
	private int videoWidth, videoHeight;
	private View playLayout;
	// Assigned in onResume; playPrepra hands it to the player as the display.
	private SurfaceHolder holder;
	// Message codes for the handler below. VEDIO_FINISH and VEDIO_STOP both just end the progress
	// loop.
	private static final int LAYOUT_DIMISSION = 1;
	private static final int LAYOUT_VISIBLE = 2;
	private static final int VEDIO_PLAY = 3;
	private static final int VEDIO_FINISH = 4;
	private static final int VEDIO_STOP = 5;
	private static final int VEDIO_PREPARE = 6;
	private ImageView playBut;
	private TextView time, load;
	private SeekBar playBar;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LAYOUT_DIMISSION:
				// isShown also checks the parents, so an overlay that is already hidden is left
				// alone.
				if (playLayout.isShown()) {
					playLayout.setVisibility(View.GONE);
				}
				break;
			case LAYOUT_VISIBLE:
				playLayout.setVisibility(View.VISIBLE);
				break;
			case VEDIO_PLAY:
				if (mPlayer != null) {
					playBar.setProgress(mPlayer.getCurrentPosition());
					time.setText(ShowTime(mPlayer.getCurrentPosition()) + "/"
							+ ShowTime(mPlayer.getDuration()));
				}
				// Reposts itself even when mPlayer is null, so the loop runs until some path
				// removes VEDIO_PLAY.
				handler.sendEmptyMessageDelayed(VEDIO_PLAY, 500);
				break;
			case VEDIO_FINISH:
				handler.removeMessages(VEDIO_PLAY);
				break;
			case VEDIO_STOP:
				handler.removeMessages(VEDIO_PLAY);
				break;
			case VEDIO_PREPARE:
				playPrepra();
				handler.sendEmptyMessage(VEDIO_PLAY);
				handler.removeMessages(LAYOUT_DIMISSION);
				// The pending hide is removed before a new one is posted, so only the latest
				// ten-second timer is left.
				handler.sendEmptyMessageDelayed(LAYOUT_DIMISSION, 10 * 1000);
				setPlayBg();
				break;
			}
		}
	};

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		// 设置全屏
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.vedio_play_activity);
		load = (TextView) findViewById(R.id.loading_view);
		videoView = (SurfaceView) this.findViewById(R.id.video);
		playLayout = this.findViewById(R.id.play_layout);
		time = (TextView) this.findViewById(R.id.time);
		playBut = (ImageView) this.findViewById(R.id.play_but);
		// isPlaying is still false here, so the button starts with the start image.
		setPlayBg();
		playBar = (SeekBar) findViewById(R.id.vedio_seekbar);
	}

	@Override
	protected void initWidgetActions() {
		playBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPlaying) {
					// the player is released after completion and created lazily
					if (mPlayer == null) {
						playPrepra();
					} else {
						mPlayer.start();
					}
					isPlaying = true;
					handler.sendEmptyMessage(VEDIO_PLAY);
					handler.removeMessages(LAYOUT_DIMISSION);
					handler.sendEmptyMessageDelayed(LAYOUT_DIMISSION, 10 * 1000);
				} else {
					isPlaying = false;
					// Stopping the loop freezes the bar at the paused position, and dropping the
					// pending hide keeps the overlay up while paused.
					mPlayer.pause();
					handler.sendEmptyMessage(VEDIO_STOP);
					handler.removeMessages(LAYOUT_DIMISSION);
				}
				setPlayBg();
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap toggles the overlay; showing it schedules a hide ten seconds later.
				if (playLayout.isShown()) {
					handler.sendEmptyMessage(LAYOUT_DIMISSION);
				} else {
					handler.sendEmptyMessage(LAYOUT_VISIBLE);
					handler.sendEmptyMessageDelayed(LAYOUT_DIMISSION, 10 * 1000);
				}
			}
		});
		playBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The player seeks only while playing, and the progress loop restarts after the
				// jump.
				if (isPlaying) {
					mPlayer.seekTo(seekBar.getProgress());
					handler.sendEmptyMessage(VEDIO_PLAY);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the loop so its updates don't move the thumb while the user drags it.
				handler.removeMessages(VEDIO_PLAY);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	// Builds and starts the player when none exists. prepare() blocks, so the duration is known
	// for setMax. Any exception is just printed and the loading text stays visible. An existing
	// player only gets the current surface.
	private void playPrepra() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			try {
				mPlayer.reset();
				AssetFileDescriptor fd = getAssets().openFd("video/test.mp4");
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				mPlayer.setDisplay(holder);
				mPlayer.prepare();
				mPlayer.setOnBufferingUpdateListener(this);
				mPlayer.setOnPreparedListener(this);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				time.setText(ShowTime(mPlayer.getCurrentPosition()) + "/"
						+ ShowTime(mPlayer.getDuration()));
				playBar.setMax(mPlayer.getDuration());
				playBar.setProgress(mPlayer.getCurrentPosition());
				mPlayer.setOnCompletionListener(this);
				mPlayer.start();
				isPlaying = true;
				setPlayBg();
				load.setVisibility(View.GONE);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Back from the background: the player gets the new surface and goes on if it played.
			mPlayer.setDisplay(holder);
			load.setVisibility(View.GONE);
			if (isPlaying) {
				mPlayer.start();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("mediaPlayer", "surface surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		load.setVisibility(View.VISIBLE);
		// One second later; surfaceDestroyed removes this message if the surface goes away first.
		handler.sendEmptyMessageDelayed(VEDIO_PREPARE, 1 * 1000);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("mediaPlayer", "surface surfaceDestroyed");
		// Nothing plays or waits to start without the surface; the prepare step that
		// surfaceCreated sends resumes on the new one.
		handler.removeMessages(VEDIO_PREPARE);
		handler.removeMessages(VEDIO_PLAY);
		if (isPlaying) {
			mPlayer.pause();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("activity1", "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("activity2", "onResume");
		// Taken on each resume, so the callback is registered again whenever the screen returns.
		holder = videoView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// 监听屏幕方向
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		// 检测实体键盘的状态：推出或者合上
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("MediaPlayer", "onPrepared");
		// A zero width or height means the size is unknown, and then the surface keeps its own
		// size.
		videoWidth = mPlayer.getVideoWidth();
		videoHeight = mPlayer.getVideoHeight();
		if (videoHeight != 0 && videoWidth != 0)
			holder.setFixedSize(videoWidth, videoHeight);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mPlayer != null) {
			// The released player is dropped, so the next play tap builds a new one through
			// playPrepra.
			mPlayer.release();
			mPlayer = null;
		}
		isPlaying = false;
		handler.sendEmptyMessage(VEDIO_FINISH);
		// Same image setPlayBg picks when isPlaying is false.
		playBut.setBackgroundResource(R.drawable.vedio_start_img);
	}

	protected void setPlayBg() {
		playBut
				.setBackgroundResource(isPlaying ? R.drawable.audio_player_pause_img
						: R.drawable.vedio_start_img);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.e("percent", percent + "mp" + mp.isLooping());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending progress and prepare messages are removed so neither runs against the released
		// player.
		handler.removeMessages(VEDIO_PLAY);
		handler.removeMessages(VEDIO_PREPARE);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@SuppressLint("DefaultLocale")
	protected String ShowTime(int time) {
		int hour = (time / 1000) / 60 / 60;
		int minute = (time / 1000) / 60 % 60;
		int second = (time / 1000) % 60;
		if (hour == 0) {
			return String.format("%02d:%02d", minute, second);
		} else {
			return String.format("%01d:%02d:%02d", hour, minute, second);
		}
	}
}
