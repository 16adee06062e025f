/*
 * Shows advice items in a list: refresh replaces the backing list, addData appends to it, and both
 * redraw. getView binds each row through a ViewHolder that is kept in the row's tag. A row with a
 * non-empty image string starts an asynchronous load, and the result is posted back through the
 * adapter's Handler. Every such url is remembered in urls, so recycleBitmaps can pass the whole
 * set, under TAG, to the image loader.
 */
package com.weldenia.kangzhanguan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

public class AdviceListAdapter extends BaseAdapter {
	/**
	 * Rows in display order; getView indexes straight into this list by position.
	 */
	private List<AdviceItemModel> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Used only as a key set of every image url bound so far, for recycleBitmaps. Values are
	 * always empty strings, and a repeated url is stored once.
	 */
	private Map<String, String> urls;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter.
	 */
	private Handler handler;
	private String TAG;

	public AdviceListAdapter(Context context, String TAG) {
		list = new ArrayList<AdviceItemModel>();
		handler = new Handler();
		this.context = context;
		inflater = LayoutInflater.from(context);
		urls = new HashMap<String, String>();
		this.TAG = TAG;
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
		// The position doubles as the id, so ids change whenever refresh or addData reorders or
		// extends the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdviceItemModel model = list.get(position);
		ViewHolder viewHolder = null;
		// A new row inflates the layout once and stores its holder in the tag. A recycled row
		// reuses that holder, so findViewById runs only for new rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.advice_list_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.updateView(model, position);
		return convertView;
	}

	/**
	 * 加载图片
	 * 
	 * @param filePath
	 * @param imageView
	 */
	private void loadImage(String filePath, final ImageView imageView) {
		if (filePath != null && !filePath.equals("")) {
			AsyncTaskLoaderImage.getInstance(context).loadAsync(TAG, filePath,
					imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
						@Override
						public void onImageLoaded(final Bitmap bitmap,
								String url) {
							// The bitmap is set through the handler so the ImageView is touched
							// only on the adapter's thread, whichever thread delivers the
							// callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageView
											.setImageBitmap(bitmap);
								}
							});
						}
					});

		}
	}

	public class ViewHolder {
		private ImageView imageView;
		private TextView title;
		private TextView summary;
		private TextView time;
		private TextView from;
		public AdviceItemModel model;

		public ViewHolder(View convertView) {
			imageView = (ImageView) convertView.findViewById(R.id.item_image);
			title = (TextView) convertView.findViewById(R.id.title);
			summary = (TextView) convertView.findViewById(R.id.summary);
			time = (TextView) convertView.findViewById(R.id.time);
			from = (TextView) convertView.findViewById(R.id.from);
		}

		public void updateView(AdviceItemModel model, int position) {
			this.model = model;
			title.setText(model.getName());
			summary.setText(model.getSummary());
			from.setText(model.getSourceFrom());
			time.setText(DateUtil.elapsedTime(model.getReleaseTime()));

			// A null or empty image string hides the image with GONE, so the text takes its space.
			// Otherwise the tag records the url now bound to this possibly recycled ImageView.
			if (model.getImageList() != null
					&& !model.getImageList().equals("")) {
				String url = model.getImageList();
				urls.put(url, "");
				imageView.setTag(url);
				loadImage(url, imageView);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Replaces every row; items must be non-null because addAll reads it.
	 */
	public void refresh(List<AdviceItemModel> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void addData(List<AdviceItemModel> items) {
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void recycleBitmaps() {
		AsyncTaskLoaderImage.getInstance(context).recycleBitmaps(TAG, urls);
	}
}
