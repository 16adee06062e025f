/*
 * Scans QR codes through the camera preview, matches the decoded text against entry ids in the
 * bundled exhibitions list, and, once the user confirms, fetches a zip address, downloads the zip
 * and opens the detail screen. The camera opens in onResume when the surface already exists, and
 * otherwise in surfaceCreated. onPause stops the decode handler and closes the driver. The handler
 * passes each decoded code to handleDecode. Failure paths schedule restart_preview after 5000 ms
 * through that handler. initDownload and loadData share the model field: the first sets its id and
 * the second fills in the rest before it is handed to the detail activity.
 */
package com.weldenia.kangzhanguan.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldenia.kangzhanguan.ExhibitionsListDetailActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.model.ExhibitionGroupModel;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.util.ResourceUtil;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.zxing.camera.CameraManager;
import com.weldenia.zxing.decoding.InactivityTimer;
import com.weldenia.zxing.decoding.QrCodeFragmentHandler;
import com.weldenia.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import url.util.UrlControlUtil;

/**
 * 扫描二维码的类
 * 
 */
public class QrScanFragment extends BaseFragment implements SurfaceHolder.Callback {

	/**
	 * Created by initCamera once the camera opens and set to null in onPause; while it is null,
	 * restartPreviewLater schedules nothing and getHandler returns null.
	 */
	private QrCodeFragmentHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Records whether the preview surface exists, so onResume can open the camera at once instead
	 * of waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	private LoadingDialog loadingDialog;
	private ResourceUtil resourceUtil;
	private MapHelper jsonHelper;
	/**
	 * Reused across scans: initDownload sets its id, and loadData overwrites the other fields
	 * before the model is sent to the detail screen.
	 */
	private ExhibitionsModel model = new ExhibitionsModel();
	private NetDataGetAsyncTask asyncTask;
	private SurfaceView surfaceView;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qr_scan_fragment, container, false);
	}

	@Override
	protected void initView(View view) {
		// CameraManager is initialized here, before onResume and onPause reach it through
		// CameraManager.get().
		CameraManager.init(getActivity().getApplication());
		viewfinderView = (ViewfinderView) view
				.findViewById(R.id.viewfinder_view);
		resourceUtil = ResourceUtil.getInstance(mContext);
		initDialog();
		hasSurface = false;
		inactivityTimer = new InactivityTimer(getActivity());
		surfaceView = (SurfaceView) view.findViewById(R.id.preview_view);
		// Resizes the preview once after its first layout: width becomes 4/3 and height 16/9 of
		// the measured width, so a view 720 pixels wide becomes 960 by 1280; the listener then
		// removes itself so the resize does not repeat.
		surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView
								.getLayoutParams();
						params.width = surfaceView.getWidth() * 4 / 3;
						params.height = surfaceView.getWidth() * 16 / 9;
						surfaceView.setLayoutParams(params);
						surfaceView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	@Override
	protected void initWidgetActions() {

	}

	
	/**
	 * Receives each decoded code and beeps and vibrates first. On a match it asks whether to open
	 * that exhibition group. Cancelling, or finding no match, hides the loading dialog and
	 * restarts the preview after 5000 ms, while confirming calls initDownload.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = result.getText();
		Log.e("result","result"+resultString);

		// An empty result shows a toast and restarts the preview after 5000 ms.
		if (resultString.equals("")) {
			Toast.makeText(mContext, "Scan failed!", Toast.LENGTH_SHORT).show();
			restartPreviewLater();
		}else if (!resultString.equals("")&&resultString!=null) {
			if (loadingDialog != null & !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			// This local model shadows the field and holds only the id, name, index and image
			// taken from the bundled list.
			final ExhibitionGroupModel model = doSerach(resultString);
			Log.e("TAG", "" + model);
			// doSerach returns a model whose id is null when no entry matches, which selects the
			// "not found" branch.
			if (model.getId() != null) {
				new AlertDialog.Builder(mContext)
						.setTitle("系统提示")
						.setMessage("是否跳转到展览组：  " + model.getName())
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										if (loadingDialog != null
												&& loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
										handler.sendEmptyMessageDelayed(
												R.id.restart_preview, 5000);
									}
								})
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The index goes into the download URL; the id is kept for
										// reading the unpacked data afterwards.
										initDownload(model.getId(), model.getIndex());
									}
								}).show();
			} else {
				Toast.makeText(mContext, "未找到相关数据！", Toast.LENGTH_SHORT).show();
				//重置预览
				handler.sendEmptyMessageDelayed(R.id.restart_preview, 5000);
				if(loadingDialog!=null&&loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
		} 
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder =surfaceView.getHolder();
		// With a live surface the camera opens now; otherwise the callback registered below opens
		// it in surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {

			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// initCamera passes these null values to any handler it creates.
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		// The beep is turned off in silent or vibrate ringer modes, but vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null) {
			// Stops decoding before the camera driver closes, and clearing the field makes
			// initCamera build a fresh handler on the next resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * If opening the camera throws, it returns without creating a handler, so no decoding runs
	 * until the camera opens again.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new QrCodeFragmentHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only for the first callback on a new surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume wait for a new surface before opening the camera.
		hasSurface = false;

	}

	 
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	 
	/**
	 * Null while paused or after the camera failed to open.
	 */
	public Handler getHandler() {
		return handler;
	}

	 
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Creates the player at most once. On an IOException the field goes back to null, so
	 * playBeepSoundAndVibrate plays no sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}

	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(
					Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Reads the bundled exhibitions list and searches the lists stored under the "data" keys "0"
	 * to "8" for an entry whose id equals the scanned text; each of those keys must be present.
	 * The break exits only the current group's list, so later groups are still searched and a
	 * later match overwrites the fields. It returns a model with a null id when nothing matches.
	 */
	protected ExhibitionGroupModel doSerach(String id) {
		ResourceUtil resourceUtil = ResourceUtil.getInstance(mContext);
		String result = resourceUtil.readTextFileFromRawResourceId(mContext,
				R.raw.exhibitions_list);
		Gson gson = new Gson();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = gson.fromJson(result,
				new TypeToken<Map<String, Object>>() {
				}.getType());
		ExhibitionGroupModel model = new ExhibitionGroupModel();
		for (int j = 0; j < 9; j++) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			l = (List<Map<String, Object>>) ((Map<String, Object>) dataMap
					.get("data")).get("" + j);
			for (int k = 0; k < l.size(); k++) {
				if (id.equals(l.get(k).get("id").toString())) {
					if (l.get(k).get("id").toString()
							.equals(id)) {
						Map<String, Object> map = new HashMap<String, Object>();
						map = l.get(k);
						model.setName(map.get("name").toString());
						if (map.get("image")!=null) {
							model.setImage(map.get(
									"image").toString());
						}
						model.setId(map.get("id").toString());
						// The index is copied as text and later sent as the download URL's id
						// parameter.
						model.setIndex(map.get("index")
								.toString());
						break;
					}
				}
			}
		}
		return model;
	}

	/**
	 * Asks the server for the group's zip address by index, with every parameter in the URL and an
	 * empty request map. Network results reach downldView with netType 1 and cached results with
	 * 0. Errors hide the loading dialog, show the mapped message and restart the preview.
	 */
	protected void initDownload(String id, String index) {
		model.setId(id);
		final String ids = id;
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String url = getString(R.string.base_url)
				+ getString(R.string.dowload_exhibition_part);
		// For example, index 3 appends "id=3&timestamp=".
		url += "id=" + index + "&timestamp=";
		jsonHelper = new MapHelper(mContext);
		jsonHelper.update(url, reqMap);
		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		asyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {

			@Override
			public void netData(Object object) {
				downldView(object, 1, ids);
			}

			@Override
			public void localData(Object object) {
				downldView(object, 0, ids);
			}

			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(
						mContext,
						ErrorCodeUtil.convertErrorCode(mContext,
								errorModel.getErrorCode()), Toast.LENGTH_LONG)
						.show();
				restartPreviewLater();
			}
		});
		// The loading dialog appears after the request starts, and each callback path hides it.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Restarts the scan after 5000 ms, as after an unknown code. A paused screen has no handler
	 * and restarts the preview when it resumes.
	 */
	private void restartPreviewLater() {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, 5000);
		}
	}

	/**
	 * Expects a map with "isSuccess" and "url". If isSuccess is "false" or url is missing, a toast
	 * is shown, nothing is downloaded and the preview restarts after 5000 ms.
	 */
	protected void downldView(Object result, int netType, String id) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Log.e("re", "" + result);
		// Convert result to map
		final String ids = id;
		Map<String, Object> tempMap = (Map<String, Object>) result;
		// Determine whether the data is normal
		if (((Map<String, Object>) result).get("isSuccess").toString()
				.equals("false")) {
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
			restartPreviewLater();
		} else if (tempMap.get("url") == null) {
			Log.e("Tag", "执行到这里");

			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
			restartPreviewLater();
		} else {
			// The server's URL goes through UrlControlUtil.replaceUrl before the download starts.
			String zipUrl = UrlControlUtil.getInstance(mContext).replaceUrl(
					tempMap.get("url").toString());
			AsyncZipFileHasProgress asyncZipFileHasProgress = new AsyncZipFileHasProgress(
					mContext, zipUrl);
			asyncZipFileHasProgress
					.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {

						// Both completion callbacks hand the reported path to loadData with the
						// same id.
						@Override
						public void downloaded(String path) {
							loadData(path, ids);
						}

						@Override
						public void downloadFinshed(String path) {
							loadData(path, ids);
						}

						@Override
						public void cancel() {
							restartPreviewLater();
						}

						@Override
						public void error() {
							Toast.makeText(mContext, R.string.error_net,
									Toast.LENGTH_SHORT).show();
							restartPreviewLater();
						}
					});
			// Network data (netType 1) passes true to showDownloadDialog, and cached data passes
			// false.
			asyncZipFileHasProgress.showDownloadDialog(netType == 1 ? true
					: false);
		}
	}

	/**
	 * Reads the unpacked data for the id from path and copies it into the shared model, then
	 * starts ExhibitionsListDetailActivity with the model under "model" and the path under "path".
	 * The keys name, image_detail, desc and hasAudio must be present, with hasAudio a Boolean, and
	 * each list item needs all five item keys.
	 */
	protected void loadData(String path, String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> dataMap = resourceUtil.readMap(mContext, path, id);
		map = (Map<String, Object>) dataMap.get("data");
		model.setName(map.get("name").toString());
		model.setImageDetail(map.get("image_detail")
				.toString());
		model.setDesc(map.get("desc").toString());
		model.setHasAudio((Boolean) map.get("hasAudio"));
		// audio stays null when it is missing or empty, and the item list stays empty without a
		// list, instead of keeping an earlier scan's values.
		model.setAudio(null);
		if (map.get("audio") != null
				&& !map.get("audio").equals("")) {
			model.setAudio(map.get("audio").toString());
		}
		List<ExhibitionsItemModel> itemModels = new ArrayList<ExhibitionsItemModel>();
		model.setModel(itemModels);
		if (map.get("list") != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) map
					.get("list");
			for (int i = 0; i < list.size(); i++) {
				ExhibitionsItemModel itemModel = new ExhibitionsItemModel();
				Map<String, Object> item = list.get(i);
				itemModel.setItemName(item.get("item_name")
						.toString());
				itemModel.setItemImageList(item.get(
						"item_image_list").toString());
				itemModel.setItemImageDetail(item.get(
						"item_image_detail").toString());
				itemModel.setItemDetail(item.get(
						"item_detail").toString());
				itemModel.setItemImageLarge(item.get(
						"item_image_large").toString());
				itemModels.add(itemModel);
			}
			model.setModel(itemModels);
		}
		 if (model != null) {
			Intent intent = new Intent();
			intent.setClass(mContext, ExhibitionsListDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("model", model);
			intent.putExtra("path", path);
			intent.putExtras(bundle);
			startActivity(intent);
		} 

	}

	/**
	 * Builds the loading dialog only once. It is not cancelable, but the back key cancels it
	 * explicitly, and onKey returns true so every key event is consumed.
	 */
	protected void initDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(mContext, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& loadingDialog != null) {
						loadingDialog.cancel();
					}
					return true;
				}
			});
		}
	}

}
