/*
 * Shows a video introduction screen whose image is resized to a 72:49 aspect ratio once it has a
 * width, and whose play button opens VedioPlayActivity with no extras. initNet requests a video
 * address through MapHelper and DataAsyncTaskGet while a non-cancelable loading dialog is shown.
 * On success it opens the same player with the address in the "url" extra. On failure it shows a
 * toast. initDialog, run from initData, builds that dialog once, and initNet shows it only if it
 * already exists.
 */
package com.weldenia.kangzhanguan.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.VedioPlayActivity;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.DataAsyncTaskGet;
import netlib.util.ErrorCodeUtil;

public class VideoIntroduceFragment extends BaseFragment{
	private View playBut;
	private ImageView imageView;
	private LoadingDialog loadingDialog;
	private MapHelper jsonHelper;
	private DataAsyncTaskGet asyncTask;
	private String video_url;
	@Override
	protected void initData() {
		super.initData();
		initDialog();
	}
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_introduce_fragment,container, false);
	}

	@Override
	protected void initView(View view) {
		playBut = view.findViewById(R.id.play_but);
		imageView = (ImageView)view.findViewById(R.id.image);
	}
	
	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// 按 72:49 的宽高比设置图片高度
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)imageView.getLayoutParams();
				param.width = imageView.getWidth();
				// Integer arithmetic multiplies before dividing, so a width of 720 gives 720*49/72
				// = 490.
				param.height =imageView.getWidth()*49/72;
				imageView.setLayoutParams(param);
				// Removing the listener keeps the resize to one pass, since setLayoutParams
				// triggers another layout that would otherwise call this again.
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		playBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,VedioPlayActivity.class);
				startActivity(intent);
			}
		});
	}

	protected void initNet() {
		Map<String,String> map = new HashMap<String, String>();
		jsonHelper = new MapHelper(mContext);
		// The endpoint is the base_url string resource followed by the get_video resource, with an
		// empty parameter map.
		String url = getString(R.string.base_url) +getString(R.string.get_video);
		jsonHelper.update(url, map);
		asyncTask = new DataAsyncTaskGet(TAG, jsonHelper);
		asyncTask.excute(new DataAsyncTaskGet.DataBack() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void netData(Object object) {
				// Both the success and error paths dismiss the dialog before doing anything else.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Map<String, Object> map = (Map<String, Object>) object;
				Log.e("result", "" + map);
				// Only the string "true" counts as success; any other value dismisses the dialog
				// and does nothing more.
				if( map.get("isSuccess").toString().equals("true")){
					video_url = map.get("url").toString();
					Intent intent = new Intent(mContext, VedioPlayActivity.class);
					intent.putExtra("url", video_url);
					startActivity(intent);
					// The task reference is cleared only on success; after an error the finished
					// task stays referenced.
					asyncTask = null;
				}
			}
			
				@Override
				public void errorData(ErrorModel errorModel) {
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					Toast.makeText(mContext, ErrorCodeUtil.convertErrorCode(
							mContext, errorModel.getErrorCode()),
							Toast.LENGTH_LONG).show();
				}
			});
		// The dialog is shown after the request has been handed off, and only if initDialog
		// already created it.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
			}
	}
	
	protected void initDialog(){
		if(loadingDialog == null){
			loadingDialog = new LoadingDialog(mContext,R.style.my_dialog);
			// With cancel disabled, the back key cannot close the dialog by default. The key
			// listener below closes it explicitly instead.
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && loadingDialog != null){
						loadingDialog.cancel();
					}
					// Returning true consumes every key while the dialog is shown, not just back.
					return true;
				}
			});
		}
	}
}
