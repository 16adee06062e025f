/*
 * A horizontal pager of exhibition cover images that repeat every nine positions; tapping an image
 * fetches that exhibition's data, downloads its zip and opens ExhibitionListActivity on the
 * downloaded path. The path runs from the click listener set in instantiateItem to initDownload,
 * then through a NetDataGetAsyncTask callback to downldView, and from the zip downloader's
 * callbacks to loadData and imageClick. The one loadingDialog, built in the constructor, is shown
 * once a request starts and dismissed in downldView or errorData. Each tap replaces the jsonHelper
 * and dataGetAsyncTask fields with new instances.
 */
package com.weldenia.kangzhanguan.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weldenia.kangzhanguan.ExhibitionListActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.model.ErrorModel;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import url.util.UrlControlUtil;

@TargetApi(11)
public class HomeAdapter extends PagerAdapter{
	/**
	 * Used both as the log tag and as the tag handed to the network task.
	 */
	private String TAG;
	private Activity activity;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Chooses how side pages are shrunk: view scaling when true, resized layout params after the
	 * first layout pass when false.
	 */
	private boolean isNewSdk=false;
	private NetDataGetAsyncTask dataGetAsyncTask;
	protected LoadingDialog loadingDialog;
	protected Map<String, Object> resultMap;
	protected MapHelper jsonHelper;

	public HomeAdapter(Activity activity,Context context,boolean isNewSdk,String TAG) 
	{
		this.activity=activity;
		this.context=context;
		this.isNewSdk=isNewSdk;
		this.TAG=TAG;
		inflater=LayoutInflater.from(context);
		initDialog();
	}


	@Override
	public int getCount() {
		// A fixed large count, while content repeats by position % 9; for example, position 10
		// shows the same image as position 1.
		return 9999;
	}

	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// The page key returned by instantiateItem is the inflated view itself.
		return arg0==arg1;
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final View view=inflater.inflate(R.layout.home_exhibition_item_fragment, null);
		final ImageView imageView=(ImageView) view.findViewById(R.id.imgeView);
		Log.e(TAG, ""+position);
		setImage(position%9, imageView);
		
		imageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				// Positions that are multiples of nine show the preface image (index 0) but
				// request exhibition id 9; for example, position 18 requests 9 and position 13
				// requests 4.
				if(position%9!=0)
				{
					initDownload(position%9);
				}else {
					initDownload(9);
				}
			}
		});
		
		// The tag holds the raw position, not the wrapped index.
		view.setTag(position);
		container.addView(view);
		if(!isNewSdk)
		{
			// Width and height are only known after layout, so the resize waits for the first
			// global layout.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					
					int width=view.getWidth();
					int height=view.getHeight();
					
					LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams) imageView.getLayoutParams();
					// On a 500x400 page a non-preface image becomes 400x320 with a 50 px left
					// margin; the preface image fills the page.
					if(position%9!=0)
					{
						layoutParams.gravity=Gravity.CENTER;
						layoutParams.leftMargin=(int) (width*0.1);
						layoutParams.width=(int) (width*0.8);
						layoutParams.height=(int) (height*0.8);
					}else {
						layoutParams.gravity=Gravity.CENTER;
						layoutParams.leftMargin=0;
						layoutParams.width=width;
						layoutParams.height=height;
					}
					imageView.setLayoutParams(layoutParams);
					// Removing the listener makes the resize run only once for each page instead
					// of on every later layout pass.
					imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}else
		{
			// This branch tests the raw position, so only position 0 stays at full scale;
			// positions 9, 18 and so on are scaled to 0.8.
			if(position==0)
			{
				view.setScaleX(1); 
				view.setScaleY(1); 
			}else {
				view.setScaleX(0.8f); 
				view.setScaleY(0.8f); 
			}
		}
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged.
		return POSITION_NONE;
	}
	
	/**
	 * An index outside 0 to 8 falls to default and leaves the image unchanged.
	 */
	protected void setImage(int pagerIndex,ImageView imageView)
	{
		switch (pagerIndex) 
		{
		case 0:
			imageView.setImageResource(R.drawable.perface_img);
			break;
		case 1:
			imageView.setImageResource(R.drawable.exhibitions_first);
			break;
		case 2:
			imageView.setImageResource(R.drawable.exhibitions_second);
			break;
		case 3:
			imageView.setImageResource(R.drawable.exhibitions_third);
			break;
		case 4:
			imageView.setImageResource(R.drawable.exhibitions_forth);
			break;
		case 5:
			imageView.setImageResource(R.drawable.exhibitions_fifth);
			break;
		case 6:
			imageView.setImageResource(R.drawable.exhibitions_six);
			break;
		case 7:
			imageView.setImageResource(R.drawable.exhibitions_seven);
			break;
		case 8:
			imageView.setImageResource(R.drawable.exhibitions_eight);
			break;
		default:
			break;
		}
	}
	
	
	protected void initDownload(final int index)
	{
		Map<String,  String> reqMap=new HashMap<String,  String>();
		
		String url=context.getString(R.string.base_url)+context.getString(R.string.dowload_exhibition_part);
		// Index 3 appends "id=3&timestamp=" to the configured base and part strings.
		url=url+"id="+index+"&timestamp=";
		
		// A new helper and task are made for every call, replacing the previous ones held in the
		// fields.
		jsonHelper=new MapHelper(context);
		jsonHelper.update(url, reqMap);
		
		
		dataGetAsyncTask =new NetDataGetAsyncTask(TAG,jsonHelper);
		// Network results reach downldView with dataLevel 1 and cached results with 0; errors
		// dismiss the dialog and show a translated error code.
		dataGetAsyncTask.excute(true, "isExpired",new NetDataGetAsyncTask.DataBack() {
			
			@Override
			public void netData(Object object) {
				downldView(object, 1,index);
			}
			
			@Override
			public void localData(Object object) {
				downldView(object, 0,index);
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if(loadingDialog!=null&&loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				Toast.makeText(context.getApplicationContext(),ErrorCodeUtil.convertErrorCode(context.getApplicationContext(), errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
		
		
		// The dialog is shown after the task is started, and the callbacks are responsible for
		// dismissing it.
		if(loadingDialog!=null&&!loadingDialog.isShowing())
		{
			
			loadingDialog.show();
		}
		
	}
	
	
	// dataLevel: 1 = data from the network, 0 = local cached data
	protected void downldView(Object result,int dataLevel,final int index)
	{
		if(loadingDialog!=null&&loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		
		Map<String, Object> tempMap=(Map<String, Object>) result;
		// A "false" isSuccess and a missing url both show the same no-data toast; a download
		// starts only when a url is present.
		if(tempMap.get("isSuccess").toString().equals("false"))
		{
			
			Toast.makeText(context,"暂时没有数据！！！", Toast.LENGTH_SHORT).show();
		}else if(tempMap.get("url")==null)
		{
			Toast.makeText(context,"暂时没有数据！！！", Toast.LENGTH_SHORT).show();
		}else 
		{
			String zipDownloadUrl=tempMap.get("url").toString();
			// The server-supplied URL is passed through UrlControlUtil before the download.
			zipDownloadUrl=UrlControlUtil.getInstance(context).replaceUrl(zipDownloadUrl);
			Log.e("TAGuRL", zipDownloadUrl);
			AsyncZipFileHasProgress asyncZipFileHasProgress=new AsyncZipFileHasProgress(context, zipDownloadUrl);

			asyncZipFileHasProgress.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {
				
				@Override
				public void error() {
					
				}
				
				// Both completion callbacks route to loadData with the same index, so either one
				// opens the list.
				@Override
				public void downloaded(String filePath) {
					loadData(filePath, index);
				}
				
				@Override
				public void downloadFinshed(String filePath) {
					
					loadData(filePath, index);
				}
				
				@Override
				public void cancel() {
					
				}
			});
			// The download dialog gets true for network data and false for cached data.
			asyncZipFileHasProgress.showDownloadDialog(dataLevel==1?true:false);
		}
	}
	
	protected void loadData(String filePath,int index)
	{
		imageClick(index,filePath);
	}
	
	/**
	 * Starts ExhibitionListActivity with the exhibition index, the downloaded path and
	 * from="home", then finishes the host activity.
	 */
	private void imageClick(int index,String path) 
	{
		Intent intent=new Intent();
		intent.putExtra("index", index);
		intent.putExtra("path", path);
		intent.putExtra("from", "home");
		
		intent.setClass(context, ExhibitionListActivity.class);
		
		context.startActivity(intent);
		activity.finish();
	}
	
	
	protected void initDialog()
	{
		// Builds the dialog only once, so repeated calls keep the same instance.
		if(loadingDialog==null)
		{
			loadingDialog=new LoadingDialog(context, R.style.my_dialog);
			loadingDialog.setCancelable(false);
			
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) 
				{
					switch (keyCode) 
					{
					case KeyEvent.KEYCODE_BACK:
						if(loadingDialog!=null)
						{
							loadingDialog.cancel();
						}
						break;
					default:
						break;
					}
					// Returning true consumes every key, so Back only cancels through the explicit
					// branch above and no other key reaches the default handling.
					return true;
				}
			});
		}
	}

}
