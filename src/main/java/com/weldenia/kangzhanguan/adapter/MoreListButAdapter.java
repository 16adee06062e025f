/*
 * Binds a ListView to a list of maps. A row is inflated only when no recycled view is offered;
 * otherwise the recycled row is rebound through the holder in its tag.
 */
package com.weldenia.kangzhanguan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;

import java.util.List;
import java.util.Map;

/**
 * MoreActivity's rows: each shows its map's "name"; the row's tag is a ViewHolder holding the map.
 */
public class MoreListButAdapter extends BaseAdapter {
	private List<Map<String, Object>> list;
	private LayoutInflater inflater;

	public MoreListButAdapter(Context context, List<Map<String, Object>> list) {
		// Stored by reference, not copied, so the rows reflect the caller's list as it stands.
		this.list = list;
		inflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.more_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.more_list_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every call, recycled or not, so a click handler reading the tag gets this
		// position's map and not the one the row showed before.
		holder.map = list.get(position);
		// String.valueOf turns a missing name into the text "null" instead of throwing.
		holder.name.setText(String.valueOf(holder.map.get("name")));
		return convertView;
	}

	public class ViewHolder {
		private TextView name;
		public Map<String, Object> map;
	}
}
