/*
 * Shows the detail screen for one exhibition group: the model, asset directory and origin come
 * from intent extras, and initView fills the name, description, page counter, pager and large
 * image from them. Audio playback shares mPlayer, isPlaying and position with a Handler that polls
 * progress every 500 ms through message 0 and resets the bar through message 2. Like and favourite
 * status is fetched by GetMrakData when the widgets are wired. mark and removeMarkPraise post
 * changes, and updateView reads each success reply according to doWhat, which must name the
 * pending action before the reply arrives.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.util.SaveResourceImgToSDCardUtil;
import com.weldenia.kangzhanguan.view.AudioPlayPopupWindow;
import com.weldenia.kangzhanguan.view.SharePagePopupWindow;
import com.weldenia.kangzhanguan.view.TopBarExhibitionTitleView;
import com.weldenia.kangzhanguan.widget.MyViewPager;
import com.weldenia.kangzhanguan.widget.PagerContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.DataAsyncTaskGet;
import netlib.net.DataAsyncTaskPool;
import netlib.net.DataJsonAsyncTask;
import netlib.util.ErrorCodeUtil;
import netlib.util.ImageUtil;

import selbedex.weixin.WeixinUtil;

/**
 * 
 * 功能描述:展览组单项组展览页（展览组的易览）
 *
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ExhibitionsListDetailActivity extends NetBaseActivity {
	private ImageView imageView,praise,colection;
	private TextView name, desc, num,currentTime,totalTime;
	private MyViewPager listView;
	private SeekBar audioSeekBar;
	private TopBarExhibitionTitleView topBar;
	private PagerContainer container;
	private View layout, playBut,tapLayout,timeLayout;
	private Bitmap mBitmap;
	// Starts as an empty model and is replaced only when initData finds a "model" extra.
	private ExhibitionsModel model = new ExhibitionsModel();
	// Null means there is no prepared player; it is released and nulled on completion, on a failed
	// prepare, when fast-forward passes the end during playback, and on destroy.
	private MediaPlayer mPlayer = null;
	// Drives the play button image and decides whether seek-bar, forward and rewind changes are
	// applied to the player or only stored in position.
	private boolean isPlaying = false;
	private AudioPlayPopupWindow popupWindow;
	private SharePagePopupWindow sharePagePopupWindow;
	private WeixinUtil weixinUtil;
	// position is the playback offset in milliseconds, kept so that play resumes there; doWhat is
	// 1 for like, 2 for favourite and 3 for removing a like.
	private int position = 0,doWhat=1;
	// path is the directory that the image and audio file names are joined to with "/"; a non-null
	// from changes the back behaviour; url is the link sent in WeChat shares.
	private String path,from,numText,id,url="http://www.exhibit-guide.example/";
	// Handler message code that reloads the like and favourite status.
	private static final int GETMARK=12;
	private boolean isCollection,isPraise;
	private DataAsyncTaskGet asyncTaskGet;

	@Override
	protected void initData() {
		super.initData();
		// Each extra overwrites its field only when present, and id is set only when a model extra
		// exists.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getSerializable("model") != null) {
				model = (ExhibitionsModel) bundle.getSerializable("model");
				id=model.getId();
			}
			if (bundle.getString("path") != null) {
				path = bundle.getString("path");
			}
			if (bundle.getString("from") != null) {
				from = bundle.getString("from");
			}
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.exhibitions_list_detail_activity);
		imageView = (ImageView) findViewById(R.id.imageView);
		// The drawing cache is enabled so that the Sina share can copy the image as it is shown.
		imageView.setDrawingCacheEnabled(true);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		num = (TextView) findViewById(R.id.num);
		listView = (MyViewPager) findViewById(R.id.listView);
		audioSeekBar = (SeekBar) findViewById(R.id.audio_seekbar);
		topBar = (TopBarExhibitionTitleView) findViewById(R.id.titleView);
		topBar.setTitleText(getString(R.string.exhibitions_list_detail));
		topBar.setBackgroundResource(R.drawable.title_bg_untrans);
		currentTime=(TextView) findViewById(R.id.current_time);
		totalTime=(TextView) findViewById(R.id.total_time);
		layout=findViewById(R.id.layout);
		container=(PagerContainer)findViewById(R.id.pager_container);
		timeLayout=findViewById(R.id.time_layout);
		tapLayout=findViewById(R.id.tap_layout);
		praise=(ImageView) findViewById(R.id.praise);
		colection=(ImageView) findViewById(R.id.collection);
		weixinUtil=new WeixinUtil(this);
		// The seek bar stays inert until the audio button first opens the player.
		audioSeekBar.setEnabled(false);
		audioSeekBar.setClickable(false);
		audioSeekBar.setFocusable(false);
		// 填充数据
		name.setText(model.getName());
		desc.setText(model.getDesc());
		// 加载数据
		listView.initViewPager(TAG, model.getModel(), path);
		// Page counter built from the zero-based current item, e.g. item 0 of 5 shows "1/5".
		numText=(listView.getCurrentItem() + 1) + "/"+ model.getModel().size();
		num.setText(numText);
		//加载大图
		Bitmap bitmap = ImageUtil.getBitmapFromMedia(this, path+ "/"+model.getImageDetail(), 720, 436);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void initWidgetActions() {
		topBar.setBackClickListener(new TopBarExhibitionTitleView.BackClickListener() {

			@Override
			public void Click() {
				Log.e("TAG", ""+from);
				// When a "from" extra was given, back opens ExhibitionActivity at index 0 with a
				// slide-right transition instead of only finishing.
				if(from!=null){
					Intent intent=new Intent();
					intent.setClass(ExhibitionsListDetailActivity.this, ExhibitionActivity.class);
					intent.putExtra("index", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					finish();
				}else{
				finish();
				}
			}
		});
		
		
		// The status request runs here, after initView has found praise and colection, so its
		// callback can set their icons.
		GetMrakData();
		// 大图片加载
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						@SuppressWarnings("deprecation")
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
						lp.width = imageView.getWidth();
						// Keeps a 180:109 aspect ratio, e.g. a 720 px wide view gets (720 * 109) /
						// 180 = 436 px height, matching the decode size.
						lp.height = (imageView.getWidth() * 109) / 180;
						imageView.setLayoutParams(lp);
						// Removed after the first layout pass so that the resize does not run
						// again on every layout.
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		// 设置viewpager界面变化监听
		container.setOnPagerChangeListener(new PagerContainer.OnPagerChangeListener() {

			@Override
			public void OnPageChange(int id) {
				// id is the zero-based page, so page 2 of 5 shows "3/5".
				numText=(id+1)+"/"+model.getModel().size();
				num.setText(numText);
			}

		});

		// 播放声音
		findViewById(R.id.audio).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without audio only a toast is shown, and the seek bar stays disabled.
				if(!model.isHasAudio()){
					Toast.makeText(ExhibitionsListDetailActivity.this, "该展览组尚未提供语音！", Toast.LENGTH_LONG).show();
				}else{
					playAnim();
					popupWindow=new AudioPlayPopupWindow();
					popupWindow.ShowPopupWindow(ExhibitionsListDetailActivity.this, v, layout);
					playBut=popupWindow.PlayBut();
					popupWindow.setAudioControlerListener(new AudioPlayPopupWindow.AudioControlerListener() {

						@Override
						public void audioRewindListener() {
							audioRewind();
						}
						
						@Override
						public void popupWindowDimiss() {
							stopAnim();
						}

						@Override
						public void audioPlayButListener(View playButView) {
							playBut=playButView;
							// The button image is set from isPlaying before startPlay toggles it:
							// pausing shows the start image and starting shows the pause image.
							setPlayButBg(playBut);
							startPlay();
						}

						@Override
						public void audioForwardListener() {
							audioForward();
						}

						@Override
						public void dismissWindow() {
							stopAnim();
							popupWindow.dismissWindow();
						}
						
					});
					audioSeekBar.setEnabled(true);
					audioSeekBar.setClickable(true);
					audioSeekBar.setFocusable(true);
					// The player is created only if none exists, and startPlay runs only when not
					// already playing, because startPlay would otherwise pause.
					initMediaPlayer();
					if(!isPlaying){
						startPlay();
					}
					timeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// 进度条监听
		audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While paused the chosen offset is only stored in position, and the next
				// startPlay seeks to it.
				if (isPlaying) {
					mPlayer.seekTo(seekBar.getProgress());
					handler.sendEmptyMessage(0);
				}
				position = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Polling stops during a drag so that the 500 ms update does not move the thumb
				// under the finger.
				handler.removeMessages(0);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		// 分享
		findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sharePagePopupWindow=new SharePagePopupWindow();
						sharePagePopupWindow.ShowPopupWinddow(ExhibitionsListDetailActivity.this, v, layout);
						sharePagePopupWindow.setShareListener(new SharePagePopupWindow.ShareListener() {
							
							@Override
							public void onClickTencent() {
								sharePagePopupWindow.dismissWindow();
								// WeChat shares send a saved copy of the default share drawable,
								// not the exhibit image; this callback differs from onClickWeixin
								// only in the final flag.
								String imagepath=SaveResourceImgToSDCardUtil.getInstance(ExhibitionsListDetailActivity.this)
										.saveBitmap(R.drawable.share_default,"2.png");
								weixinUtil.sendWeb(ExhibitionsListDetailActivity.this, "中国人民抗日战争纪念馆手机导览",
										"【中国抗战馆】上线啦！赶快下载将展览带回家",
										imagepath, url, false);
							}
							
							@Override
							public void onClickSina() {
								// Copies the cached rendering so that later redraws of the view do
								// not change the saved file.
								mBitmap = Bitmap.createBitmap(imageView
										.getDrawingCache());
								String ImagePath = SaveResourceImgToSDCardUtil.getInstance(
												ExhibitionsListDetailActivity.this).saveBitmap(
												mBitmap, "sina_share.png");
								Intent intent = new Intent(
										ExhibitionsListDetailActivity.this,
										ShareActivity.class);
								// The share text is the name and description joined by "\n\r".
								intent.putExtra("content", model
										.getName() + "\n\r" + model.getDesc());
								intent.putExtra("path", ImagePath);
								startActivity(intent);
								sharePagePopupWindow.dismissWindow();
							}
							
							@Override
							public void onClickWeixin() {
								sharePagePopupWindow.dismissWindow();
								String imagepath=SaveResourceImgToSDCardUtil.getInstance(ExhibitionsListDetailActivity.this)
										.saveBitmap(R.drawable.share_default,"2.png");
								weixinUtil.sendWeb(ExhibitionsListDetailActivity.this, "中国人民抗日战争纪念馆手机导览",
										"【中国抗战馆】上线啦！赶快下载将展览带回家",
										imagepath, url, true);
							}
						});
					}
				});
		findViewById(R.id.praise).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The like button toggles: with no like it posts one (doWhat 1), otherwise it
				// removes it (doWhat 3).
				if(!isPraise)
				{
					doWhat=1;
				mark(1);
				}else{
					doWhat=3;
					removeMarkPraise();
				}
			}
		});
		findViewById(R.id.collection).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Favourite is add-only; once isCollection is true, clicks do nothing.
				if(!isCollection)
				{
				mark(2);
				doWhat=2;
				}
			}
		});

	}

	// With an existing player this toggles between pause and resume, and resume seeks to the saved
	// position before starting. With no player it builds one, returns if prepare failed, then
	// starts and seeks.
	private void startPlay() {
		if(mPlayer!=null){
		if(mPlayer.isPlaying()){
			isPlaying = false;
			mPlayer.pause();
			handler.removeMessages(0);
		}else{
			isPlaying = true;
			mPlayer.seekTo(position);
			mPlayer.start();
			handler.sendEmptyMessage(0);
		}
		}else{
			initMediaPlayer();
			// 音频加载失败时不播放
			if(mPlayer==null){
				return;
			}
			isPlaying = true;
			mPlayer.start();
			mPlayer.seekTo(position);
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * 设置播放按钮背景
	 */
	private void setPlayButBg(View playBut){
		// Shows the start image while isPlaying is true, which matches the call before startPlay
		// flips the state.
		playBut.setBackgroundResource(isPlaying ? R.drawable.audio_player_start_img
				: R.drawable.audio_player_pause_img);
	}


	// Does nothing if a player exists. prepare is synchronous, and the seek bar max is set to the
	// duration so that progress is in milliseconds.
	protected void initMediaPlayer() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(path + "/" + model.getAudio());
				mPlayer.prepare();
				totalTime.setText(ShowTime(mPlayer.getDuration()));
				currentTime.setText(ShowTime(position));
				audioSeekBar.setMax(mPlayer.getDuration());
				audioSeekBar.setProgress(mPlayer.getCurrentPosition());
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// On completion the player is released, so the next play builds a fresh
						// one from offset 0.
						if (mPlayer != null) {
							mPlayer.release();
							mPlayer = null;
						}
						// 将进度条归零并重设为播放状态
						handler.sendEmptyMessage(2);
						position = 0;
						isPlaying = false;
						playBut.setBackgroundResource(R.drawable.audio_player_start_img);
					}
				});
				mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.i("MediaPlayer", "Error on Listener, what:  "
								+ what + ">>>>>extra: " + extra);
						// Returning false means Android then calls the completion listener, which
						// releases the player and resets the bar.
						return false;
					}
				});
			} catch (IOException e) {
				// Nulling the player here lets startPlay see the failure and return without
				// playing.
				isPlaying = false;
				mPlayer.release();
				mPlayer = null;
				Toast.makeText(getApplicationContext(), "播放失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stopPlay() {
		// Polling stops first so that message 0 does not read a released player.
		handler.removeMessages(0);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// If the player was released, polling stops and the button returns to the start
				// image.
				if (mPlayer == null) {
					handler.removeMessages(0);
					if(playBut!=null){
					playBut.setBackgroundResource(R.drawable.audio_player_start_img);
					}
					break;
				}
				audioSeekBar.setProgress(mPlayer.getCurrentPosition());
				currentTime.setText(ShowTime(mPlayer.getCurrentPosition()));
				// Each poll also stores the offset, so a later pause and resume continue from it.
				position = mPlayer.getCurrentPosition();
				// Reposts itself, giving a 500 ms progress loop until it is removed or finds no
				// player.
				handler.sendEmptyMessageDelayed(0, 500);
				break;
			case 1:
				handler.removeMessages(0);
				break;
			case 2:
				audioSeekBar.setProgress(0);
				currentTime.setText(ShowTime(0));
				isPlaying=false;
				handler.removeMessages(0);
				break;
			case GETMARK:
				GetMrakData();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player when the screen is destroyed and stops the progress updates.
		stopPlay();
	}
	
	protected void playAnim() {
		// Slides the tap layout right by its own width, then hides it; stopAnim slides it back and
		// shows it.
		TranslateAnimation tapAnim=new TranslateAnimation(0, tapLayout.getWidth(), 0, 0);
		tapAnim.setDuration(500);
		tapAnim.setStartOffset(100);
		tapLayout.startAnimation(tapAnim);
		tapLayout.setVisibility(View.INVISIBLE);
	}
	
	protected void stopAnim() {
		TranslateAnimation tapAnim=new TranslateAnimation( tapLayout.getWidth(),0, 0, 0);
		tapAnim.setDuration(500);
		tapAnim.setStartOffset(10);
		tapLayout.startAnimation(tapAnim);
		tapLayout.setVisibility(View.VISIBLE);
	}
	
	protected String  ShowTime(int position) {
		// Formats milliseconds as mm:ss, e.g. 125000 gives "02:05"; minutes are not capped, so
		// 3,700,000 gives "61:40".
		int minute=position/1000/60;
		int second=(position/1000)%60;
		return String.format("%02d:%02d", minute,second);						
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 *音频的快进显示
	 */
	protected void audioForward() {
		if(mPlayer!=null){
		// Steps 5 s forward. Reaching or passing the duration wraps to 0, e.g. at 57000 of 60000
		// the new 62000 becomes 0; if playing, the player is released so the next play starts
		// fresh.
		position+=5000;
		if(position>=mPlayer.getDuration()){
			position=0;
			if(isPlaying){
				handler.removeMessages(0);
				mPlayer.release();
				mPlayer=null;
				isPlaying=false;
				playBut.setBackgroundResource(R.drawable.audio_player_start_img);
			}
		}
		audioSeekBar.setProgress(position);
		currentTime.setText(ShowTime(position));
		// isPlaying is false after the release above, so the null player is never seeked.
		if(isPlaying){
			mPlayer.seekTo(position);
			handler.sendEmptyMessage(0);
		}
		}
	}

	/**
	 * 音频的倒退
	 */
	protected void audioRewind() {
		if(mPlayer!=null){
		// Steps 5 s back and clamps at 0, e.g. 3000 becomes -2000 and then 0.
		position-=5000;
		if(position<=0){
			position=0;
		}
		audioSeekBar.setProgress(position);
		currentTime.setText(ShowTime(position));
		if(isPlaying){
			mPlayer.seekTo(position);
			handler.sendEmptyMessage(0);
		}
		}
	}

	@Override
	protected void updateView(Object dataObject, int type) {
		// An ErrorModel is shown as a toast; otherwise the reply map's "isSuccess" is compared as
		// text with "true", and doWhat picks which icon and flag change.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (dataObject != null) {
			if (dataObject instanceof ErrorModel) {
				ErrorModel error = (ErrorModel) dataObject;
				Toast.makeText(this,ErrorCodeUtil.convertErrorCode(this,error.getErrorCode()),
					Toast.LENGTH_SHORT).show();
			}else{
				Map<String,Object>map=(Map<String,Object>)dataObject;
				if(map.get("isSuccess").toString().equals("true")){
					if(doWhat==1){
						praise.setImageResource(R.drawable.praise_pressed_img);
						isPraise=true;
						Toast.makeText(this, "点赞成功！", Toast.LENGTH_SHORT).show();
					}else if(doWhat==2){
						colection.setImageResource(R.drawable.colection_pressed_img);
						isCollection=true;
						Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
					}else if(doWhat==3){
						praise.setImageResource(R.drawable.praise_img_selector);
						isPraise=false;
					}
				}
			}	
		}
	}

	public void GetMrakData() {
		// The loading dialog is closed in the callbacks, but when the data is null it stays open.
		if (loadingDialog != null&&!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		Log.e("TAG", "  执行到这里！！");
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String reqUrl = getString(R.string.base_url)+getString(R.string.get_mark);
		// Parameters go in the query string, so reqMap is sent empty; type is always 1.
		reqUrl+="openId="+IMEI+"&id="+id+"&type="+1;
		jsonHelper = new MapHelper(this);
		asyncTaskGet = new DataAsyncTaskGet(TAG, jsonHelper);
		jsonHelper.update(reqUrl, reqMap);
		asyncTaskGet.excute(new DataAsyncTaskGet.DataBack() {
			
			@Override
			public void netData(Object data) {
				if(data!=null){
				// The reply map must hold Boolean values under "isCollection" and "isPraise"; both
				// icons are set from them.
				isCollection=(Boolean) (((Map<String, Object>) data).get("isCollection"));
				setColection(isCollection);
				isPraise=(Boolean) (((Map<String, Object>) data).get("isPraise"));
				setPraise(isPraise); 
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				}
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(
						ExhibitionsListDetailActivity.this,
						ErrorCodeUtil.convertErrorCode(
								ExhibitionsListDetailActivity.this,
								errorModel.getErrorCode()), Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * 设置是否点赞了
	 * @param isPraise
	 */
	protected void setPraise(boolean isPraise) {
		if(isPraise){
			praise.setImageResource(R.drawable.praise_pressed_img);
		}else{
			praise.setImageResource(R.drawable.praise_img_selector);
		}
	}
	
	/**
	 * 设置是否进行了收藏
	 * @param isColection
	 */
	protected void setColection(boolean isColection) {
		if(isColection){
			colection.setImageResource(R.drawable.colection_pressed_img);
		}else{
			colection.setImageResource(R.drawable.colection_img_selector);
		}
	}

	/**
	 * 点赞和收藏
	 */
	public void mark(int pos) {
		// pos 1 posts to the like endpoint and pos 2 to the favourite endpoint; any other value
		// leaves reqUrl null.
		HashMap<String,String>reqMap=new HashMap<String,String>();
		reqMap.put("openId", IMEI);
		reqMap.put("id", id);
		reqMap.put("type", "1");
		String reqUrl=null;
		if(pos==1){
		reqUrl=getString(R.string.base_url)+getString(R.string.mark_like);
		}else if(pos==2){
			reqUrl=getString(R.string.base_url)+getString(R.string.mark_favourite);
		}
		jsonHelper=new MapHelper(this);
		jsonHelper.update(reqUrl, reqMap);
		dataPool = new DataAsyncTaskPool();
		asyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
		dataPool.execute(asyncTask, TO_SERVER);
	}

	protected void removeMarkPraise() {
		HashMap<String,String>reqMap=new HashMap<String,String>();
		reqMap.put("openId", IMEI);
		reqMap.put("id", id);
		reqMap.put("type", "1");
		String reqUrl=getString(R.string.base_url)+getString(R.string.remove_like);
		// Unlike mark, this reuses the existing jsonHelper and dataPool fields instead of creating
		// new ones.
		jsonHelper.update(reqUrl, reqMap);
		asyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
		dataPool.execute(asyncTask, TO_SERVER);
	}
}
