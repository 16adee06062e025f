/*
 * Lists the groups of one exhibition and opens a detail screen for the group that is tapped. The
 * extras "index", "from" and "path" drive everything: index picks the group list and the title,
 * from decides where back leads, and path is used to read the detail JSON and is passed on.
 * readJson fills the list from the raw resource exhibitions_list. getData reads one group's detail
 * map, copies it into the single ExhibitionsModel field and sends that model, serialized, to
 * ExhibitionsListDetailActivity. That field is reused on every tap.
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.kangzhanguan.adapter.ExhibitionsAdapter;
import com.weldenia.kangzhanguan.model.ExhibitionGroupModel;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.util.IndexgetStringUtil;
import com.weldenia.kangzhanguan.util.ResourceUtil;
import com.weldenia.kangzhanguan.view.TopBarExhibitionTitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitionListActivity extends BaseActivity {
	private TopBarExhibitionTitleView topBar;
	private ListView listView;
	private ExhibitionsAdapter adapter;
	private List<ExhibitionGroupModel> list = new ArrayList<ExhibitionGroupModel>();
	/**
	 * Exhibition number from the caller; the list key is one lower, so index 3 reads key "2".
	 */
	private int index;
	/**
	 * "home" sends back to ExhibitionActivity; any other value just finishes this screen.
	 */
	private String from;
	/**
	 * One instance reused for each tap, so getData resets every field it fills.
	 */
	private ExhibitionsModel model = new ExhibitionsModel();
	private String path;

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			index = bundle.getInt("index");
			from = bundle.getString("from");
			path = bundle.getString("path");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.exhibition_list_activity);
		topBar = (TopBarExhibitionTitleView) findViewById(R.id.titleView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ExhibitionsAdapter(this, TAG);
		listView.setAdapter(adapter);
		topBar.setTitleText(IndexgetStringUtil.getString(index));
		//为Tag标题栏的父布局设置背景。相关资源目录为res/drawable
		topBar.setBackgroundResource(R.drawable.title_bg_untrans);
		// The JSON keys are zero-based, e.g. index 1 reads the list under "0".
		list = readJson(index - 1);
		adapter.refresh(list);
	}

	@Override
	protected void initWidgetActions() {
		topBar.setBackClickListener(new TopBarExhibitionTitleView.BackClickListener() {

			@Override
			public void Click() {
				if (from.equals("home")) {
					Intent intent = new Intent();
					intent.setClass(ExhibitionListActivity.this, ExhibitionActivity.class);
					// Index 9 returns to page 0 of ExhibitionActivity, and any other index is
					// passed through, e.g. 4 opens page 4.
					if (index == 9) {
						intent.putExtra("index", 0);
					} else {
						intent.putExtra("index", index);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					finish();
				} else {
					finish();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ExhibitionGroupModel model = new ExhibitionGroupModel();
				// The tapped group is taken from the ViewHolder stored in the row's tag, not
				// looked up by position.
				ExhibitionsAdapter.ViewHolder holder = (ExhibitionsAdapter.ViewHolder) view.getTag();
				model = holder.model;
				ExhibitionListActivity.this.model.setId(model.getId());
				getData(ExhibitionListActivity.this.model.getId());
			}
		});
	}

	/**
	 * 读取展览详情的Json文件数据。
	 * 
	 * @param id
	 */
	public void getData(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The returned map holds a "data" map with name, image_detail, desc, hasAudio, an optional
		// audio and an optional item list.
		map = resourceUtil.readMap(this, path, id);
		map = (Map<String, Object>) map.get("data");
		model.setName(map.get("name").toString());
		model.setImageDetail(map.get("image_detail").toString());
		model.setDesc(map.get("desc").toString());
		// The cast expects hasAudio to be a JSON boolean.
		model.setHasAudio((Boolean) map.get("hasAudio"));
		// Audio and item list are cleared first and set when present, so the reused model keeps
		// nothing from an earlier tap.
		model.setAudio(null);
		// An empty audio string is treated the same as no audio and leaves the field null.
		if (map.get("audio") != null && !map.get("audio").equals("")) {
			model.setAudio(map.get("audio").toString());
		}

		List<ExhibitionsItemModel> models = new ArrayList<ExhibitionsItemModel>();
		// A fresh empty list is set before the check, so a group without "list" sends an empty
		// list instead of the previous group's items.
		model.setModel(models);
		if (map.get("list") != null) {
			List<Map<String, Object>> lists = (List<Map<String, Object>>) map.get("list");
			// Each item copies five string fields through toString.
			for (int i = 0; i < lists.size(); i++) {
				ExhibitionsItemModel itemModel = new ExhibitionsItemModel();
				Map<String, Object> item = lists.get(i);
				itemModel.setItemName(item.get("item_name").toString());
				itemModel.setItemImageList(item.get("item_image_list").toString());
				itemModel.setItemImageDetail(item.get("item_image_detail").toString());
				itemModel.setItemDetail(item.get("item_detail").toString());
				itemModel.setItemImageLarge(item.get("item_image_large").toString());
				models.add(itemModel);
			}
			model.setModel(models);
		}

		if (model != null) {
			Intent intent = new Intent();
			intent.setClass(ExhibitionListActivity.this, ExhibitionsListDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("model", model);
			// The same path goes on to the detail screen next to the serialized model.
			intent.putExtra("path", path);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns to the same page as the top bar's back does.
			if (from.equals("home")) {
				Intent intent = new Intent();
				intent.setClass(ExhibitionListActivity.this, ExhibitionActivity.class);
				intent.putExtra("index", index == 9 ? 0 : index);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 读取展览列表的Json
	 * 
	 * @param index
	 * @return
	 */
	protected List<ExhibitionGroupModel> readJson(int index) {
		Log.e("index", "" + index);
		String readString = ResourceUtil.getInstance(this).readTextFileFromRawResourceId(this,
				R.raw.exhibitions_list);
		Gson gson = new Gson();
		Map<String, Object> data = new HashMap<String, Object>();
		// Gson reads into untyped maps, so any JSON number comes back as a Double; a numeric id of
		// 3 would give "3.0" through toString.
		data = gson.fromJson(readString, new TypeToken<Map<String, Object>>() {
		}.getType());
		Map<String, Object> map = new HashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		map = (Map<String, Object>) data.get("data");
		// The keys inside "data" are strings, so the int is turned into text first.
		list = (List<Map<String, Object>>) map.get("" + index);
		List<ExhibitionGroupModel> models = new ArrayList<ExhibitionGroupModel>();
		for (int i = 0; i < list.size(); i++) {
			map = list.get(i);
			ExhibitionGroupModel model = new ExhibitionGroupModel();
			model.setName(map.get("name").toString());
			model.setImage(map.get("image").toString());
			model.setId(map.get("id").toString());
			models.add(model);
		}
		return models;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null){
			// Releases the adapter's bitmaps when the screen goes away.
			adapter.recycleBitmaps();
		}
	}
}
