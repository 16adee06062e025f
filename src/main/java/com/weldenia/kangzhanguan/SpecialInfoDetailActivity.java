/*
 * Shows one special topic's name, detail text and image, taken from a SpecialItemModel passed in
 * the intent extras under "model". initData reads the model and initView fills the views from it,
 * so initData has to run first. initView also starts the image load. initWidgetActions gives the
 * image a fixed aspect ratio once layout has given it a width. The bitmap arrives through a loader
 * callback and is set on the view through a Handler post.
 */
package com.weldenia.kangzhanguan;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.model.SpecialItemModel;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import netlib.net.AsyncTaskLoaderImage;

@TargetApi(16)
public class SpecialInfoDetailActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private ImageView imageView;
	private TextView textView;
	/**
	 * Starts as an empty model, so initView still has an object to read when the intent carries no
	 * extras at all.
	 */
	private SpecialItemModel model = new SpecialItemModel();
	private TextView name;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity.
	 */
	private Handler handler = new Handler();

	@Override
	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			model = (SpecialItemModel) bundle.getSerializable("model");
		}
	}

	@Override
	protected void initView() {
		this.setContentView(R.layout.special_info_detail_activity);
		topBar = (TopBarTitleBackView) this.findViewById(R.id.titleView);
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.detail);
		name = (TextView) findViewById(R.id.name);
		topBar.SetTitle(getString(R.string.spcial_detail));
		topBar.setBackground(R.drawable.title_bg_untrans);

		// Both texts come straight from the model. The image URL may be empty, and loadImage then
		// leaves the view as it is.
		textView.setText(model.getDetail());
		name.setText(model.getName());
		loadImage(model.getImage(), imageView);
	}

	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
						params.width = imageView.getWidth();
						// 系数高度上的系数为46，宽度上的系数为72
						params.height = (imageView.getWidth() * 46) / 72;
						imageView .setLayoutParams(params);
						// Removed after the first pass. The setLayoutParams call above causes
						// another layout, which would otherwise run this callback again on every
						// pass.
						imageView .getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
	}

	private void loadImage(String url, final ImageView imageView) {
		// A null or empty URL starts no load and leaves the view's current image in place.
		if (url == null || url.equals(""))
			return;
		AsyncTaskLoaderImage.getInstance(this).loadAsync(TAG, url,
				imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
					@Override
					public void onImageLoaded(final Bitmap bitmap, String url) {
						// The bitmap is applied inside a post, so the view is touched on the
						// handler's thread whatever thread the loader calls back on.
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
