/*
 * Lists exhibition groups, each row showing a name and a banner image. refresh replaces the
 * backing list and redraws, while addData only appends. On bind, each image url becomes the
 * ImageView's tag and is added to urls. The raw-image loader's result is posted through the
 * handler and shown with a 150 ms fade, but only if the tag still equals that url. recycleBitmaps
 * passes urls to AsyncTaskLoaderImage under TAG.
 */
package com.weldenia.kangzhanguan.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.model.ExhibitionGroupModel;
import com.weldenia.kangzhanguan.util.AsyncTaskLoaderRawImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ExhibitionsAdapter extends BaseAdapter {
	/**
	 * Rows in display order; getView reads one group per position.
	 */
	private List<ExhibitionGroupModel> list;
	private LayoutInflater inflater;
	private String TAG;
	private Context context;
	private Map<String, String> urls;

	public ExhibitionsAdapter(Context context, String TAG) {
		list = new ArrayList<ExhibitionGroupModel>();
		this.TAG = TAG;
		this.context = context;
		inflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the tag, so the inflate and the findViewById calls
		// happen only for new rows.
		ExhibitionGroupModel model = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.exhibitions_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.updateView(position, model);
		return convertView;
	}

	public void refresh(List<ExhibitionGroupModel> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void addData(List<ExhibitionGroupModel> items) {
		list.addAll(items);
	}

	private void loadImage(final ImageView imageView, String filePath) {
		// A null or empty path skips loading entirely, leaving whatever drawable the ImageView
		// already had.
		if (filePath != null && !filePath.equals("")) {
			AsyncTaskLoaderRawImage.getInstance(context).loadAsyn(TAG,
					filePath, imageView, new AsyncTaskLoaderRawImage.BitmapImageCallback() {
						@Override
						public void onImageLoaded(final Bitmap bitmap,
								final String filePath) {
							// The callback body runs on the handler's thread, where the current
							// tag can be compared with the loaded url before the view is touched.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Only show the bitmap if the view still belongs to this url
									if (bitmap != null
											&& !bitmap.isRecycled()
											&& filePath.equals(
													imageView.getTag())) {
										// A two-layer drawable fades from transparent to the
										// bitmap over 150 ms instead of popping in.
										TransitionDrawable td = new TransitionDrawable(
												new Drawable[] {
														new ColorDrawable(
																android.R.color.transparent),
														new BitmapDrawable(
																context.getResources(),
																bitmap) });
										imageView.setImageDrawable(td);
										td.startTransition(150);
									}
								}
							});
						}
					});
		}
	}

	/**
	 * Initialised with the instance, before the constructor body runs, and bound to the looper of
	 * the constructing thread.
	 */
	private Handler handler = new Handler();

	public class ViewHolder {
		private ImageView imageView;
		private TextView textView;
		public ExhibitionGroupModel model;

		public ViewHolder(View convertView) {
			imageView = (ImageView) convertView.findViewById(R.id.item_image);
			textView = (TextView) convertView.findViewById(R.id.item_name);
		}

		public void updateView(int position, ExhibitionGroupModel model) {
			this.model = model;
			// The tag is set before the load starts, so a late callback for this row's previous
			// url fails the tag check in loadImage.
			imageView.setTag(model.getImage());
			urls.put(model.getImage(), "");
			loadImage(imageView, model.getImage());
			// Each bind adds a listener that removes itself after one run. The height follows a
			// 702:317 shape; for example, a 351-pixel width gives 351*317/702 = 158 after integer
			// division. The cast needs a LinearLayout parent.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) imageView
									.getLayoutParams();
							params.width = imageView.getWidth();
							params.height = imageView.getWidth() * 317 / 702;
							imageView.setLayoutParams(params);
							imageView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
			textView.setText(model.getName());
		}
	}

	public void recycleBitmaps() {
		AsyncTaskLoaderImage.getInstance(context).recycleBitmaps(TAG, urls);
	}
}
