/*
 * Shows one exhibition item: its text, and a detail image decoded from path + "/" + the item's
 * detail image name by ImageUtil with 720 and 460 passed as size bounds. After the first layout
 * the image view is resized so its height is seven tenths of its width. Tapping the image opens
 * ExhibitionsImageDetailActivity with the large image's path as "url". The model and path come
 * from the extras read in initData.
 */
package com.weldenia.kangzhanguan;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import netlib.util.ImageUtil;

@TargetApi(16)
public class ExhibitionsDetailActivity extends BaseActivity {
	private ExhibitionsItemModel model;
	private TextView textView;
	private ImageView imageView;
	private TopBarTitleBackView topBar;
	private String path;
	private Bitmap bitmap;

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// 获取展览细节的Model
			model = (ExhibitionsItemModel) bundle.getSerializable("model");
			path = bundle.getString("path");
		}
	}

	/**
	 * 展览图片详情页面 根据展览说明图片的主题适应
	 */
	@Override
	protected void initView() {
		setContentView(R.layout.detail_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.detail);
		topBar.SetTitle(getString(R.string.exhibitions_detail));
		topBar.SetLineVisibility(R.color.exhibition_detail_line_color);
		textView.setText(model.getItemDetail());
		// The directory and file name are joined with "/", e.g. "exh/1" and "a.jpg" give
		// "exh/1/a.jpg".
		bitmap = ImageUtil.getBitmapFromMedia(this, path + "/" + model.getItemImageDetail(), 720,460);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView
								.getLayoutParams();
						linearParams.width = imageView.getWidth();
						// Keeps a 10:7 ratio, e.g. a width of 720 gives a height of 504.
						linearParams.height = imageView.getWidth()*7/10;
						imageView.setLayoutParams(linearParams);
						// Removed after the first pass so that setting the new layout parameters
						// does not resize the view again on every layout.
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExhibitionsDetailActivity.this,
						ExhibitionsImageDetailActivity.class);
				// The large image sits in the same directory as the detail image.
				intent.putExtra("url", path + "/" + model.getItemImageLarge());
				startActivity(intent);
			}
		});
	}
}
