/*
 * Shows a pull-to-refresh list of cultural products fetched with a GET request. initNet builds the
 * request in a MapHelper and runs it through NetDataGetAsyncTask, and both the network and the
 * local result go to updataView. updataView closes the loading dialog, stops the refresh header
 * and hands the response's "data" list to the adapter. A pull on the list calls initNet again. The
 * dialog is created in initData and shown only for the first load, because updataView drops it
 * afterwards.
 */
package com.weldenia.kangzhanguan;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import com.weldenia.kangzhanguan.adapter.CulturalProductListAdapter;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

public class CulturalProductsActivity extends BaseActivity implements XListView.IXListViewListener {
	
	private TopBarTitleBackView topBar;
	private XListView listView;
	private CulturalProductListAdapter adapter;
	private LoadingDialog loadingDialog;
	/**
	 * Recreated on each initNet call and holds the URL and parameters for that request.
	 */
	private MapHelper jsonHelper;
	/**
	 * Replaced by the response's own "data" list after a successful result rather than filled item
	 * by item.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private Map<String, Object> resultMap = new HashMap<String, Object>();
	private NetDataGetAsyncTask asyncTask;
	
	@Override
	protected void initData() {
		initDialog();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.cultural_product_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.cultural_product));
		topBar.setBackground(R.drawable.title_bg_trans);
		listView = (XListView) findViewById(R.id.listView);
		adapter = new CulturalProductListAdapter(this, TAG);
		listView.setAdapter(adapter);
		// Load-more is switched off, so only onRefresh is ever driven by the list and onLoadMore
		// stays empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setFooterDividersEnabled(false);
	}

	@Override
	protected void initWidgetActions() {
		initNet();
	}
	
	

	/**
	 * 获取文化产品的网络数据
	 */
	protected void initNet() {
		// Stays empty; the request carries everything in its URL.
		HashMap<String, String> reqMap = new HashMap<String, String>();
		jsonHelper = new MapHelper(this);
		String url = getString(R.string.base_url) + getString(R.string.get_cultural_product) +
				"timestamp=";
		jsonHelper.update(url, reqMap);

		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		
		// Network and cached results both go through updataView. An error closes the dialog and
		// the pull-to-refresh header and shows the converted error code.
		asyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {
			
			@Override
			public void netData(Object object) {
				updataView(object);
			}
			
			@Override
			public void localData(Object object) {
				updataView(object);
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				listView.stopRefresh();
				Toast.makeText(CulturalProductsActivity.this, 
						ErrorCodeUtil.convertErrorCode(CulturalProductsActivity.this, 
								errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
		
		// After the first result loadingDialog is null, so later refreshes skip this and run
		// without a dialog.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void updataView(Object object) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Clearing the reference makes every later show and dismiss check fail, which limits the
		// dialog to the first load.
		loadingDialog = null;
		// 刷新结束
		listView.stopRefresh();
		if (object != null) {
			resultMap = (Map<String, Object>) object;
			list.clear();
			// The adapter is refreshed only when both the "isSuccess" key and the "data" value are
			// non-null; the value of isSuccess itself is not read.
			if(resultMap.get("isSuccess")!=null)
			{
				if(resultMap.get("data")!=null)
				{
					list = (List<Map<String, Object>>) resultMap.get("data");
					adapter.refresh(list);
				}
			}
		}
	}
	
	protected void initDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			// setCancelable(false) is set above, so the back key is handled here instead: it
			// cancels the dialog, and returning true consumes every key while the dialog has
			// focus.
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null){
			// Releases the adapter's bitmaps when the screen goes away.
			adapter.recycleBitmaps();
		}
	}

	@Override
	public void onRefresh() {		
		initNet();
	}

	@Override
	public void onLoadMore() {
		
	}

	

}
