/*
 * Feeds a list whose rows come in four layouts, chosen by each map's "type" value. getItemViewType
 * and getView apply the same mapping, so a recycled row always carries the matching BaseElement
 * subclass. Each element binds itself through updateView with TAG. getView also collects every
 * non-empty "image_list" string from the row's "data" list into urls, for recycleBitmaps.
 */
package com.weldenia.kangzhanguan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weldenia.kangzhanguan.adapter.item.BaseElement;
import com.weldenia.kangzhanguan.adapter.item.OneBigItem;
import com.weldenia.kangzhanguan.adapter.item.OneSmallItem;
import com.weldenia.kangzhanguan.adapter.item.ThreeItem;
import com.weldenia.kangzhanguan.adapter.item.TwoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

public class CulturalProductListAdapter extends BaseAdapter {
	private static final int TYPE_ONE_BIG = 0;
	private static final int TYPE_ONE_SAMLL = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_THREE = 3;
	private List<Map<String, Object>> list;
	private Context context;
	private String TAG;
	private Map<String, String> urls;

	public CulturalProductListAdapter(Context context, String TAG) {
		list = new ArrayList<Map<String, Object>>();
		this.context = context;
		this.TAG = TAG;
		urls = new HashMap<String, String>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// This must match the four TYPE_ constants, 0 to 3, so the list keeps a separate recycle
		// pool for each layout.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Map<String, Object> map = list.get(position);

		// Types arrive as double-formatted strings; for example, "2.0" maps to TYPE_ONE_SAMLL.
		// Anything other than "1.0", "2.0" or "3.0" falls to TYPE_THREE. A missing "type" key
		// makes toString throw.
		return map.get("type").toString().equals("1.0") ? TYPE_ONE_BIG
				: map.get("type").toString().equals("2.0") ? TYPE_ONE_SAMLL
						: map.get("type").toString().equals("3.0") ? TYPE_TWO
								: TYPE_THREE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = list.get(position);
		BaseElement element = null;
		if (convertView == null) {
			// The same mapping as getItemViewType. The list only hands back views of the same
			// type, so the tag cast on reuse gets the right element class.
			if (map.get("type").toString().equals("1.0")) {
				element = new OneBigItem(context);
			} else if (map.get("type").toString().equals("2.0")) {
				element = new OneSmallItem(context);
			} else if (map.get("type").toString().equals("3.0")) {
				element = new TwoItem(context);
			} else {
				element = new ThreeItem(context);
			}
			// Every BaseElement is a LinearLayout, so the element itself is the row view.
			convertView = element;
			convertView.setTag(element);
		} else {
			element = (BaseElement) convertView.getTag();
		}
		// "data", when present, must be a list of maps. Image urls are gathered here, on every
		// bind, so urls holds each image that has been shown.
		if (map.get("data") != null) {
			List<Map<String, Object>> l = (List<Map<String, Object>>) map
					.get("data");
			for (Map<String, Object> m : l) {
				if (m.get("image_list") != null
						&& !m.get("image_list").equals("")) {
					urls.put(m.get("image_list").toString(), null);
				}
			}
		}

		// The element itself decides which fields and images of the map it displays.
		element.updateView(map, TAG, position);
		return convertView;
	}

	public void refresh(List<Map<String, Object>> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void addData(List<Map<String, Object>> items) {
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void recycleBitmaps() {
		AsyncTaskLoaderImage.getInstance(context).recycleBitmaps(TAG, urls);
	}
}
