/*
 * Shows a pull-to-refresh list of advice items whose source depends on the tab index. Index 0
 * loads the news list; 1 and 2 load the favourites of type 2 and 3 for this device's IMEI. initNet
 * builds a GET request, and NetDataGetAsyncTask hands the cached or network result to updatView,
 * which rebuilds the shared list and refreshes the adapter. A tap opens AdviceDetailActivity. A
 * long press on a favourites tab confirms removal; removeFavourite then posts in TO_SERVER mode,
 * and updateView drops the row on success. One LoadingDialog, created in initData, is shown around
 * each request and dismissed in every result callback.
 */
package com.weldenia.kangzhanguan.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.AdviceDetailActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.adapter.AdviceListAdapter;
import com.weldenia.kangzhanguan.constant.GetDataModeCostant;
import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.helper.DataServiceHelper;
import netlib.model.ErrorModel;
import netlib.net.DataAsyncTaskPool;
import netlib.net.DataJsonAsyncTask;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;
import netlib.util.PhoneUtil;

public class AdviceFragment extends BaseFragment implements
		XListView.IXListViewListener, GetDataModeCostant {

	private XListView listView;
	private AdviceListAdapter adapter;
	
	/**
	 * Backing rows for the adapter; updatView replaces its contents on each load, and updateView
	 * removes single entries from it.
	 */
	private List<AdviceItemModel> list = new ArrayList<AdviceItemModel>();
	private int index;
	private String IMEI;
	private LoadingDialog loadingDialog;
	private Map<String, Object> resultMap;
	private MapHelper jsonHelper;
	private DataJsonAsyncTask dataJsonAsyncTask;
	private DataAsyncTaskPool dataPool;
	private DataServiceHelper dataServiceHelper;
	private NetDataGetAsyncTask asyncTask;

	/**
	 * Returns a new fragment, not this one, with the tab index stored under "index" for initData
	 * to read back.
	 */
	public AdviceFragment getInstance(int index) {
		AdviceFragment fragment = new AdviceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initData() {
		super.initData();
		Bundle bundle = getArguments();
		// Without arguments, index stays 0, so the fragment behaves as the news tab.
		if (bundle != null) {
			index = bundle.getInt("index");
		}
		// The IMEI serves as the openId in both the favourites query and the removal request.
		IMEI = PhoneUtil.getIMEI(mContext);
		initDialog();

	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.advice_fragment, container, false);
	}

	@Override
	protected void initView(View view) {
		listView = (XListView) view.findViewById(R.id.listView);
		// Pull-up loading is off and onLoadMore does nothing, so only a pull-down refresh reloads
		// the list.
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setXListViewListener(this);
		adapter = new AdviceListAdapter(mContext,TAG);
	
		listView.setAdapter(adapter);
		// The first load starts as soon as the views exist, before initWidgetActions runs.
		initNet();
	}

	@Override
	protected void initWidgetActions() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter stores a ViewHolder as each row's tag, and holder.model is the item
				// that row shows.
				AdviceListAdapter.ViewHolder holder = (AdviceListAdapter.ViewHolder) view.getTag();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("model", holder.model);
				// The detail screen gets type "3" for tabs 0 and 2 and type "2" for tab 1.
				if ( index==0 || index == 2) {
					intent.putExtra("type", "3");
				} else {
					intent.putExtra("type", "2");
				}
				intent.putExtras(bundle);
				intent.setClass(mContext, AdviceDetailActivity.class);

				startActivity(intent);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long arg3) {
				// Removal is offered only on the favourites tabs; the news tab ignores long
				// presses.
				if(index!=0){
					final AdviceListAdapter.ViewHolder holder = (AdviceListAdapter.ViewHolder) view.getTag();
					 
					new AlertDialog.Builder(mContext).setTitle("系统提示")
							.setMessage("你确定要删除该收藏吗？")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).setPositiveButton("确认", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, int which) {
									String id = holder.model.getId();
									
									 // The raw list-view position is passed through; updateView
									 // turns it into a list index.
									 removeFavourite(id, position, dialog);
									
								}
							}).show();
					
					
						
				}
				// The favourite tabs consume the long press, so the delete dialog opens without the
				// item click; on the news tab the list can still treat the touch as a click.
				return index != 0;
			}
		});
	}

	@Override
	public void onRefresh() {

		initNet();
	}

	@Override
	public void onLoadMore() {

	}

	public void initNet() {

		jsonHelper = new MapHelper(mContext);
		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		// An index outside 0 to 2 matches no branch below, so reqUrl keeps its initial value.
		String reqUrl = null;
		if (index == 0) {
			reqUrl = getString(R.string.base_url)
					+ getString(R.string.get_news_list);

		} else if (index == 1) {
			reqUrl = getString(R.string.base_url)
					+ getString(R.string.favourite_list) + "openId=" + IMEI
					+ "&type=2";

		} else if (index == 2) {
			reqUrl = getString(R.string.base_url)
					+ getString(R.string.favourite_list) + "openId=" + IMEI
					+ "&type=3";

		}
		// Every URL ends with "&timestamp=" and no value after it.
		reqUrl += "&timestamp=";
		jsonHelper.update(reqUrl, reqMap);
		// Network and local results both go to updatView, so cached and fresh data render the same
		// way.
		asyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {

			@Override
			public void netData(Object object) {
				updatView(object);
			}

			@Override
			public void localData(Object object) {
				updatView(object);
			}

			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The pull header is reset on failure too, so the list does not stay in its
				// refreshing state.
				listView.stopRefresh();
				Toast.makeText(
						mContext,
						ErrorCodeUtil.convertErrorCode(mContext,
								errorModel.getErrorCode()), Toast.LENGTH_LONG)
						.show();
			}
		});
		// The dialog is shown after the task starts; each callback above dismisses it.
		if (loadingDialog != null && !loadingDialog.isShowing()) {

			loadingDialog.show();
		}
	}

	protected void updatView(Object object) {

		resultMap = (Map<String, Object>) object;
		Log.e("result", "" + object);
		// The pull header is reset before parsing, whatever the response contains.
		listView.stopRefresh();
		if (resultMap != null) {

			if (resultMap.get("data") != null) {
				List<Map<String, Object>> l = (List<Map<String, Object>>) resultMap
						.get("data");

				// Clearing first makes a refresh replace the rows instead of appending to them.
				list.clear();
				for (int i = 0; i < l.size(); i++) {
					AdviceItemModel model = new AdviceItemModel();
					Map<String, Object> m = l.get(i);
					// Each item map must hold id, title, summary, release_time and source_from,
					// since each is read with toString.
					model.setId(m.get("id").toString());
					if (index == 0) {
						model.setName(m.get("title").toString());
					} else {
						model.setName(m.get("title").toString());
					}

					model.setSummary(m.get("summary").toString());
					model.setReleaseTime(m.get("release_time").toString());
					model.setSourceFrom(m.get("source_from").toString());
					// An absent or empty image_list leaves the model's image list unset.
					if (m.get("image_list") != null
							&& !m.get("image_list").equals("")) {
						model.setImageList(m.get("image_list").toString());
					}

					list.add(model);
				}

				adapter.refresh(list);

			} else if (resultMap.get("isSuccess").toString().equals("false")) {
				list.clear();
				adapter.refresh(list);
			}

		}

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 取消收藏操作
	 * @param id
	 * @param position 
	 */
	protected void removeFavourite(final String id, final int position, final DialogInterface dialog) {
		
		HashMap<String,String> reqMap = new HashMap<String, String>();
		reqMap.put("openId", IMEI);
		reqMap.put("id", id);
		// type is index plus one, so tab 1 sends "2" and tab 2 sends "3", matching the type used
		// in initNet's URLs.
		reqMap.put("type", ""+(index+1));
		jsonHelper = new MapHelper(mContext);
		String url = getString(R.string.base_url) + getString(R.string.remove_favourite);
		
		jsonHelper.update(url, reqMap);
		
		// A new pool, helper and task are built for each removal; the fields only hold the latest
		// ones.
		dataPool = new DataAsyncTaskPool();
		
		dataServiceHelper = new DataServiceHelper() {
			
			@Override
			public void preExecute() {
				
				if (loadingDialog != null && !loadingDialog.isShowing()) {

					loadingDialog.show();
				}
			}
			
			@Override
			public void postExecute(String TAG, Object result, Object... params) {
				// params[0] is read as the request mode; updateView receives it but does not
				// branch on it.
				int mode = (Integer) params[0];
				updateView(result, mode,dialog, position);
			}
			
			@Override
			public Object doInBackground(Object... params) {
				return null;
			}
		};
		dataJsonAsyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);

		dataPool.execute(dataJsonAsyncTask, TO_SERVER);
	}

	protected void updateView(Object result, int mode, DialogInterface dialog,
			int position) {

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		Log.e("result", "" + result);
		// On an ErrorModel, only a toast is shown and the list is left unchanged.
		if (result instanceof ErrorModel) {
			ErrorModel errorModel = (ErrorModel) result;
			Toast.makeText(
					mContext,
					ErrorCodeUtil.convertErrorCode(mContext,
							errorModel.getErrorCode()), Toast.LENGTH_SHORT)
					.show();
		} else {

			Map<String, Object> map = (Map<String, Object>) result;
			// Only an isSuccess of "true" removes the row; any other value changes nothing and
			// shows nothing.
			if (map.get("isSuccess").toString().equals("true")) {
				
				// The list index is one less than the list-view position: the item at position 1
				// removes list.get(0).
				list.remove(position-1);
				adapter.refresh(list);
				// The confirm dialog is cancelled only after a successful removal.
				dialog.cancel();
				Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
			
			}

		}

	}

	/**
	 * load dialog used to show progress
	 */
	protected void initDialog() {
		// Created only once; setCancelable(false) blocks dismissal by outside touches, and the key
		// listener lets Back cancel it instead.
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
					// Returning true consumes every key while the dialog is up, so Back is the
					// only key with an effect.
					return true;
				}
			});
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter !=null){
			// The adapter releases its bitmaps when the fragment is destroyed.
			adapter.recycleBitmaps();
		}
		
	}

}
