/*
 * Looks up a typed code in a bundled JSON list of exhibition groups, asks the user to confirm the
 * match, then fetches that group's package descriptor from the network or a local copy, downloads
 * its zip and opens the detail screen. Control runs from the search click to doSerach, the confirm
 * dialog, initDownload, downldView and finally loadData. The field model is one ExhibitionsModel
 * reused across searches: initDownload sets its id and loadData fills the rest before it is
 * serialized into the intent. The loading dialog is shown on search and dismissed on cancel, no
 * match, network error or when the descriptor arrives.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.kangzhanguan.ExhibitionsListDetailActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.model.ExhibitionGroupModel;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.util.ResourceUtil;
import com.weldenia.kangzhanguan.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import url.util.UrlControlUtil;

public class QrInputFragment extends BaseFragment {
	private EditText edit;
	private Button search;
	private MapHelper jsonHelper;
	private ResourceUtil resourceUtil;
	/**
	 * Created once with the fragment and refilled by each confirmed search rather than replaced.
	 */
	private ExhibitionsModel model = new ExhibitionsModel();
	private LoadingDialog loadingDialog;
	private NetDataGetAsyncTask asyncTask;
	private String qrCode;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qr_input_fragment, container, false);
	}

	@Override
	protected void initView(View view) {
		edit = (EditText) view.findViewById(R.id.edit);
		search = (Button) view.findViewById(R.id.search);
		// initDialog runs here, so the click handler and the download callbacks find the loading
		// dialog already built.
		resourceUtil = ResourceUtil.getInstance(mContext);
		initDialog();
	}

	@Override
	protected void initWidgetActions() {
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming lets input with surrounding spaces still match an id exactly.
				qrCode = edit.getText().toString().trim();
				if (!qrCode.equals("") && qrCode != null) {
					if (loadingDialog != null
							& !loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					// The lookup runs synchronously on the UI thread; with no match it returns a
					// model whose id is null, which leads to the toast branch below.
					final ExhibitionGroupModel model = doSerach(qrCode);
					Log.e("TAG", "" + model);
					if (model.getId() != null) {
						new AlertDialog.Builder(mContext)
								.setTitle("系统提示")
								.setMessage(
										"是否跳转到展览组：  " + model.getName())
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												dialogInterface.dismiss();
												if (loadingDialog != null
														&& loadingDialog
																.isShowing()) {
													loadingDialog.dismiss();
												}
											}
										})
								.setPositiveButton(
										"确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												// Both values are needed: the index goes into the
												// request URL, while the id later selects the data
												// file inside the unpacked package.
												initDownload(model.getId(),
														model.getIndex());
											}

										}).show();
					} else {
						Toast.makeText(mContext, "暂时没有该语音编号的展览组", Toast.LENGTH_SHORT)
								.show();
						// Clearing the field lets the user type a new code straight away.
						edit.setText("");
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				}
			}
		});
	}

	/**
	 * Reads and parses R.raw.exhibitions_list on every call, then scans the lists under the keys
	 * "0" to "8" of the "data" object for an entry whose id matches. Gson turns numbers in an
	 * untyped map into Double, so only ids stored as JSON strings compare as typed, while a
	 * numeric id 12 reads as "12.0".
	 */
	protected ExhibitionGroupModel doSerach(String id) {
		Log.e("Tag", "" + id);
		String json = ResourceUtil.getInstance(mContext)
				.readTextFileFromRawResourceId(mContext, R.raw.exhibitions_list);
		Gson gson = new Gson();
		Map<String, Object> map = gson.fromJson(json,
				new TypeToken<Map<String, Object>>() {
				}.getType());
		ExhibitionGroupModel model = new ExhibitionGroupModel();
		for (int i = 0; i < 9; i++) {
			List<Map<String, Object>> maps1 = (List<Map<String, Object>>) ((Map<String, Object>) map
					.get("data")).get("" + i);
			for (int j = 0; j < maps1.size(); j++) {
				if (id.equals(maps1.get(j).get("id").toString())) {
					if (maps1.get(j).get("id").toString().equals(id)) {
						Map<String, Object> map2 = maps1.get(j);
						model.setName(map2.get("name").toString());
						// The image is optional; name, id and index must be present or toString
						// throws a NullPointerException.
						if (map2.get("image") != null)
							model.setImage(map2.get("image").toString());
						model.setId(map2.get("id").toString());
						model.setIndex(map2.get("index").toString());
						// This leaves only the current list, so the remaining keys are still
						// scanned and a later entry with the same id would overwrite these fields.
						break;
					}
				}
			}
		}
		return model;
	}

	/**
	 * 获取该展览的数据包并跳转至显示界面
	 * */
	protected void initDownload(final String id, String index) {
		model.setId(id);
		final HashMap<String, String> reqmap = new HashMap<String, String>();
		// For index 3 the query ends with "id=3&timestamp="; reqmap stays empty, so all parameters
		// travel in the URL.
		String url = getString(R.string.base_url);
		url += getString(R.string.dowload_exhibition_part);
		url += "id=";
		url += index;
		url += "&timestamp=";
		jsonHelper = new MapHelper(mContext);
		jsonHelper.update(url, reqmap);
		asyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		// Fresh network data and a local copy both reach downldView, differing only in the flag 1
		// or 0 that later chooses how the download dialog is shown.
		asyncTask.excute(true, "isExpired",
				new NetDataGetAsyncTask.DataBack() {

					@Override
					public void netData(Object object) {
						downldView(object, 1, id);
					}

					@Override
					public void localData(Object object) {
						downldView(object, 0, id);
					}

					@Override
					public void errorData(ErrorModel errorObject) {
						// 如果dialog 显示，dismiss掉
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						Toast.makeText(
								mContext,
								ErrorCodeUtil.convertErrorCode(mContext,
										errorObject.getErrorCode()), Toast.LENGTH_LONG).show();
					}

				});
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void downldView(Object result, int isNetData, final String id) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Log.e("re", "" + result);
		// The result must be a map carrying "isSuccess" and, on success, "url"; an "isSuccess" of
		// false and a missing url both end in the same no-data toast.
		Map<String, Object> map = (Map<String, Object>) result;
		if (((Map<String, Object>) result).get("isSuccess").toString()
				.equals("false")) {
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
		} else if (map.get("url") == null) {
			Log.e("Tag", "执行到这里");
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
		} else {
			String url = map.get("url").toString();
			// The descriptor's address passes through UrlControlUtil before it is used for the zip
			// download.
			url = UrlControlUtil.getInstance(mContext).replaceUrl(url);
			AsyncZipFileHasProgress zip = new AsyncZipFileHasProgress(mContext,
					url);
			// Both completion callbacks open the data with the unpacked path; cancel and error do
			// nothing, so the user stays on this screen.
			zip.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {

				@Override
				public void downloaded(String path) {
					loadData(path, id);
				}

				@Override
				public void cancel() {
				}

				@Override
				public void error() {
				}

				@Override
				public void downloadFinshed(String path) {
					loadData(path, id);
				}

			});
			// A network result (1) passes true and a local one (0) passes false.
			zip.showDownloadDialog(isNetData == 1 ? true : false);
		}
	}

	/**
	 * Reads the file chosen by id inside the unpacked path and fills the shared model from its
	 * "data" map; name, image_detail and desc must be present, and each list item needs all five
	 * item keys, or toString throws a NullPointerException. The path travels in the intent next to
	 * the model.
	 */
	protected void loadData(String path, String id) {
		Map<String, Object> map1 = new HashMap<String, Object>();
		// 第一步加载展览信息
		map1 = (Map<String, Object>) resourceUtil.readMap(mContext, path,
				id).get("data");

		model.setName(map1.get("name").toString());
		model.setImageDetail(map1.get("image_detail").toString());
		model.setDesc(map1.get("desc").toString());
		model.setHasAudio((Boolean) map1.get("hasAudio"));
		// Audio and the item list are reset first, so the reused model keeps no values from an
		// earlier search; a missing audio stays null and a missing list stays empty.
		model.setAudio(null);
		if (map1.get("audio") != null
				&& !map1.get("audio").equals("")) {
			model.setAudio(map1.get("audio").toString());
		}
		// The fresh list is set before the check, so an exhibition without "list" still carries an
		// empty list rather than items from an earlier search.
		List<ExhibitionsItemModel> list = new ArrayList<ExhibitionsItemModel>();
		model.setModel(list);
		if (map1.get("list") != null) {
			List<Map<String, Object>> maps = (List<Map<String, Object>>) map1
					.get("list");
			for (int i = 0; i < maps.size(); i++) {
				ExhibitionsItemModel itemModel = new ExhibitionsItemModel();
				Map<String, Object> map = maps.get(i);
				itemModel.setItemName(map.get("item_name").toString());
				itemModel.setItemImageList(map.get("item_image_list")
						.toString());
				itemModel.setItemImageDetail(map.get("item_image_detail")
						.toString());
				itemModel.setItemDetail(map.get("item_detail").toString());
				itemModel.setItemImageLarge(map.get("item_image_large")
						.toString());
				list.add(itemModel);
			}
			model.setModel(list);
		}
		if (model != null) {
			Intent intent = new Intent();
			intent.setClass(this.mContext, ExhibitionsListDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("model", model);
			intent.putExtra("path", path);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Built only once; touches outside cannot cancel it, but the back key does, and returning true
	 * consumes every key event while it shows.
	 */
	protected void initDialog() {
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
