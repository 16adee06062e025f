/*
 * Pages exhibition items in a ViewPager, where pages other than the first are shown at 80% size.
 * Each page decodes its image from local storage under path, passing 272 and 184 to ImageUtil.
 * Tapping a page opens ExhibitionsDetailActivity with the model and path. isNewSdk picks how pages
 * are shrunk: view scaling when it is true, otherwise layout params set once after layout.
 * POSITION_NONE makes refreshList rebuild all pages.
 */
package com.weldenia.kangzhanguan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.ExhibitionsDetailActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;

import java.util.ArrayList;
import java.util.List;

import netlib.util.ImageUtil;

@SuppressLint("NewApi")
public class ExhibitionsListItemAdapter extends PagerAdapter {
	/**
	 * Chooses between scaleX/scaleY, which the NewApi suppression covers, and the layout-param
	 * resizing path.
	 */
	private boolean isNewSdk = false;
	private List<ExhibitionsItemModel> list;
	private Context context;
	private LayoutInflater inflater;
	private String path;

	public ExhibitionsListItemAdapter(Context context, boolean isNewSdk,
			String TAG, String path) {
		list = new ArrayList<ExhibitionsItemModel>();
		this.context = context;
		this.isNewSdk = isNewSdk;
		inflater = LayoutInflater.from(context);
		this.path = path;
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
	public Object instantiateItem(ViewGroup container, final int position) {
		final ExhibitionsItemModel model = list.get(position);
		final View view = inflater.inflate(R.layout.exhibitions_items_item,
				null);
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.item_image);
		// The file name is appended to path with a slash; for example, "/a" and "x.jpg" give
		// "/a/x.jpg". The decode runs inside instantiateItem, before the page is added.
		Bitmap bitmap = ImageUtil.getBitmapFromMedia(context, path + "/"
				+ model.getItemImageList(), 272, 184);
		imageView.setImageBitmap(bitmap);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ExhibitionsDetailActivity.class);
				Bundle bundle = new Bundle();
				// The model travels as a Serializable in a Bundle, so ExhibitionsItemModel must be
				// serializable; path goes as a separate string extra.
				bundle.putSerializable("model", model);
				intent.putExtra("path", path);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		TextView name = (TextView) view.findViewById(R.id.item_name);
		name.setText(model.getItemName());
		// The page keeps its own index in its tag.
		view.setTag(position);
		container.addView(view);
		if (!isNewSdk) {
			// After the first layout, page 0's image fills the page. Any other page gets 80% of
			// the page's width and height with a 10% left margin; for example, a 500x300 page
			// gives a 400x240 image offset by 50.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int width = view.getWidth();
							int height = view.getHeight();

							LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) imageView
									.getLayoutParams();
							if (position != 0) {
								layoutParams.gravity = Gravity.CENTER;
								layoutParams.leftMargin = (int) (width * 0.1);
								layoutParams.width = (int) (width * 0.8);
								layoutParams.height = (int) (height * 0.8);
							} else {
								layoutParams.gravity = Gravity.CENTER;
								layoutParams.leftMargin = 0;
								layoutParams.width = width;
								layoutParams.height = height;
							}
							imageView.setLayoutParams(layoutParams);
							imageView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		} else {
			// Scaling applies to the whole page, including the name, rather than to the image
			// alone.
			if (position == 0) {
				view.setScaleX(1);
				view.setScaleY(1);
			} else {
				view.setScaleX((float) 0.8);
				view.setScaleY((float) 0.8);
			}
		}

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// As in the other pager, POSITION_NONE makes refreshList recreate every page, which also
		// reapplies the position-based sizing.
		return POSITION_NONE;
	}

	public void refreshList(List<ExhibitionsItemModel> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
	}
}
