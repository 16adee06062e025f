/*
 * Feeds a guide pager. Each page is a new ImageView, created on demand and cropped to fill, and it
 * is removed again when the pager drops it.
 */
package com.weldenia.kangzhanguan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldenia.kangzhanguan.R;

/**
 * GuideActivity's pages, one guide image each.
 */
public class GuideAdapter extends PagerAdapter {
	/**
	 * Page count and order follow this array, so adding a drawable here adds a page.
	 */
	private static final int[] IMAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };
	private Context context;

	public GuideAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return IMAGES.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so key and view are the
		// same object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageResource(IMAGES[position]);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
