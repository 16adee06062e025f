package com.weldenia.kangzhanguan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.weldenia.kangzhanguan.widget.gestureimage.GestureImageView;

import netlib.util.ImageUtil;

/**
 * Shows the large image whose file path comes as the "url" extra, zoomable.
 */
public class ExhibitionsImageDetailActivity extends BaseActivity {
	private String url;

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.exhibitions_image_detail_activity);
		GestureImageView imageView = (GestureImageView) findViewById(R.id.exhibitions_image_detail);
		// Decoded at up to twice the screen size, so zooming in keeps some detail.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bitmap bitmap = ImageUtil.getBitmapFromMedia(this, url, metrics.widthPixels * 2, metrics.heightPixels * 2);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void initWidgetActions() {
	}
}
