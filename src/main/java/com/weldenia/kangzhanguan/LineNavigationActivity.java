/*
 * Shows a zoomable map whose overlay image follows four toggle buttons, and turns a tap on a map
 * area into a download of that area's exhibition package. A tap opens two linked popups, and
 * acting on either one calls initDownload, which fetches a JSON map for the area. downldView then
 * reads its "url" and hands it to a zip downloader, and when the files are ready loadData opens
 * ExhibitionListActivity with the area index and folder path. The four state flags are shared by
 * the button handlers and setImage, and loadingDialog is shown and hidden across the request
 * callbacks.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.view.LineNavigationPopupWindow;
import com.weldenia.kangzhanguan.view.LineNavigationTextPopupWindow;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.gestureimage.GestureImageView;

import java.util.HashMap;
import java.util.Map;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import url.util.UrlControlUtil;

@SuppressLint("NewApi")
public class LineNavigationActivity extends BaseActivity {

	private TopBarTitleBackView topBar;
	/**
	 * 卫生间
	 */
	private Button washroom;
	/**
	 * 出入口
	 */
	private Button enterExit;
	/**
	 * 休息点
	 */
	private Button rest;
	/**
	 * 参观线路
	 */
	private Button route;
	private GestureImageView map;
	/**
	 * Each flag records whether its button is selected; together they choose the map drawable in
	 * setImage, and all start unselected, so the first image is map_0_0_0_0.
	 */
	private boolean washroomState = false;
	private boolean enterExitState = false;
	private boolean restState = false;
	private boolean routeState = false;
	/**
	 * Centre of the tapped area's rectangle, used as the anchor point for both popups.
	 */
	private int x;
	private int y;
	/**
	 * Both popups are created anew on each tap; imageClick dismisses both after opening the
	 * exhibition list.
	 */
	private LineNavigationPopupWindow window;
	private LineNavigationTextPopupWindow window2;
	/**
	 * Built once by initDialog; shown while a request runs and dismissed by errorData or
	 * downldView.
	 */
	protected LoadingDialog loadingDialog;
	private NetDataGetAsyncTask dataGetAsyncTask;
	protected Map<String, Object> resultMap;
	protected MapHelper jsonHelper;

	@Override
	protected void initData() {

		initDialog();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.line_navigation_activity);

		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.line_navigation));
		topBar.setBackground(R.drawable.more_top_bar_bg);

		washroom = (Button) findViewById(R.id.washroom);
		enterExit = (Button) findViewById(R.id.enter_exit);
		rest = (Button) findViewById(R.id.rest);
		route = (Button) findViewById(R.id.route);
		map = (GestureImageView) findViewById(R.id.map);
		// Draws the initial map for the all-off flag state before any button is pressed.
		setImage();
	}

	@Override
	protected void initWidgetActions() {
		// Each of the four buttons toggles its own flag, restyles itself to match and redraws the
		// map, so the buttons act independently and any combination is allowed.
		washroom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				washroomState = !washroomState;
				setButtonBackground(washroomState, washroom);
				setImage();
			}
		});

		enterExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterExitState = !enterExitState;
				setButtonBackground(enterExitState, enterExit);
				setImage();
			}
		});
		rest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restState = !restState;
				setButtonBackground(restState, rest);
				setImage();
			}
		});
		route.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				routeState = !routeState;
				setButtonBackground(routeState, route);
				setImage();
			}
		});
		map.setOnSingleTapListener(new GestureImageView.OnSingleTapListener() {

			@Override
			public void onSingleTap(final int postion, Rect rect) {
				x = rect.centerX();
				y = rect.centerY();
				Log.e(TAG,"x===" + x + ">>>y>>>>" + y);
				// Two popups are shown for the same tapped position. Each one's dismiss listener
				// closes the other, so they close as a pair, and a click on either starts the same
				// download.
				window = new LineNavigationPopupWindow();
				window.showWindow(LineNavigationActivity.this, postion,
						map, x, y ,topBar);
				window2 = new LineNavigationTextPopupWindow();
				window2.showWindow(LineNavigationActivity.this, postion, map, x, y ,topBar);
				window.SetDimissionListener(new LineNavigationPopupWindow.DimissionListener() {
					@Override
					public void Dimiss() {
						window2.dismissWindow();
					}
				});
				window.setClickListener(new LineNavigationPopupWindow.PopupWindowListener() {
					@Override
					public void ClickEvent() {
						initDownload(postion);
					}
				});
				window2.SetDimissionListener(new LineNavigationTextPopupWindow.DimissionListener() {
					@Override
					public void Dimiss() {
						window.dismissWindow();
					}
				});
				window2.setTextClickListener(new LineNavigationTextPopupWindow.TextClickListener() {
					@Override
					public void onClick() {
						initDownload(postion);
					}
				});
			}
		});
	}

	protected void setButtonBackground(boolean state, Button button) {
		if (state) {
			button.setBackgroundResource(R.drawable.line_navigation_btn_select);
		} else {
			button.setBackgroundResource(R.drawable.line_navigation_btn_normal);
		}
	}

	/**
	 * Builds the drawable name from the flags in the order washroom, entrance/exit, rest, route;
	 * for example, washroom and route selected gives "map_1_0_0_1". One drawable per combination,
	 * sixteen in all, is looked up by name through resourceUtil.
	 */
	private void setImage() {
		String imaString = "map_" + (washroomState ? "1" : "0")
				+ "_"
				+ (enterExitState ? "1" : "0")
				+ "_"
				+ (restState ? "1" : "0")
				+ "_"
				+ (routeState ? "1" : "0");
		map.setImageResource(resourceUtil.getDrawableId(imaString));
	}

	/**
	 * Requests the package information for the tapped area; reqMap stays empty, so every parameter
	 * travels in the URL.
	 */
	protected void initDownload(final int index) {
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String url = getString(R.string.base_url)
				+ getString(R.string.dowload_exhibition_part);
		// The tapped area's index becomes the id query value; for example, index 3 gives
		// "...id=3&timestamp=".
		url = url + "id=" + index + "&timestamp=";
		jsonHelper = new MapHelper(this);
		jsonHelper.update(url, reqMap);
		dataGetAsyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		// The netData and localData callbacks both go to downldView and differ only in passing
		// netType 1 or 0.
		dataGetAsyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {

			@Override
			public void netData(Object object) {
				downldView(object, 1, index);

			}

			@Override
			public void localData(Object object) {
				downldView(object, 0, index);
			}

			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						ErrorCodeUtil.convertErrorCode(
								getApplicationContext(),
								errorModel.getErrorCode()), Toast.LENGTH_LONG).show();

			}
		});
		// The dialog is shown after the task is started; every callback path dismisses it if it is
		// showing.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * netType is 1 for a network result and 0 for a local one, and index is the tapped area.
	 * result must be a Map with an "isSuccess" entry; if that value reads "false", or there is no
	 * "url", a no-data toast is shown and nothing is downloaded.
	 */
	protected void downldView(Object result, int netType, final int index) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> tempMap = (Map<String, Object>) result;
		if (((Map<String, Object>) result).get("isSuccess").toString()
				.equals("false")) {
			Toast.makeText(LineNavigationActivity.this, "暂时没有数据！！！",
					Toast.LENGTH_SHORT).show();
			return;
		} else if (tempMap.get("url") == null) {
			Toast.makeText(LineNavigationActivity.this, "暂时没有数据！！！",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// The returned url is rewritten through UrlControlUtil before it reaches the zip
			// downloader.
			String url = UrlControlUtil.getInstance(this).replaceUrl(
					tempMap.get("url").toString());
			Log.e("TAGuRL", url);
			AsyncZipFileHasProgress asyncZipFileHasProgress = new AsyncZipFileHasProgress(
					LineNavigationActivity.this, url);
			asyncZipFileHasProgress
					.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {
						@Override
						public void error() {// 下载失败后回调

						}

						// downloaded and downloadFinshed both lead to loadData with the folder
						// name, so either completion path opens the exhibition list; error and
						// cancel do nothing.
						@Override
						public void downloaded(String dirName) {// 重新打开
							loadData(dirName, index);
						}

						@Override
						public void cancel() {

						}

						@Override
						public void downloadFinshed(String dirName) {// 下载完成后
							loadData(dirName, index);
						}
					});
			// The network/local choice becomes the boolean passed to showDownloadDialog.
			if (netType == 1) {
				asyncZipFileHasProgress.showDownloadDialog(true);
			} else {
				asyncZipFileHasProgress.showDownloadDialog(false);
			}
		}
	}

	
	protected void loadData(String path,int index) {
		imageClick(index, path);
	}
	
	/**
	 * Passes the area index, the unpacked folder path and the source tag "map" to
	 * ExhibitionListActivity, then closes both popups.
	 */
	private void imageClick(int id, String path) {
		Intent intent = new Intent();
		intent.setClass(this, ExhibitionListActivity.class);
		intent.putExtra("index", id);
		intent.putExtra("path", path);
		intent.putExtra("from", "map");
		startActivity(intent);
		window.dismissWindow();
		window2.dismissWindow();
	}
	
	/**
	 * Builds the dialog only once. Default back-key cancelling is switched off; instead the key
	 * listener cancels the dialog on back and returns true, so every key event that reaches the
	 * dialog is consumed.
	 */
	protected void initDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}
					}
					return true;
				}
			});
		}
	}
}
