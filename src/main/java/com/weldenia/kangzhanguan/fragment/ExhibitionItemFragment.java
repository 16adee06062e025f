/*
 * Shows one exhibition image chosen by the index argument. A tap fetches that part's zip URL from
 * the server. The flow runs initDownload, then NetDataGetAsyncTask, then downldView, which
 * downloads the zip with AsyncZipFileHasProgress. loadData then opens ExhibitionListActivity with
 * the resulting path. A LoadingDialog covers the URL request and is dismissed in both result
 * paths.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.ExhibitionListActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import url.util.UrlControlUtil;

public class ExhibitionItemFragment extends BaseFragment {

	private ImageView image;
	private int index;
	protected LoadingDialog loadingDialog;
	protected MapHelper jsonHelper;
	protected Map<String, Object> resultMap;
	private NetDataGetAsyncTask dataGetAsyncTask;

	/**
	 * Static factory; it stores the index in the arguments that initData requires.
	 */
	public static ExhibitionItemFragment getInstance(int index) {

		ExhibitionItemFragment fragment = new ExhibitionItemFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initData() {
		super.initData();
		Bundle bundle = getArguments();
		// Arguments are read without a null check, so the fragment must be created through
		// getInstance.
		index = bundle.getInt("index");
		initDialog();
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.exhibition_item_fragment, container,
				false);
	}

	@Override
	protected void initView(View view) {

		image = (ImageView) view.findViewById(R.id.imgeView);
		setImage();
	}

	@Override
	protected void initWidgetActions() {

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Index 0, the preface image, requests part id 9; any other index requests its own
				// id, e.g. index 3 sends id=3.
				if (index != 0) {
					initDownload(index);
					
				} else {
					
					initDownload(9);
					
				}

			}

		});
	}

	protected void setImage() {
		// Indexes 0 to 8 each have a drawable; any other index leaves the ImageView without an
		// image.
		switch (index) {
		case 0:
			image.setImageResource(R.drawable.perface_img);
			break;
		case 1:
			image.setImageResource(R.drawable.exhibitions_first);
			break;
		case 2:
			image.setImageResource(R.drawable.exhibitions_second);
			break;
		case 3:
			image.setImageResource(R.drawable.exhibitions_third);
			break;
		case 4:
			image.setImageResource(R.drawable.exhibitions_forth);
			break;
		case 5:
			image.setImageResource(R.drawable.exhibitions_fifth);
			break;
		case 6:
			image.setImageResource(R.drawable.exhibitions_six);
			break;
		case 7:
			image.setImageResource(R.drawable.exhibitions_seven);
			break;
		case 8:
			image.setImageResource(R.drawable.exhibitions_eight);
			break;

		default:
			break;
		}

	}

	/**
	 * The parameter hides the field, so the id sent to the server is also passed as "index" to
	 * ExhibitionListActivity; for the preface, that is 9.
	 */
	protected void initDownload(final int index) {
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String url = getString(R.string.base_url) + getString(R.string.dowload_exhibition_part);
				
				
		// Gives, for id 3, the base URL followed by "id=3&timestamp=" with no timestamp value.
		url+="id="+index+"&timestamp=";
		jsonHelper = new MapHelper(mContext);
		jsonHelper.update(url, reqMap);
		dataGetAsyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		// netData passes netType 1 and localData passes 0; downldView uses this to decide whether
		// to show download progress.
		dataGetAsyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {

			@Override
			public void netData(Object object) {

				downldView(object,1,index);

			}

			@Override
			public void localData(Object object) {

				downldView(object,0, index);
			}

			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					
					loadingDialog.dismiss();
				}
				// Uses the application context for both the message lookup and the toast.
				Toast.makeText(mContext.getApplicationContext(), ErrorCodeUtil.convertErrorCode(mContext.getApplicationContext(),errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			
			loadingDialog.show();
		}

	}

	protected void downldView(Object result,int netType,
			final int index) {
		// The initial value is always overwritten below before it is used.
		boolean showProgress=true;
		if (loadingDialog != null && loadingDialog.isShowing()) {

			loadingDialog.dismiss();
		}
		
		Map<String, Object> tempMap = (Map<String, Object>) result;
		// The response must contain isSuccess, since its toString is read without a check.
		if (((Map<String, Object>) result).get("isSuccess").toString()
				.equals("false")) {
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();

		} else {

			// A successful response without a url gets the same "no data" message as a failure.
			if (tempMap.get("url") == null) {
				Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
			} else {
				// 获取需要下载的zip的地址
				String zipUrl = UrlControlUtil.getInstance(mContext).replaceUrl(
						tempMap.get("url").toString());
				Log.e("TAGuRL", zipUrl);
				AsyncZipFileHasProgress asyncZipFileHasProgress = new AsyncZipFileHasProgress(
						mContext, zipUrl);
				// Both downloaded and downloadFinshed open the list with the path; error and
				// cancel do nothing.
				asyncZipFileHasProgress.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {

					@Override
					public void error() {

					}

					@Override
					public void downloaded(String path) {

						loadData(path, index);

					}

					@Override
					public void cancel() {

					}

					@Override
					public void downloadFinshed(String path) {
						loadData(path, index);
					}
				});
				//查看是否需要进度条
				if(netType==1){
					showProgress = true;
				}else{
					showProgress = false;
				}
				// Progress is shown only when the zip URL came from the network (netType 1); a
				// cached response downloads without it.
				asyncZipFileHasProgress.showDownloadDialog(showProgress);
			}

		}

	
	}

	protected void loadData(String path, int index2) {
		// Forwards to imageClick with the arguments in swapped order.
		imageClick(index2, path);
	}

	private void imageClick(int index, String path) {
		Intent intent = new Intent();
		intent.setClass(mContext, ExhibitionListActivity.class);

		intent.putExtra("index", index);
		intent.putExtra("path", path);
		intent.putExtra("from", "exhibition");
		// Starts the activity through the fragment's context, set in BaseFragment.initData.
		mContext.startActivity(intent);

	}

	protected void initDialog() {
		// Same setup as in AdviceFragment: created once, not cancelable by outside touch, Back
		// cancels, and all keys are consumed.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(mContext, R.style.my_dialog);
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
