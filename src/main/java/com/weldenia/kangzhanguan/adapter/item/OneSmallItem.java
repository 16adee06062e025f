/*
 * Row view that shows one product as a small image with its name. updateView stores the first
 * entry of the "data" list as the layout's tag, sets the name and starts an asynchronous load of
 * the "image_list" URL. Tapping the layout turns that stored entry into Intent extras and opens
 * CulturalProductDetailActivity.
 */
package com.weldenia.kangzhanguan.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.kangzhanguan.CulturalProductDetailActivity;
import com.weldenia.kangzhanguan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

public class OneSmallItem  extends BaseElement {

	private ImageView imageView;
	private View layout;
	private TextView name;
	private String TAG;
	/**
	 * Bound to the Looper of the thread that builds this view, so each bitmap is set on that
	 * thread rather than on the loader's thread.
	 */
	private Handler handler = new Handler();

	public OneSmallItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OneSmallItem(Context context) {
		super(context);
	}

	/**
	 * Called by the BaseElement constructor before this class's own field initializers run. The
	 * fields assigned here carry no initializer, so nothing overwrites them afterwards.
	 */
	protected void initView(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.one_item_small, this, true);
		imageView = (ImageView) findViewById(R.id.item_image);
		name = (TextView) findViewById(R.id.item_name);
		layout = findViewById(R.id.layout);
		
		layout.setOnClickListener(new View.OnClickListener() {  
			
			@Override  
			public void onClick(View v) {  
				// The tag is set only by updateView, so a click before the first update finds no
				// entry.
				Map<String, Object> map = (Map<String, Object>) layout.getTag();
				openDetail(map);
			}
		});
	}
	
	
	@Override
	public void updateView( Map<String, Object> map,String TAG,int position ) {
		this.TAG =TAG;
		// Only index 0 of "data" is used. An empty list, or a missing "name" or "image_list",
		// stops the update with an exception.
		Map<String, Object> item = ((List<Map<String, Object>>)map.get("data")).get(0);
		layout.setTag(item);
		name.setText(item.get("name").toString());
		String url = item.get("image_list").toString();
		imageView.setTag(url);
		loadImage(url,imageView);
	}
	
	private void loadImage(String url , final ImageView imageView){
		// The TAG is passed to the loader together with the URL and the target view, and no load
		// starts for an empty URL.
		if(!url.equals("") && url!=null){
			AsyncTaskLoaderImage.getInstance(mContext).loadAsync(TAG,url, imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
						
				@Override
				public void onImageLoaded(final Bitmap bitmap, final String url) {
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
	
	
	protected void openDetail(Map<String, Object> map){
		Intent intent = new Intent();
		for(String key : map.keySet()){
			if(key.equals("image_detail")){
				// Each image_detail URL is wrapped in its own map under its position as a string:
				// two URLs give [{"0":first},{"1":second}].
				List<String> m = (List<String>) map.get("image_detail");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for(int k=0; k<m.size(); k++ ){
					Map<String, Object> i = new HashMap<String, Object>();
					i.put(""+k, m.get(k).toString());
					list.add(i);
				}
				Bundle bundle=new Bundle();
				bundle.putSerializable(key, (Serializable)list);
				intent.putExtras(bundle);
				continue ;
			}
			// All keys other than "image_detail" become string extras through toString.
			intent.putExtra(key, map.get(key).toString());
			
			
		}
		intent.setClass(mContext, CulturalProductDetailActivity.class);
		getContext().startActivity(intent);
	}
}
