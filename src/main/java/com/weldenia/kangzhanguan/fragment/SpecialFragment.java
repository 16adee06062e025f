/*
 * Loads the list of special topics from the server into a pull-to-refresh list and opens
 * SpecialListActivity for a tapped row. initWidgetActions sends the first request, and each pull
 * refresh sends it again. updatView rebuilds the rows from the "data" array of the result, whether
 * it came from the network or the cache.
 */
package com.weldenia.kangzhanguan.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.SpecialListActivity;
import com.weldenia.kangzhanguan.adapter.SpecialListAdapter;
import com.weldenia.kangzhanguan.model.SpecialItemModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

public class SpecialFragment extends BaseFragment implements
		XListView.IXListViewListener {

	private XListView listView;
	private SpecialListAdapter adapter;
	/**
	 * One buffer that each result clears and refills before it is passed to adapter.refresh.
	 */
	private List<SpecialItemModel> list = new ArrayList<SpecialItemModel>();
	private Map<String, Object> resultMap = new HashMap<String, Object>();
	private NetDataGetAsyncTask asyncTask;
	private MapHelper jsonHelper;
	private LoadingDialog loadingDialog;

	@Override
	protected void initData() {
		super.initData();
		initDialog();
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.special_fragment, container, false);
	}

	@Override
	protected void initView(View view) {
		listView = (XListView) view.findViewById(R.id.listView);
		adapter = new SpecialListAdapter(mContext, TAG);
		listView.setAdapter(adapter);
		// Only pull-to-refresh is enabled, so onLoadMore stays empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setFooterDividersEnabled(false);
	}

	@Override
	protected void initWidgetActions() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped row's model comes from the ViewHolder that SpecialListAdapter stored
				// as the row view's tag.
				SpecialListAdapter.ViewHolder holder = (SpecialListAdapter.ViewHolder) view.getTag();
				SpecialItemModel model = holder.model;
				Intent intent = new Intent(mContext, SpecialListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("model", model);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		initNet();
	}

	/**
	 * All parameters travel in the URL and the request map stays empty. Network and cached results
	 * both go to updatView, while errors hide the loading dialog, end the refresh animation and
	 * show the mapped error text.
	 */
	protected void initNet() {
		jsonHelper = new MapHelper(mContext);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String reqUrl = getString(R.string.base_url)
				+ getString(R.string.special_list);
		reqUrl += "timestamp=";
		jsonHelper.update(reqUrl, reqMap);
		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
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
				listView.stopRefresh();
				Toast.makeText(
						mContext,
						ErrorCodeUtil.convertErrorCode(mContext,
								errorModel.getErrorCode()), Toast.LENGTH_LONG)
						.show();

			}
		});
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}

	}

	protected void updatView(Object result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Dropping the dialog here means later pull refreshes show no loading dialog, because
		// initDialog runs only from initData.
		loadingDialog = null;
		listView.stopRefresh();

		resultMap = (Map<String, Object>) result;
		list.clear();
		// Without a "data" entry it returns before adapter.refresh is called.
		if (resultMap.get("data") == null) {
			return;
		}
		// Each entry must carry id, image_list and name.
		List<Map<String, Object>> l = (List<Map<String, Object>>) resultMap.get("data");
		for (int i = 0; i < l.size(); i++) {
			Map<String, Object> m = l.get(i);
			SpecialItemModel model = new SpecialItemModel();
			model.setId(m.get("id").toString());
			model.setImage_list(m.get("image_list").toString());
			model.setName(m.get("name").toString());
			list.add(model);
		}
		adapter.refresh(list);
	}

	/**
	 * Builds the dialog once; the back key cancels it, and onKey consumes every key event by
	 * returning true.
	 */
	protected void initDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(mContext, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && loadingDialog != null) {
						loadingDialog.cancel();
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		initNet();
	}

	@Override
	public void onLoadMore() {
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Lets the adapter free the bitmaps it loaded.
			adapter.recycleBitmaps();
		}
		if (asyncTask!=null) {
			asyncTask = null;
		}
	}
}
