/*
 * Lists the articles of one special topic: a header with the topic image, name and summary, then a
 * pull-to-refresh list of AdviceItemModel rows. The topic arrives in the "model" extra, and its id
 * builds the URL that initNet fetches through MapHelper and NetDataGetAsyncTask. Both cached and
 * network results go to updataView. It fills the header, copies the image and detail into the
 * shared model, and hands the rows to the adapter. A row tap opens AdviceDetailActivity, and a tap
 * on the header layout opens SpecialInfoDetailActivity with that same model. A loading dialog
 * covers each fetch, and any of the three callbacks dismisses it.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.adapter.AdviceListAdapter;
import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.model.SpecialItemModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.AsyncTaskLoaderImage;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

@SuppressLint("NewApi")
public class SpecialListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private TopBarTitleBackView topBar;
	private XListView listView;
	private LoadingDialog loadingDialog;
	private NetDataGetAsyncTask asyncTask;
	private MapHelper jsonHelper;
	private AdviceListAdapter adapter;
	/**
	 * Holds the last raw response; each updataView call replaces it.
	 */
	private Map<String, Object> resultMap = new HashMap<String, Object>();
	/**
	 * Reused across fetches: cleared and refilled on every updataView call, then passed to the
	 * adapter.
	 */
	private List<AdviceItemModel> list = new ArrayList<AdviceItemModel>();
	/**
	 * Shared with the header click listener, so the detail screen gets the image and detail that
	 * updataView writes into it.
	 */
	private SpecialItemModel model = new SpecialItemModel();
	private View headView;
	private ImageView imageView;
	private TextView name,  summary;
	private String id;
	private View layout, newNews;
	private Handler handler = new Handler();

	@Override
	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			model = (SpecialItemModel) bundle.getSerializable("model");
			// Copied out here because initNet builds the request URL from this id.
			id = model.getId();
		}
		// The dialog is built here, before initWidgetActions calls initNet, which shows it.
		initDialog();
	}

	@Override
	protected void initView() {
		this.setContentView(R.layout.special_list_activity);
		topBar = (TopBarTitleBackView) this.findViewById(R.id.titleView);
		topBar.SetTitle(model.getName());
		topBar.setBackground(R.drawable.title_bg_untrans);
		headView = LayoutInflater.from(this).inflate(
				R.layout.special_list_head_view, null);
		imageView = (ImageView) headView.findViewById(R.id.imageView);
		name = (TextView) headView.findViewById(R.id.name);
		summary = (TextView) headView.findViewById(R.id.summary);
		layout = headView.findViewById(R.id.special_layout);
		newNews = headView.findViewById(R.id.new_news);

		listView = (XListView) this.findViewById(R.id.listView);
		// The header is added before setAdapter below, the order ListView required on older
		// platform versions.
		listView.addHeaderView(headView);
		name.setText(model.getName());

		adapter = new AdviceListAdapter(this, TAG);
		listView.setAdapter(adapter);
		// Loading more is switched off, which is why onLoadMore is empty; only a pull-down refresh
		// fetches again.
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setXListViewListener(this);
	}

	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
								.getLayoutParams();
						params.width = imageView.getWidth();
						// 系数高度上的系数为23，宽度上的系数为36
						params.height = (imageView.getWidth() * 23) / 36;
						imageView.setLayoutParams(params);
						imageView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's ViewHolder is stored as the row's tag and carries the row's item
				// model.
				AdviceListAdapter.ViewHolder holder = (AdviceListAdapter.ViewHolder) view.getTag();
				Intent intent = new Intent(SpecialListActivity.this,
						AdviceDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("model", holder.model);
				intent.putExtra("type", "2");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpecialListActivity.this,
						SpecialInfoDetailActivity.class);
				Bundle bundle = new Bundle();
				// This is the shared field, so once a fetch has landed the detail screen shows the
				// fetched image and detail.
				bundle.putSerializable("model", model);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// setOnClickListener marks a view clickable even with a null listener, so these two views
		// take taps and do nothing with them.
		newNews.setOnClickListener(null);
		imageView.setOnClickListener(null);
		// The first fetch starts only after every listener is in place.
		initNet();
	}

	protected void initNet() {
		jsonHelper = new MapHelper(this);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String url = getString(R.string.base_url) + getString(R.string.topic);
		// The timestamp is left empty. For id "12" the URL ends with "id=12&timestamp=", and
		// reqMap carries no parameters.
		url += "id=" + id + "&timestamp=";
		jsonHelper.update(url, reqMap);
		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		asyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {

			@Override
			public void netData(Object object) {
				// Cached and fresh responses render through the same path.
				updataView(object);
			}

			@Override
			public void localData(Object object) {
				updataView(object);
			}

			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// On failure the current rows stay and only the refresh header is reset. The error
				// code is turned into a message by ErrorCodeUtil.
				listView.stopRefresh();
				Toast.makeText(SpecialListActivity.this, ErrorCodeUtil
						.convertErrorCode(SpecialListActivity.this,
								errorModel.getErrorCode()), Toast.LENGTH_LONG)
						.show();
			}
		});
		// The show check keeps a pull-to-refresh from calling show on a dialog that is already up.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void updataView(Object result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		listView.stopRefresh();
		// The result has to be a Map whose "data" entry is itself a Map.
		resultMap = (Map<String, Object>) result;
		// The list is emptied before the "data" check, so a response without "data" returns with
		// the list empty and adapter.refresh not called.
		list.clear();
		if (resultMap.get("data") == null)
			return;
		Map<String, Object> m = (Map<String, Object>) resultMap.get("data");
		// image, detail and summary here, and id, title, summary, release_time and source_from per
		// row, are read with toString, so each has to be present.
		String url = m.get("image").toString();
		loadImage(url, imageView);
		model.setImage(url);
		model.setDetail(m.get("detail").toString());
		summary.setText(m.get("summary").toString());
		List<Map<String, Object>> l = (List<Map<String, Object>>) m
				.get("list");
		for (int i = 0; i < l.size(); i++) {
			// This local shadows the model field. It is one row's AdviceItemModel, not the topic.
			AdviceItemModel model = new AdviceItemModel();
			Map<String, Object> map = l.get(i);
			model.setId(map.get("id").toString());
			model.setName(map.get("title").toString());
			model.setSummary(map.get("summary").toString());
			model.setReleaseTime(map.get("release_time").toString());
			model.setSourceFrom(map.get("source_from").toString());
			// image_list is optional. It is set only when present and not equal to "".
			if(map.get("image_list")!=null&&!map.get("image_list").equals("")){
				model.setImageList(map.get("image_list").toString());
			}
			list.add(model);
		}
		// The same list instance goes to the adapter on every refresh.
		adapter.refresh(list);
	}

	private void loadImage(String url, final ImageView imageView) {
		if (url == null || url.equals(""))
			return;
		AsyncTaskLoaderImage.getInstance(this).loadAsync(TAG, url, imageView,
				new AsyncTaskLoaderImage.BitmapImageCallback() {
					@Override
					public void onImageLoaded(final Bitmap bitmap, String url) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				});
	}

	@Override
	public void onRefresh() {
		// Each refresh builds a new MapHelper and task through initNet.
		initNet();
	}

	@Override
	public void onLoadMore() {

	}

	private void initDialog() {
		// Built once; later calls keep the existing dialog.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// setCancelable(false) blocks the default back handling, so the back key
					// cancels the dialog here instead.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (loadingDialog != null)
							loadingDialog.cancel();
					}
					// Returning true for every key means the dialog consumes all key events while
					// it shows.
					return true;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Lets the adapter release the bitmaps it loaded once the screen is gone.
			adapter.recycleBitmaps();
		}
	}

}
