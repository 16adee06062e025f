/*
 * Shows one news article with its praise and collection state, and lets the user share, praise,
 * unpraise or collect it. Loading runs as a chain through handler. initData reads the model, id
 * and type from the extras and posts GETMARKDATA. GetMrakData fetches this device's marks and, on
 * success or error, posts GETDETAIL. initNet then fetches the body and image for
 * updateView(Object). Clicks send requests through mark or removeMarkPraise and record the action
 * in index, which updateView(Object, int) reads once the server reports success.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.util.SaveResourceImgToSDCardUtil;
import com.weldenia.kangzhanguan.view.SharePagePopupWindow;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import java.util.HashMap;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.AsyncTaskLoaderImage;
import netlib.net.DataAsyncTaskGet;
import netlib.net.DataJsonAsyncTask;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;

import selbedex.weixin.WeixinUtil;

@SuppressLint("HandlerLeak")
@TargetApi(16)
public class AdviceDetailActivity extends NetBaseActivity {

	private TopBarTitleBackView topBar;
	private ImageView imageView;
	private ImageView praise;
	private ImageView colection;
	
	private TextView title;
	private TextView time;
	private TextView from;
	private TextView detail;
	private AdviceItemModel model=new AdviceItemModel();
	private MapHelper jsonHelper;
	private DataAsyncTaskGet asyncTaskGet;
	private NetDataGetAsyncTask dataAsyncTask;//获取详情

	private View  layout;
	
	private SharePagePopupWindow popuwindow;
	private WeixinUtil weixinUtil;
	
	private String id;//文章ID
	private String type;
	/**
	 * Together with isCollection, mirrors the server state fetched by GetMrakData; the click
	 * handlers use them to choose which request to send.
	 */
	private boolean isPraise;
	private boolean isCollection;
	/**
	 * Last action sent: 1 praise, 2 collect, 3 remove praise. updateView(Object, int) reads it to
	 * decide which icon and flag to change.
	 */
	private int index;
	/**
	 * Created in the constructor, so it is bound to the thread that builds the activity. It turns
	 * GETDETAIL and GETMARKDATA messages into initNet and GetMrakData calls, and also runs
	 * image-load results.
	 */
	private Handler handler;
	private static final int GETDETAIL=1;
	private static final int GETMARKDATA=2;
	
	private String url="http://www.share.example/";
	
	private  Map<String, Object> resultMap;
	
	public AdviceDetailActivity() {
		super();
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GETDETAIL:
					initNet();
					break;
				case GETMARKDATA:
					GetMrakData();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void initData() {
		super.initData();
		Bundle bundle=getIntent().getExtras();
		// Without extras the model stays the empty default and id and type stay null, yet the mark
		// lookup is still posted.
		if(bundle != null)
		{
			model=(AdviceItemModel) bundle.getSerializable("model");
			id = model.getId();
			type = bundle.getString("type");
		}
		
		handler.sendEmptyMessage(GETMARKDATA);
	
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.advice_detail_activity);
		topBar=(TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.advice_detail));
		topBar.setBackground(R.drawable.title_bg_untrans);
		imageView=(ImageView) findViewById(R.id.imageView);
		title=(TextView) findViewById(R.id.name);
		time=(TextView) findViewById(R.id.release_time);
		from=(TextView) findViewById(R.id.source_from);
		detail=(TextView) findViewById(R.id.detail);

		layout= findViewById(R.id.layout);
		praise=(ImageView) findViewById(R.id.praise);
		colection=(ImageView) findViewById(R.id.collection);
		weixinUtil = new WeixinUtil(AdviceDetailActivity.this);
	}

	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams pra= (LinearLayout.LayoutParams) imageView.getLayoutParams();
				pra.width = imageView.getWidth();
				// Keeps the header image at a 36:23 ratio, so a 720-pixel-wide view becomes
				// 720*23/36 = 460 pixels tall. The listener removes itself so that the size change
				// does not retrigger it on every layout pass.
				pra.height = imageView.getWidth() * 23 / 36;
				imageView.setLayoutParams(pra);
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		this.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popuwindow=new SharePagePopupWindow();
				popuwindow.ShowPopupWinddow(AdviceDetailActivity.this, v,layout);
				popuwindow.setShareListener(new SharePagePopupWindow.ShareListener() {
					
					@Override
					public void onClickWeixin() {
						popuwindow.dismissWindow();
						//发送分享
						String path=SaveResourceImgToSDCardUtil.getInstance(AdviceDetailActivity.this).saveBitmap(R.drawable.share_default, "2.png");
						weixinUtil.sendWeb(AdviceDetailActivity.this, "示例博物馆手机导览", "【示例博物馆】上线啦！赶快下载将展览带回家", path, url,true );
					}
					
					@Override
					public void onClickTencent() {
						popuwindow.dismissWindow();
						//发送分享
						String path=SaveResourceImgToSDCardUtil.getInstance(AdviceDetailActivity.this).saveBitmap(R.drawable.share_default, "2.png");
						weixinUtil.sendWeb(AdviceDetailActivity.this, "示例博物馆手机导览", "【示例博物馆】上线啦！赶快下载将展览带回家", path, url, false);
					}
					
					@Override
					public void onClickSina() {
						popuwindow.dismissWindow();
						Intent intent=new Intent(AdviceDetailActivity.this, ShareActivity.class);
						startActivity(intent);
					}
				});
			}
		});
		
		colection.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Collection can only be added here; once isCollection is true, clicks do nothing.
				if(!isCollection)
				{
					mark(2);
					index=2;
					
				}
			}
		});
		
		praise.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Praise toggles: when unset it sends a like request, when set it sends a remove
				// request, and index records which one so that the response handler knows what to
				// apply.
				if(!isPraise)
				{
					mark(1);
					index=1;
				}else {
					removeMarkPraise();
					index = 3;
				}
				
			}
		});
	}
	
	
	/**
	 * 初始化网络数据
	 */
	private void initNet()
	{
		// Creates a new MapHelper, replacing the one GetMrakData made. mark and removeMarkPraise
		// reuse whichever helper is current, so one of these calls must have run first.
		jsonHelper = new MapHelper(AdviceDetailActivity.this);
		dataAsyncTask = new NetDataGetAsyncTask(TAG, jsonHelper);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String reqUrl = getString(R.string.base_url) + getString(R.string.get_news_detail);
		reqUrl += "id=" + id + "&timestamp=";
		jsonHelper.update(reqUrl, reqMap);
		// Network and cached results both go to updateView(Object). The error path only dismisses
		// the loading dialog and shows the converted error code.
		dataAsyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {
			
			@Override
			public void netData(Object object) {
				updateView(object);
			}
			
			@Override
			public void localData(Object object) {
				updateView(object);
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(AdviceDetailActivity.this, ErrorCodeUtil.convertErrorCode(AdviceDetailActivity.this, errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void updateView(Object object) {
		// Expects a map whose "data" entry is itself a map holding "detail" and "image_detail".
		// The other fields shown come from the model passed in the intent.
		resultMap = (Map<String, Object>) object;
		
		model.setDetail(((Map<String, Object>)resultMap.get("data")).get("detail").toString());
		
		String ImageDetailUrl = ((Map<String, Object>)resultMap.get("data")).get("image_detail").toString();
		
		// An empty image_detail hides the header image rather than leaving an empty box.
		if(ImageDetailUrl != null && !ImageDetailUrl.equals("")){
			model.setImageDetail(ImageDetailUrl);
			loadImage(model.getImageDetail(), imageView);
			
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.GONE);
		}
		
		title.setText(model.getName());
		// Keeps the first ten characters of the release time, so the value must be at least that
		// long. A value shaped like yyyy-MM-dd HH:mm shows only its yyyy-MM-dd part.
		time.setText(model.getReleaseTime().substring(0, 10));
		from.setText(model.getSourceFrom());
		detail.setText(model.getDetail());
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	
	/**
	 * 加载图片
	 */
	private void loadImage(final String url, final ImageView imageView) {
		// A null or empty url skips loading, and the view keeps its current drawable.
		if(url != null && !url.equals("")){
			AsyncTaskLoaderImage.getInstance(AdviceDetailActivity.this).loadAsync(TAG, url, imageView, new AsyncTaskLoaderImage.BitmapImageCallback() {
				
				public void onImageLoaded(final Bitmap bitmap, String url) {
					// Posting through handler sets the bitmap and closes the loading dialog on the
					// handler's thread, whatever thread delivered the callback.
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					});
				}
			});
			
		}
		
		
	}

	/**
	 * 真正改变收藏和点赞的颜色
	 * @param isPraise
	 */
	protected void setPraise(boolean isPraise) {
		// The pressed drawable marks the active state; the selector drawable restores the normal
		// clickable look.
		if(isPraise){
			praise.setImageResource(R.drawable.praise_pressed_img);
		}else{
			praise.setImageResource(R.drawable.praise_img_selector);
		}
		
	}
	
	/**
	 * 真正改变收藏和点赞的颜色
	 * @param isColection
	 */
	protected void setColection(boolean isColection){
		if(isColection){
			colection.setImageResource(R.drawable.colection_pressed_img);
		}else{
			colection.setImageResource(R.drawable.colection_img_selector);
		}
		
	}
	
	public void GetMrakData(){
		
		// Shows the loading dialog that initNet's callbacks or loadImage dismiss later.
		if (loadingDialog != null  && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String reqUrl = getString(R.string.base_url) + getString(R.string.get_mark);
		// openId carries the device IMEI, so marks are looked up per device.
		reqUrl += "openId=" + IMEI + "&id=" + id + "&type=" + type;
		jsonHelper = new MapHelper(AdviceDetailActivity.this);
		asyncTaskGet = new DataAsyncTaskGet(TAG, jsonHelper);
		jsonHelper.update(reqUrl, reqMap);
		asyncTaskGet.excute(new DataAsyncTaskGet.DataBack() {
			
			@Override
			public void netData(Object object) {
				// Both flags must be present as Boolean values. On a null response nothing further
				// happens, including the detail request.
				if (object != null) {
					
					isCollection=(Boolean) ((Map<String, Object>) object).get("isCollection");
					
					setColection(isCollection);
					isPraise=(Boolean) ((Map<String, Object>) object).get("isPraise");
					setPraise(isPraise);
					handler.sendEmptyMessage(GETDETAIL);
					
				}
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				Toast.makeText(AdviceDetailActivity.this, ErrorCodeUtil.convertErrorCode(AdviceDetailActivity.this, errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
				// The detail is still requested after a failed mark lookup, and both icons keep
				// their default state.
				handler.sendEmptyMessage(GETDETAIL);
			}
		});
		
		
	}
	
	/**
	 * 点赞，添加到收藏
	 */
	public void mark(int index){
		
		// The parameters are openId, id and type. The endpoint is chosen by index: 1 for like, 2
		// for favourite.
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("openId",IMEI);
		reqMap.put("id",id);
		reqMap.put("type",type);
		String reqUrl= null;
		if(index == 1){
			 reqUrl = getString(R.string.base_url) + getString(R.string.mark_like);
		}else if(index == 2){
			 reqUrl = getString(R.string.base_url) + getString(R.string.mark_favourite);
		}
		
		jsonHelper.update(reqUrl, reqMap);
		// Sent through dataPool with TO_SERVER, using the asyncTask, dataServiceHelper and
		// dataPool fields inherited from NetBaseActivity.
		asyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
		dataPool.execute(asyncTask, TO_SERVER);
	}
	
	/**
	 * 去除点赞
	 */
	protected void removeMarkPraise() {
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("openId",IMEI);
		reqMap.put("id",id);
		reqMap.put("type", type);//文章类型
		// Same parameters as mark, sent to the remove-like endpoint.
		String reqUrl = getString(R.string.base_url) + getString(R.string.remove_like);
		jsonHelper.update(reqUrl, reqMap);
		asyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
		dataPool.execute(asyncTask, TO_SERVER);
		
	}
	
	@Override
	protected void updateView(Object object, int mode) {
		// Dismisses the dialog first. An ErrorModel is shown as a short toast. A map whose
		// isSuccess is "true" applies the action in index: 1 and 2 set the pressed icon and flag
		// and show a toast, while 3 restores the normal praise icon and clears isPraise.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		if (object != null) {
			if(object instanceof ErrorModel){
				ErrorModel errorModel = (ErrorModel)object;
				Toast.makeText(this, ErrorCodeUtil.convertErrorCode(this, errorModel.getErrorCode()), Toast.LENGTH_SHORT).show();
			}else if(((Map<String, Object>)object).get("isSuccess").toString().equals("true")){
				Log.e("TAG", "MODE" + object);
				
				if(index==1){
					praise.setImageResource(R.drawable.praise_pressed_img);
					isPraise=true;
					Toast.makeText(this, "点赞成功！", Toast.LENGTH_SHORT).show();
				}else if(index==2){
					colection.setImageResource(R.drawable.colection_pressed_img);
					isCollection = true;
					Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
				}else if(index==3){
					praise.setImageResource(R.drawable.praise_img_selector);
					isPraise = false;
				}
			}
			
		}
	}

}
