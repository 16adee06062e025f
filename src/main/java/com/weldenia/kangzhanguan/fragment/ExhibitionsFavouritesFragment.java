/*
 * Shows the favourite exhibitions saved under this device's IMEI and lets the user open or remove
 * them. A request fetches the favourite ids, and updatView matches each id against the bundled
 * exhibitions catalogue to build resultList for the adapter. A tap asks the server for the
 * exhibition's zip address, downloads it, and loadData fills the shared model before opening the
 * detail screen. A long press confirms removal, then a server call deletes the favourite and drops
 * the row from resultList. One loadingDialog is shown before each request and dismissed by every
 * result path.
 */
package com.weldenia.kangzhanguan.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.kangzhanguan.ExhibitionsListDetailActivity;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.adapter.ExhibitionsAdapter;
import com.weldenia.kangzhanguan.constant.GetDataModeCostant;
import com.weldenia.kangzhanguan.model.ExhibitionGroupModel;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.util.ResourceUtil;
import com.weldenia.kangzhanguan.widget.LoadingDialog;
import com.weldenia.kangzhanguan.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.helper.DataServiceHelper;
import netlib.model.ErrorModel;
import netlib.net.DataAsyncTaskPool;
import netlib.net.DataJsonAsyncTask;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.ErrorCodeUtil;
import netlib.util.PhoneUtil;

import url.util.UrlControlUtil;

public class ExhibitionsFavouritesFragment extends BaseFragment implements GetDataModeCostant,XListView.IXListViewListener {
	private ExhibitionsAdapter adapter;
	private MapHelper jsonHelper;
	private NetDataGetAsyncTask asyncTask;
	private XListView listView;
	private ResourceUtil resourceUtil;
	private Map<String, Object> resultMap;
	/**
	 * Reused for every tap: initDownload stores the clicked id here, and loadData later reads it
	 * back and overwrites the rest.
	 */
	private ExhibitionsModel model = new ExhibitionsModel();
    private String IMEI;
    private LoadingDialog loadingDialog;
	/**
	 * Rows currently shown by the adapter. updatView replaces it on each load, and removal indexes
	 * into it by list position.
	 */
	private List<ExhibitionGroupModel> resultList = new ArrayList<ExhibitionGroupModel>();
	private DataServiceHelper dataServiceHelper;
	private DataAsyncTaskPool dataPool;
	private DataJsonAsyncTask dataJsonAsyncTask;

	@Override
	protected void initData() {
		super.initData();
	    // The IMEI becomes the openId for both the favourites list request and the removal
	    // request, so it must be read before either runs.
	    IMEI = PhoneUtil.getIMEI(mContext);
		initDialog();
		resourceUtil = ResourceUtil.getInstance(mContext);
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.exhibitions_favourites_fragment, container, false);
	}

	@Override
	protected void initView(View view) {
		listView = (XListView) view.findViewById(R.id.listView);
		adapter = new ExhibitionsAdapter(mContext, TAG);
		listView.setAdapter(adapter);
		// Load-more is turned off, which is why onLoadMore has no body; only pull-to-refresh is
		// active.
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setXListViewListener(this);
	}

	@Override
	protected void initWidgetActions() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The row's holder carries its ExhibitionGroupModel. Its index goes into the
				// download request URL, and its id is later used to read the unpacked data.
				ExhibitionsAdapter.ViewHolder holder = (ExhibitionsAdapter.ViewHolder) arg1.getTag();
				String exhibitionIndex = holder.model.getIndex();
				String exhibitionID = holder.model.getId();
				initDownload(exhibitionIndex, exhibitionID);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// Declared final so the confirm button's listener can read the row's model after
				// the long-press callback has returned.
				final ExhibitionsAdapter.ViewHolder holder = (ExhibitionsAdapter.ViewHolder) arg1.getTag();
				AlertDialog.Builder b = new AlertDialog.Builder(mContext).setTitle("系统提示").setMessage("你确定要删除该收藏吗？")
				  .setNegativeButton("取消", new DialogInterface.OnClickListener(){   
		                 
		            @Override   
		            public void onClick(DialogInterface dialog, int which) {   
		            }   
		        }).setPositiveButton("确认", new DialogInterface.OnClickListener(){   
		                 
		            @Override   
		            public void onClick(DialogInterface dialog, int which) {   
		                
		            	String  id = holder.model.getId();
		            	Log.e("arg2", arg2+"");
		            	// The list position minus one is used as the index into resultList when
		            	// the removal succeeds.
		            	removeFavourite(id,arg2-1,dialog);
		            }   
		        });  
				 b.show();  
				// Returning true consumes the long press, so a plain click is not also delivered
				// for the same touch.
				return true;
			}
		});
		initNet();
	}

	/**
	 * Builds the favourites query (openId is the IMEI, type is 1) and runs it. Both cached and
	 * network results go to updatView, and errors dismiss the dialog and stop the refresh header.
	 * Pull-to-refresh calls this again.
	 */
	protected void initNet() {
		jsonHelper = new MapHelper(mContext);
		asyncTask = new NetDataGetAsyncTask(TAG,jsonHelper);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String reqUrl = getString(R.string.base_url)
				+ getString(R.string.favourite_list) 
				+"openId="+IMEI +"&"
				+"type="+1;
		reqUrl = reqUrl +"&"+"timestamp=";
		jsonHelper.update(reqUrl, reqMap);
		asyncTask.excute(true, "isExpired",new NetDataGetAsyncTask.DataBack() {
			
			@Override
			public void netData(Object object) {
				updatView(object);
			}
			
			@Override
			public void localData(Object object) {
				updatView(object);
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				listView.stopRefresh();
				Toast.makeText(mContext, ErrorCodeUtil.convertErrorCode(mContext, errorModel.getErrorCode()), Toast.LENGTH_LONG).show();
				
				
			}
		});
		// The dialog is shown after the task starts. Each callback dismisses it only if it is
		// showing, so this order does not leave it stuck.
		if(loadingDialog != null && !loadingDialog.isShowing()){
			loadingDialog.show();
		}

	}

	/**
	 * Always dismisses the dialog and ends the refresh. If the map is null, nothing else changes,
	 * and the previous rows stay.
	 */
	protected void updatView(Object object) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		listView.stopRefresh();
		resultMap  = (Map<String, Object>) object;
		if(resultMap != null){
		    
		    resultList = new ArrayList<ExhibitionGroupModel>();
		    // If the server returns no "data", the list is cleared to an empty result instead of
		    // keeping stale rows.
		    if(resultMap.get("data") == null){
		    	adapter.refresh(resultList);
		    	return;
		    }
		    Log.e("Tag", ""+resultMap);
            List<Map<String,Object>> list = (List<Map<String, Object>>) resultMap.get("data");
            for(int i = 0 ;i < list.size();i++){
                String id = list.get(i).get("id").toString().trim();
                // The raw catalogue is read and parsed again on every pass of the outer loop, once
                // per favourite id.
                String result = ResourceUtil.getInstance(mContext).readTextFileFromRawResourceId(mContext, R.raw.exhibitions_list);
				Map<String, Object> dataMap = new Gson().fromJson(result,new TypeToken<Map<String, Object>>(){}.getType());
				// The catalogue's "data" object is expected to hold groups keyed "0" through "8".
				// A missing key would make items null.
				for(int j=0;j<9;j++){
                	List<Map<String, Object>> items= (List<Map<String, Object>>) ((Map<String, Object>) dataMap.get("data")).get(j+"");
                	for(int k=0;k<items.size();k++){
                		if(id.equals(items.get(k).get("id").toString().trim())){
                			if(items.get(k).get("id").toString().equals(id)){
                				Map<String, Object> map = items.get(k);
                				ExhibitionGroupModel model = new ExhibitionGroupModel();
                				model.setName(map.get("name").toString());
                				model.setImage(map.get("image").toString());
                				model.setId(map.get("id").toString());
                				model.setIndex(map.get("index").toString());
                				resultList.add(model);
                				// The break only leaves the k loop, so the search carries on in
                				// later groups. An id listed in two groups yields two rows. For
                				// favourites ids "3" and "7", each found once, resultList holds
                				// their two catalogue entries in the server's order.
                				break;
                			}
                		}
                	}
                }
		    }
           adapter.refresh(resultList);
           
		}
	}
	/**
	 * Sends openId, id and type "1" to the remove endpoint through a DataJsonAsyncTask run in
	 * TO_SERVER mode. The position and the confirm dialog are passed through to updateView.
	 */
	protected void removeFavourite(String id,final int position,final DialogInterface dialog) {
		 HashMap<String, String> reqMap = new HashMap<String, String>();
         reqMap.put("openId", IMEI);
         reqMap.put("id", id);
         reqMap.put("type", "1");
        
         jsonHelper = new MapHelper(mContext);
         String url = getString(R.string.base_url) + getString(R.string.remove_favourite);
         jsonHelper.update(url, reqMap);
         dataPool = new DataAsyncTaskPool();
       
		 dataServiceHelper = new DataServiceHelper() {
             @Override
             public void preExecute() {
             	if(loadingDialog != null && !loadingDialog.isShowing()){
     				loadingDialog.show();
     			}
             }
 			//Tag,获取到的结果,模式
             @Override
             public void postExecute(String TAG, Object result, Object... params) {
             		// The first extra param is expected to be an Integer mode. Casting it unboxes,
             		// so a missing or null value would throw here.
             		int mode = (Integer) params[0];
             		updateView(result, mode,dialog,position);
             }

 			@Override
 			public Object doInBackground(Object... params) {
 				// No background work is supplied here; the request itself is run by
 				// DataJsonAsyncTask.
 				return null;
 			}
         };
         dataJsonAsyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
         dataPool.execute(dataJsonAsyncTask, TO_SERVER);
	}
	/**
	 * An ErrorModel result shows its converted error text. Otherwise, only an "isSuccess" of
	 * "true" changes anything; any other value leaves the list and dialog as they are with no
	 * message.
	 */
	protected void updateView(Object result, int mode,DialogInterface dialog,int position) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Log.e("result", result+"");
        if (result instanceof ErrorModel) {
            ErrorModel errorModel = (ErrorModel) result;
            Toast.makeText(mContext, ErrorCodeUtil.convertErrorCode(mContext, errorModel.getErrorCode()), Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> resultMap = (Map<String, Object>) result;
            if(resultMap.get("isSuccess").toString().equals("true")){
            	if(resultList != null){
            		// Removing by index shifts every later row down by one, and the adapter is
            		// refreshed right away so the visible positions match again.
            		resultList.remove(position);
            		adapter.refresh(resultList);
            		dialog.cancel();
            		Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
            	}
   
            }
        }
	
	}
	/**
	 * Stores the id for loadData, then requests the exhibition's download info by its index. A
	 * network result passes netType 1 to downldView and a cached one passes 0.
	 */
	protected void initDownload(String index,String id) {
		model.setId(id);
		HashMap<String, String> reqMap = new HashMap<String, String>();
		String url = getString(R.string.base_url) + getString(R.string.dowload_exhibition_part);
		url = url + "id=" +index;
		url = url +"&"+"timestamp=";
		jsonHelper = new MapHelper(mContext);
		jsonHelper.update(url, reqMap);
		asyncTask = new NetDataGetAsyncTask(TAG,jsonHelper);
		asyncTask.excute(true, "isExpired", new NetDataGetAsyncTask.DataBack() {
			
			@Override
			public void netData(Object object) {
				downldView(object,1);
			}
			
			@Override
			public void localData(Object object) {
				downldView(object,0);
			}
			
			@Override
			public void errorData(ErrorModel errorModel) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(mContext, ErrorCodeUtil.convertErrorCode(mContext, errorModel.getErrorCode()), Toast.LENGTH_LONG).show();			
			}
		});
		if(loadingDialog != null && !loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}
	/**
	 * Stops with a "no data" toast when isSuccess is "false" or no "url" is present. Otherwise it
	 * rewrites the address through UrlControlUtil and starts the zip download.
	 */
	protected void downldView(Object result, int netType) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Map<String, Object> tempMap = (Map<String, Object>) result;
		if(((Map<String, Object>) result).get("isSuccess").toString().equals("false")){
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(tempMap.get("url") == null){
			Log.e("Tag", "执行到这里");
			Toast.makeText(mContext, "暂时没有数据！！！", Toast.LENGTH_SHORT).show();
			return;
		}
		/**
		 * 线上地址文件URL
		 */
		String zipUrl = tempMap.get("url").toString();
		zipUrl = UrlControlUtil.getInstance(mContext).replaceUrl(zipUrl);
		//下载
		AsyncZipFileHasProgress asyncZipFileHasProgress = new AsyncZipFileHasProgress(mContext, zipUrl);
		asyncZipFileHasProgress.setBackDataLinster(new AsyncZipFileHasProgress.BackDataLinster() {

			// Only the two success callbacks act; error and cancel leave the screen as it is.
			@Override
			public void error() {

			}

			@Override
			public void downloaded(String path) {
				// Both success callbacks pass the local path to loadData, so either one opens the
				// detail screen.
				loadData(path);
			}

			@Override
            public void downloadFinshed(String path) {
				loadData(path);
            }

			@Override
			public void cancel() {

			}
		});
		// The progress dialog appears only for a network result (netType 1); a cached result
		// downloads without it.
		boolean isShowDialog = netType ==1;
		asyncZipFileHasProgress.showDownloadDialog(isShowDialog);
	}
	/**
	 * Fills the shared model field from the unpacked data and opens the detail screen. The model
	 * is reused across clicks, so audio and the item list are reset before they are filled.
	 */
	protected void loadData(String path) {
		Map<String, Object> resultObject = new HashMap<String, Object>();
		// Reads the unpacked data map for the stored id from the downloaded path; its "data" entry
		// is required.
		resultObject = resourceUtil.readMap(mContext,path,model.getId());
		Map<String, Object> map = (Map<String, Object>) resultObject.get("data");
		model.setName(map.get("name").toString());
		model.setImageDetail(map.get("image_detail").toString());
		model.setDesc(map.get("desc").toString());
		// The cast needs "hasAudio" to be a JSON boolean. A string there would throw
		// ClassCastException.
		model.setHasAudio((Boolean) map.get("hasAudio"));
		// Audio is set only when present and non-empty. Otherwise it stays null.
		model.setAudio(null);
		if(map.get("audio") != null && !map.get("audio").equals("")){
			model.setAudio(map.get("audio").toString());
		}
		List<ExhibitionsItemModel>  itemModels= new ArrayList<ExhibitionsItemModel>();
        // Without a "list" entry, the item list stays empty.
        model.setModel(itemModels);
        if(map.get("list") != null){
			List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("list");
			for(int i=0;i < list.size();i++){
				ExhibitionsItemModel itemModel = new ExhibitionsItemModel();
				Map<String, Object> item = list.get(i);
				itemModel.setItemName(item.get("item_name").toString());
				itemModel.setItemImageList(item.get("item_image_list").toString());
				itemModel.setItemImageDetail(item.get("item_image_detail").toString());
				itemModel.setItemDetail(item.get("item_detail").toString());
				itemModel.setItemImageLarge(item.get("item_image_large").toString());
				itemModels.add(itemModel);
			}
			model.setModel(itemModels);
        }
		// The model field is created at construction and never set to null here, so this branch
		// always runs.
		if(model != null){
			 Intent intent = new Intent();
			 intent.setClass(mContext, ExhibitionsListDetailActivity.class);
			 Bundle bundle = new Bundle();
			 bundle.putSerializable("model", model);
			 intent.putExtra("path", path);
			 intent.putExtras(bundle);
			 startActivity(intent);
		}
		
	}
	  /**
	   * The loading dialog is created once and reused by all requests. It ignores outside touches,
	   * and the back key cancels it.
	   */
	  protected void initDialog() {
	        if (loadingDialog == null) {
	            loadingDialog = new LoadingDialog(mContext, R.style.my_dialog);
	            loadingDialog.setCancelable(false);
	            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                @Override
	                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
	                    if (keyCode == KeyEvent.KEYCODE_BACK) {
	                        if (loadingDialog != null) {
	                            loadingDialog.cancel();
	                        }
	                    }
	                    // Returning true consumes every key, not only back, while the dialog is
	                    // showing.
	                    return true;
	                }
	            });
	        }
	    }
	  
	  	@Override
		public void onRefresh() {
				initNet();
		}
	  
		@Override
		public void onLoadMore() {
			
		}
}
