/*
 * Shows a cultural product's name, description and pictures, all passed in the intent extras.
 * initData copies every extra into dataMap and takes the picture list from "image_detail".
 * initView sets the title and text from those values and builds the pager adapter.
 * initWidgetActions picks the display through showImage and sizes the single ImageView. With one
 * picture it is loaded into the ImageView; with more, the ViewPager and page indicator replace it.
 * onDestroy releases whichever bitmaps were loaded.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.adapter.CulturalProductImageViewPagerAdapter;
import com.weldenia.kangzhanguan.view.CirclePageIndicator;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

@SuppressLint("ResourceAsColor")
public class CulturalProductDetailActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private TextView detailTextView;
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private ImageView image;
	
	/**
	 * Holds every extra by its key; only "name" and "detail" are read back from it.
	 */
	private Map<String, Object> dataMap = new HashMap<String, Object>();
	
	private String name;
	private String detail;//介绍详情
	private String url;
	private CulturalProductImageViewPagerAdapter adapter;
	
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private Handler handler = new Handler();
	
	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			for (String key:bundle.keySet()){
				dataMap.put(key, bundle.get(key));
			}
			
			// Each list entry is a map; a single-picture entry keeps its file name under the key
			// "0".
			list = (List<Map<String, Object>>) bundle.getSerializable("image_detail");
		}
		if(dataMap.get("name") != null) name = dataMap.get("name").toString();
		if(dataMap.get("detail") != null) detail = dataMap.get("detail").toString();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.cutural_product_detail_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetLineVisibility(R.color.exhibition_detail_line_color);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		indicator = (CirclePageIndicator) findViewById(R.id.circle);
		image = (ImageView) findViewById(R.id.imageView);
		detailTextView = (TextView) findViewById(R.id.detail);
		
		// name and detail must already have been filled by initData, since they are used here.
		topBar.SetTitle(name);
		detailTextView.setText(detail);
		
		adapter = new CulturalProductImageViewPagerAdapter(CulturalProductDetailActivity.this, TAG);
	}

	@Override
	protected void initWidgetActions() {
			showImage();
		
		image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams pra=(android.widget.RelativeLayout.LayoutParams) image.getLayoutParams();
				pra.width=image.getWidth();
				// Height is 15/16 of the width, so a 640-pixel-wide image becomes 600 pixels tall.
				// Removing the listener stops the resize from rerunning on every layout.
				pra.height=image.getWidth()*15/16;
				image.setLayoutParams(pra);
				image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
	}

	/**
	 * 判断是显示多张图片还是一张图片
	 */
	protected void showImage() {
		// An empty list shows neither the image nor the pager.
		if(list.size() == 1){
			url = list.get(0).get("0").toString();
			// The file name is appended to base_url plus the upload path. The full url is kept in
			// the field so that onDestroy can recycle it.
			url = getString(R.string.base_url)+getString(R.string.cultural_detail_img_upload)+url;
			loadImage(url, image);
		}else if(list.size() > 1){
			// With several pictures the single ImageView is hidden, and the adapter receives the
			// whole list before it is attached to the pager and indicator.
			image.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			adapter.refreshList(list);
			viewPager.setAdapter(adapter);
			indicator.setViewPager(viewPager);
		}
	}
	
	
	/**
	 * 加载图片
	 */
	private void loadImage(final String url, final ImageView imageView) {
		if(url != null && !url.equals("")){
			AsyncTaskLoaderImage.getInstance(CulturalProductDetailActivity.this).loadAsync(TAG, url, imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
				
				public void onImageLoaded(final Bitmap bitmap, String url) {
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null) {
			adapter.recycleBitmaps();
		}
		
		// url is set only in the single-picture case, so the null check skips this step when the
		// pager was used.
		if(url != null) AsyncTaskLoaderImage.getInstance(CulturalProductDetailActivity.this).recycleBitmap(TAG, url);
	}
	
}
