/*
 * A list adapter that shows one row per special item, with an image loaded asynchronously from its
 * URL and the item's name. getView reuses row views through ViewHolder, and updateView binds a
 * model, starts the image load and fixes the image height to its width. refresh replaces the
 * backing list, while addData appends to it. Every image URL that is bound is recorded in urls, so
 * recycleBitmaps can hand them all to the image loader under this adapter's TAG.
 */
package com.weldenia.kangzhanguan.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.weldenia.kangzhanguan.model.SpecialItemModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;

@TargetApi(16)
public class SpecialListAdapter extends BaseAdapter 
{
	private List<SpecialItemModel> list=new ArrayList<SpecialItemModel>();
	/**
	 * Acts as a set of every image URL bound so far, with empty-string values; refresh does not
	 * clear it.
	 */
	private Map<String,String> urls=new HashMap<String,String>();
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Created on the thread that builds the adapter; load callbacks post to it so the bitmap is
	 * set on that thread.
	 */
	private Handler handler=new Handler();
	private String TAG;
	public SpecialListAdapter(Context context,String TAG) 
	{
		super();
		this.TAG=TAG;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are plain positions, so they change when refresh or addData alters the list.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder = null;
		SpecialItemModel specialItemModel=list.get(position);
		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in its tag is reused.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.exhibitions_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else
		{
			viewHolder =(ViewHolder) convertView.getTag();
		}
		viewHolder.updateView(specialItemModel);
		
		return convertView;
	}
	
	/**
	 * ItemView的ViewHolder
	 *
	 */
	public class ViewHolder
	{
		private ImageView imageView;
		private TextView textView;
		
		public ViewHolder(View convertView)
		{
			imageView = (ImageView) convertView.findViewById(R.id.item_image);
			textView = (TextView) convertView.findViewById(R.id.item_name);
		}
		public SpecialItemModel model;
		
		public void updateView(SpecialItemModel model)
		{
			this.model=model;
			String url=model.getImage_list();
			urls.put(url, "");
			
			// The tag records which URL this image view was last bound to.
			imageView.setTag(url);
			loadImage(url, imageView);
			// A listener is added on each bind and removes itself after its first run.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams) imageView.getLayoutParams();
					layoutParams.width=imageView.getWidth();
					
					// Integer math keeps a 16:35 ratio; for example, 700 px wide gives 320 px
					// tall.
					layoutParams.height=imageView.getWidth()*16/35;
					imageView.setLayoutParams(layoutParams);
					imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			
			textView.setText(model.getName());
		}
	}
	
	/**
	 * 刷新
	 * 
	 * @param list
	 */
	public void refresh(List<SpecialItemModel> list) 
	{
		this.list.clear();
		// addAll copies the element references, so later changes to the caller's list do not reach
		// this adapter.
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * 添加
	 * 
	 * @param list
	 */
	public void addData(List<SpecialItemModel> list) 
	{
		this.list.addAll(list);
		notifyDataSetChanged();
	}
	
	private void loadImage(String url,final ImageView imageView)
	{
		// A null or empty URL starts no load, and a recycled view keeps whatever bitmap it showed
		// before.
		if(url!=null&&!url.equals(""))
		{
			AsyncTaskLoaderImage.getInstance(context).loadAsync(TAG,url, imageView, new AsyncTaskLoaderImage.BitmapImageCallback() 
			{
				@Override
				public void onImageLoaded(final Bitmap bitmap, String imageUrl) 
				{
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
	
	public  void recycleBitmaps()
	{
		// Passes all recorded URLs at once, keyed by this adapter's TAG.
		AsyncTaskLoaderImage.getInstance(context).recycleBitmaps(TAG,urls);
	}
}
