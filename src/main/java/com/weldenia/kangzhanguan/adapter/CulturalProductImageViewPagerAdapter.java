/*
 * Pages through the images of a cultural product in a ViewPager. Each map in the list holds its
 * image name under the key equal to its own position as a string. instantiateItem prefixes that
 * name with two string resources to form the url, records the url in urls, and loads it
 * asynchronously into a freshly inflated page. A one-shot layout listener gives each image a 16:15
 * width-to-height shape. getItemPosition returns POSITION_NONE, so refreshList makes the pager
 * rebuild every page.
 */
package com.weldenia.kangzhanguan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldenia.kangzhanguan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

public class CulturalProductImageViewPagerAdapter extends PagerAdapter {
	private List<Map<String, Object>> list;
	private Context context;
	private Handler handler;
	private String TAG;
	private LayoutInflater inflater;
	private Map<String, String> urls;

	public CulturalProductImageViewPagerAdapter(Context context, String TAG) {
		list = new ArrayList<Map<String, Object>>();
		this.context = context;
		handler = new Handler();
		this.TAG = TAG;
		inflater = LayoutInflater.from(context);
		urls = new HashMap<String, String>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Map<String, Object> map = list.get(position);
		View view = inflater.inflate(R.layout.cultural_product_image_fragment,
				null);
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.imageView);
		// The lookup key is the page index itself; for example, page 2 reads map.get("2"). A map
		// without that key makes toString throw.
		String url = map.get("" + position).toString();
		// The url is the two resource strings followed by the image name, and it also serves as
		// the ImageView tag and the urls key.
		url = context.getString(R.string.base_url)
				+ context.getString(R.string.cultural_detail_img_upload) + url;
		urls.put(url, "");
		imageView.setTag(url);
		// The width is only known after layout, so the height is set then. For example, a
		// 320-pixel-wide image becomes 320*15/16 = 300 high. The cast requires the image's parent
		// to be a LinearLayout, and the listener removes itself so it runs once.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) imageView
								.getLayoutParams();
						params.width = imageView.getWidth();
						params.height = imageView.getWidth() * 15 / 16;
						imageView.setLayoutParams(params);

						imageView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		loadImage(url, imageView);
		// The page must be added to the container before it is returned, because isViewFromObject
		// matches the page by identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged all
		// pages are destroyed and re-instantiated.
		return POSITION_NONE;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	public void refreshList(List<Map<String, Object>> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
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
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(bitmap);
								}
							});
						}
					});
		}
	}

	public void recycleBitmaps() {
		AsyncTaskLoaderImage.getInstance(context).recycleBitmaps(TAG, urls);
	}
}
