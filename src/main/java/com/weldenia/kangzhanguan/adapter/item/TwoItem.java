/*
 * Row view that shows up to two products side by side, each with an image and a name. updateView
 * hides both slots, then fills and reveals one slot for each of the first two entries of the
 * "data" list, keeping each entry as its slot's tag. A tap on a slot passes that tag to
 * openDetail, which copies the entry into Intent extras and starts CulturalProductDetailActivity.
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

public class TwoItem extends BaseElement {

	private ImageView imageView1;
	private ImageView imageView2;
	private View layout1, layout2;
	private TextView name1;
	private TextView name2;
	private String TAG;
	/**
	 * Bound to the Looper of the constructing thread; image callbacks post their results through
	 * it.
	 */
	private Handler handler = new Handler();

	public TwoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoItem(Context context) {
		super(context);
	}
	

	/**
	 * Invoked from the BaseElement constructor before this class's field initializers run. The
	 * view fields are declared without initializers, so these assignments persist.
	 */
	protected void initView(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.two_item, this, true);
		imageView1 = (ImageView) findViewById(R.id.item1_image);
		imageView2 = (ImageView) findViewById(R.id.item2_image);
		
		name1 = (TextView) findViewById(R.id.item1_name);
		name2 = (TextView) findViewById(R.id.item2_name);
		
		layout1 = findViewById(R.id.layout1);
		layout2 = findViewById(R.id.layout2);
		
		layout1.setOnClickListener(new View.OnClickListener() {  
			
			@Override  
			public void onClick(View v) {  
				// Relies on updateView having stored this slot's entry as the tag.
				Map<String, Object> map = (Map<String, Object>) layout1.getTag();
				openDetail(map);
			}
		});
		
		layout2.setOnClickListener(new View.OnClickListener() {  
			
			@Override  
			public void onClick(View v) {  
				Map<String, Object> map = (Map<String, Object>) layout2.getTag();
				openDetail(map);
			}
		});
		
	}
	

	@Override
	public void updateView( Map<String, Object> map,String TAG,int position ) {
		this.TAG =TAG;
		List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("data");
		
		// Both slots start hidden, so a recycled row with one entry does not keep showing a stale
		// second item. INVISIBLE keeps each slot's space in the layout.
		layout1.setVisibility(View.INVISIBLE);
		layout2.setVisibility(View.INVISIBLE);
		
		// A one-entry list reveals only slot 1. Entries from index 2 onward fall through the
		// switch unused, and an empty list leaves both slots hidden.
		for(int i=0; i<list.size(); i++){
			Map<String, Object> item = list.get(i);
			String url;

			switch(i){
			case 0:url = item.get("image_list").toString();
				layout1.setVisibility(View.VISIBLE);
				layout1.setTag(item);
				name1.setText(item.get("name").toString());
				imageView1.setTag(url);
				loadImage(url,imageView1);
				break;
			case 1:url = item.get("image_list").toString();
				layout2.setVisibility(View.VISIBLE);
				layout2.setTag(item);
				name2.setText(item.get("name").toString());
				imageView2.setTag(url);
				loadImage(url,imageView2);
				break;
			}
		}
		
	
	}
	
	private void loadImage(String url , final ImageView imageView){
		// Loading is skipped for an empty URL.
		if(!url.equals("") && url!=null){
			AsyncTaskLoaderImage.getInstance(mContext).loadAsync(TAG,url, imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
						
				@Override
				public void onImageLoaded(final Bitmap bitmap, final String url) {
					// Posts back to the Handler's thread before touching the ImageView, since the
					// loader's callback thread is not fixed here.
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
				// The "image_detail" URLs become a list of one-entry maps keyed by position, e.g.
				// ["p","q"] becomes [{"0":"p"},{"1":"q"}], added as a Serializable bundle extra.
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
			// Other keys are passed as their value's toString result.
			intent.putExtra(key, map.get(key).toString());
			
			
		}
		intent.setClass(mContext, CulturalProductDetailActivity.class);
		getContext().startActivity(intent);
	}

}
