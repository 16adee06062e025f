/*
 * Loads images by URL for views and other callers, keeping decoded bitmaps in a memory LRU cache
 * keyed by TAG plus URL hash and raw files on disk named by the hash alone. loadAsync answers from
 * the memory cache when it can. Otherwise it merges requests for the same key into one callback
 * list under _lock and submits one LoaderImageThread per key to a thread pool. The worker runs
 * loadSync, which checks the cache, then the disk copy, then downloads, caches the result and
 * delivers it to every queued callback. recycleBitmap undoes this per key by recycling the cached
 * bitmap, flagging the worker and dropping pending callbacks. urlMap records downloaded lengths so
 * disk copies can be checked.
 */
package netlib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netlib.util.ImageUtil;
import netlib.util.LibIOUtil;
import netlib.util.PhoneUtil;

public class AsyncTaskLoaderImage {
	private final String MY_TAG = "AsyncTaskLoaderImage";
	private Context context;
	/**
	 * The single shared instance; getInstance creates it lazily and clearCache replaces it.
	 */
	private static AsyncTaskLoaderImage asyncTaskLoadImage = null;

	/** 默认图像最大宽度 */
	public static final int DEFAULT_MAX_WIDTH = 320;

	/** 默认图像最大高度 */
	public static final int DEFAULT_MAX_HEIGHT = 480;

	/**
	 * Pending callbacks per key TAG+hash, read and changed only under _lock. An entry means a load
	 * for that key is under way, and new requests join its list.
	 */
	private HashMap<String, List<BitmapImageCallback>> _callbacks;
	/**
	 * Holds at most one worker per key TAG+hash.
	 */
	private ConcurrentHashMap<String, LoaderImageThread> threads;
	/**
	 * Guards _callbacks, the memory-cache reads in getbitmapFromCache and the insert in loadSync.
	 */
	private final Object _lock = new Object();
	/**
	 * Maps an image URL to the byte length downloadFile returned, stored as a decimal string, so
	 * loadSync can tell whether the disk file matches the last download.
	 */
	private ConcurrentHashMap<String, String> urlMap = new ConcurrentHashMap<String, String>();

	/**
	 * LRU cache keyed by TAG+hash, so the same URL is held separately for each tag; its size is
	 * measured by sizeOf below.
	 */
	public LruCache<String, Bitmap> _cache;
	

	/**
	 * Directory prefix for disk copies, each named by the URL hash alone, so all tags share one
	 * file. When null, the context's cache directory is used.
	 */
	private String imagePath = null;
	
	public static interface BitmapImageCallback {
		public void onImageLoaded(Bitmap bitmap, String imageUrl);
	}
	
	private MyThreadPool originalThreadPool = new MyThreadPool(11);

	/**
	 * 新建一个异步载入Image Loader类
	 * @param context
	 */
	private AsyncTaskLoaderImage(Context context) {
		// LruCache compares the total of sizeOf, here each bitmap's byte count, against this
		// capacity, so cacheSize acts as a byte budget.
		int cacheSize = PhoneUtil.getCacheSize(context);
		_cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return ImageUtil.getBitmapByteCount(bitmap);
			}
		};
		this.context = context;
		_callbacks = new HashMap<String, List<BitmapImageCallback>>();
		threads = new ConcurrentHashMap<String, LoaderImageThread>();
		imagePath = LibIOUtil.getImagePath(context);
	}

	/**
	 * 获取异步加载图片
	 * @param context
	 * @return
	 */
	public synchronized static AsyncTaskLoaderImage getInstance(
			Context context) {
		// Synchronized lazy creation: only the context passed on the first call is kept, and later
		// contexts are ignored.
		if (asyncTaskLoadImage == null) {
			asyncTaskLoadImage = new AsyncTaskLoaderImage(context);
		}
		return asyncTaskLoadImage;
	}

	/**
	 * 根据URL计算散列码
	 * @param url
	 * @return
	 */
	public static String getHash(String url) {
		// Takes the MD5 of the URL's default-charset bytes, which BigInteger prints as a signed
		// hex number. Leading zeros are dropped, and a digest whose first byte is 0x80 or above
		// gives a leading minus sign. If MD5 is unavailable, the URL itself is returned as the
		// hash.
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(url.getBytes());
			url = new BigInteger(digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
		}
		return url;
	}

	/**
	 * 将图片加入到缓存
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Null or already recycled bitmaps are skipped. This method does not take _lock itself;
		// loadSync calls it inside the lock.
		if (bitmap != null && !bitmap.isRecycled()) {
			_cache.put(key, bitmap);
		}
	}

	/**
	 * 从缓存获取图片
	 * @param key
	 * @return
	 */
	private Bitmap getbitmapFromCache(String key) {
		synchronized (_lock) {
			Bitmap bitmap = _cache.get(key);
			// A cached bitmap recycled elsewhere is evicted and reported as a miss, so a fresh
			// copy gets loaded.
			if (bitmap != null && bitmap.isRecycled()) {
				_cache.remove(key);
				bitmap = null;
			}
			return bitmap;
		}
	}

	/**
	 * 同步加载图片为位图
	 * @param url
	 * @param width
	 * @param height
	 * @param thread
	 * @return
	 */
	private Bitmap loadSync(String TAG,String url, String hash, int width, int height,
			LoaderImageThread thread) {
		// The map in use when this load starts, though loadAsync may replace the field meanwhile.
		Map<String, String> urlMap = this.urlMap;
		Bitmap bitmap = null;
		try {
			Log.i(MY_TAG, "url="+url);
			bitmap = getbitmapFromCache(TAG+hash);
			File file = null;
			// Same directory choice as clearImg.
			if(imagePath == null){
				file = new File(context.getCacheDir(), hash);
			}else{
				file = new File(imagePath+hash);
			}
			if (bitmap != null){
				return bitmap;
			}
			// The disk copy is decoded here only if its length matches the one recorded for this
			// URL. Trace: on a first load with no file, the next check downloads, say, 2048 bytes,
			// records "2048", and the decode further down reads the file. A later load with the
			// same map finds 2048 equal to 2048 and decodes here.
			if(file.exists() && urlMap.containsKey(url)&&urlMap.get(url).equals(String.valueOf(file.length()))){
				bitmap = getBitmap(file.getAbsolutePath(), width, height);
				if(bitmap == null){
					// An undecodable file is deleted so the next check downloads it again.
					file.delete();
				}
			}
			// Downloads when the file is missing or its length differs from the record. A file
			// with no record at all is neither downloaded nor decoded above; it is decoded below
			// as it is.
			if(!file.exists() || (urlMap.containsKey(url)&&!urlMap.get(url).equals(String.valueOf(file.length())))){
				long fileLength = HttpClientUtil.downloadFile(url, file,context);
				urlMap.put(url, fileLength+"");
			}
			// Stops here when recycleBitmap has flagged this worker, so nothing is decoded or
			// cached for a released key.
			if (thread == null || thread.isInterrupted()){
				return null;
			}
			if (file.exists() && bitmap == null) {
				bitmap = getBitmap(file.getAbsolutePath(), width, height);
				if (bitmap == null) {
					file.delete();
				}
			}
			synchronized (_lock) {
				addBitmapToMemoryCache(TAG+hash, bitmap);
			}
		} catch (Exception ex) {
			// Failures are only printed, and the method then returns whatever bitmap it had,
			// possibly null.
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据连接异步加载图片
	 * @param TAG
	 * @param url
	 * @param callback
	 */
	public void loadAsync(String TAG,String url, BitmapImageCallback callback) {
		// Null or empty URLs are ignored, and no callback is made.
		if (url == null || url.equals("")){
			return;
		}
		String hash = getHash(url);
		Bitmap bitmap = getbitmapFromCache(TAG+hash);
		if (bitmap != null && !bitmap.isRecycled()) {
			// On a cache hit the callback, if any, runs at once on the caller's thread.
			if (callback != null) {
				callback.onImageLoaded(bitmap, url);
			}
			return;
		} else {
			synchronized (_lock) {
				// An existing list means a load for this key is pending, so the callback joins it
				// and no worker is started. A null callback still starts a load, which only fills
				// the cache.
				List<BitmapImageCallback> callbacks = _callbacks.get(TAG+hash);
				if (callbacks != null) {
					if (callback != null){
						callbacks.add(callback);
					}
					return;
				}
				callbacks = new ArrayList<BitmapImageCallback>();
				if (callback != null){
					callbacks.add(callback);
				}
				_callbacks.put(TAG+hash, callbacks);
			}
			// This overload decodes within the default 320 by 480 bound.
			LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,url, hash);
			// A key stays in threads until its worker ends or recycleBitmap removes it. While it is
			// there, no second worker is submitted for that key.
			if(!threads.containsKey(TAG+hash)){
				threads.put(TAG+hash, loaderImageThread);
				originalThreadPool.submit(threads.get(TAG+hash));
				Log.d("IMAGEURL", "URL:"+TAG+hash);
			}
		}
	}

	/**
	 * 根据图片客观视图异步显示图片
	 * @param TAG
	 * @param url
	 * @param imageView
	 * @param callback
	 */
	public void loadAsync(final String TAG,final String url, final ImageView imageView, BitmapImageCallback callback) {
		// Every call, even one that returns at once, installs a fresh empty map. Loads starting
		// afterwards have no length record, so they decode an existing disk file directly and
		// download only when it is missing.
		urlMap = new ConcurrentHashMap<String, String>();
		if (url == null || url.equals("")){
			return;
		}
		final String hash = getHash(url);
		Bitmap bitmap = getbitmapFromCache(TAG+hash);
		if (bitmap != null && !bitmap.isRecycled()) {
			if (callback != null) {
				callback.onImageLoaded(bitmap, url);
			}
			return;
		} else {
			synchronized (_lock) {
				List<BitmapImageCallback> callbacks = _callbacks.get(TAG+hash);
				if (callbacks != null) {
					if (callback != null){
						callbacks.add(callback);
					}
					return;
				}
				callbacks = new ArrayList<BitmapImageCallback>();
				if (callback != null){
					callbacks.add(callback);
				}
				_callbacks.put(TAG+hash, callbacks);
			}
			Log.e("TAG","执行到这里！！"+imageView.getWidth());
			// A positive width means the view has been measured, so its width and height bound the
			// decode.
			if(imageView.getWidth()>0){
				LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,url, hash,imageView.getWidth(),imageView.getHeight());
				if(!threads.containsKey(TAG+hash)){
					threads.put(TAG+hash, loaderImageThread);
					originalThreadPool.submit(threads.get(TAG+hash));
					Log.d("IMAGEURL", "URL:"+TAG+hash);
				}
			}else{
				// 视图尚未布局，等布局完成后再按实际尺寸加载
				ViewTreeObserver vto = imageView.getViewTreeObserver();  
			    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
			        @Override  
			        public void onGlobalLayout() {		                
			        	// The callback list was registered before waiting, so requests for this
			        	// key that arrive meanwhile join it instead of starting workers.
			        	LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,url, hash,imageView.getWidth(),imageView.getHeight());
						if(!threads.containsKey(TAG+hash)){
							threads.put(TAG+hash, loaderImageThread);
							originalThreadPool.submit(loaderImageThread);
							Log.d("IMAGEURL", "URL:"+TAG+hash);
						}
	
			        	// Removed after the first layout pass so the worker is created only once.
			        	ViewTreeObserver vto = imageView.getViewTreeObserver(); 
						vto.removeGlobalOnLayoutListener(this); 
			        }  
			   });  				
			}

		}
	}

	/**
	 * 异步线程
	 */
	private class LoaderImageThread extends Thread {
		private String url;
		private String hash;
		private String TAG;
		/**
		 * Decode bounds; the three-argument constructor keeps these defaults.
		 */
		private int width = DEFAULT_MAX_WIDTH;
		private int height = DEFAULT_MAX_HEIGHT;
		/**
		 * Cancellation flag set by recycleBitmap. isInterrupted below reports this flag instead of
		 * the thread's own interrupt status, and the worker is handed to the pool as a Runnable.
		 */
		private boolean isInterrupted;

		/**
		 * 加载默认图片
		 * @param url
		 * @param hash
		 */
		public LoaderImageThread(String TAG,String url, String hash) {
			this.url = url;
			this.hash = hash;
			this.TAG = TAG;
		}

		/**
		 * 加载异步图片
		 * @param url
		 * @param hash
		 * @param width
		 * @param height
		 */
		public LoaderImageThread(String TAG,String url, String hash, int width, int height) {
			this.url = url;
			this.hash = hash;
			this.TAG = TAG;
			this.width = width;
			this.height = height;
		}

		public void setInterrupted(boolean isInterrupted) {
			this.isInterrupted = isInterrupted;
		}

		@Override
		public boolean isInterrupted() {
			return this.isInterrupted;
		}

		@Override
		public void run() {
			try {
				// Passing this lets loadSync check the flag between download and decode.
				Bitmap bitmap = loadSync(TAG,url, hash, width, height, this);
				List<BitmapImageCallback> callbacks = null;
				synchronized (_lock) {
					// Removing the list and this worker under _lock closes the merge window.
					// Requests arriving after this start a new list and a new worker.
					callbacks = _callbacks.remove(TAG+hash);
					// The two-argument remove drops the entry only while it still maps to this
					// worker, so a newer worker registered after recycleBitmap stays in place.
					threads.remove(TAG+hash, this);
				}
				// Callbacks run on the thread executing this worker, not on the UI thread, so
				// callers that touch views have to switch threads themselves.
				for (BitmapImageCallback iter : callbacks) {
					// If the key is released during delivery, the remaining callbacks are skipped
					// and the bitmap is recycled.
					if (isInterrupted()) {
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						return;
					}
					iter.onImageLoaded(bitmap, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据路径获取异步位图
	 * @param fileName
	 * @param widthPixels
	 * @param heightPixels
	 * @return
	 */
	private Bitmap getBitmap(String fileName, int widthPixels, int heightPixels) {
		// A null result means the file could not be decoded, and loadSync then deletes it.
		return ImageUtil.getBitmapFromMedia(context,fileName, widthPixels, heightPixels);
	}
	
	/**
	 * 添加圆角
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public  Bitmap toRoundCorner(Bitmap bitmap,int width,int height){  
		Bitmap output = null;
		if(bitmap != null){
			
	        // The output matches the source size. The width and height arguments are corner radii,
	        // not output dimensions.
	        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
	        Canvas canvas = new Canvas(output);  
	  
	        final Paint paint = new Paint();  
	        Log.e("tag", "bitmap.getWidth() = " + bitmap.getWidth());
	        Log.e("tag", "bitmap.getHeight() = " + bitmap.getHeight());
	        final Rect rect = new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight());  
	        final RectF rectF = new RectF(rect);  
	        final float roundPxWidth = bitmap.getWidth();  
	        final float roundPxHeight = bitmap.getHeight();  

	        float roundPx = 0f;
	        // -1 selects the bitmap's full width or height as the radius. Example: a 100 by 100
	        // bitmap with 10 and 10 gets 10-pixel corners.
	        if(width == -1){
	        	roundPx = bitmap.getWidth();
	        }else{
	        	roundPx = (float)width;
	        }
	        float roundPy = 0f;
	        if(height == -1){
	        	roundPy = bitmap.getHeight();
	        }else{
	        	roundPy = (float)height;
	        }
	        paint.setAntiAlias(true);  
	        canvas.drawARGB(0, 0, 0, 0);  
	        canvas.drawRoundRect(rectF, roundPx, roundPy, paint);  
	  
	        // SRC_IN keeps the bitmap's pixels only where the rounded shape was painted, leaving
	        // the corners transparent.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	        canvas.drawBitmap(bitmap, rect, rect, paint); 
		}
        // Null input yields null.
        return output;  
    }

	/**
	 * 回收位图缓存
	 * @param TAG
	 * @param urlStr
	 */
	public void recycleBitmap(String TAG, String urlStr) {
		if(TextUtils.isEmpty(urlStr))
			return ;
		final String hash = getHash(urlStr);
		// The removed bitmap is recycled at once, so it can no longer be drawn.
		Bitmap bitmap = this._cache.remove(TAG+hash);
		if(bitmap != null&&!bitmap.isRecycled()){
			bitmap.recycle();
			Log.i(MY_TAG,"recycleBitmap urlStr = "+urlStr+", hitCount="+_cache.hitCount()+",evictionCount="+_cache.evictionCount()+",size="+_cache.size());
		}
		// Flags the worker so it stops before decoding or delivering. Removing it here lets a
		// later loadAsync start a new worker for this key.
		LoaderImageThread thread = threads.remove(TAG+hash);
		if(thread != null){
			thread.setInterrupted(true);
		}
		
		synchronized (_lock) {
			// Pending callbacks for this key are dropped and will not be called.
			List<BitmapImageCallback> callbacks = this._callbacks.remove(TAG+hash);
			if(callbacks != null){
				callbacks.clear();
			}
		}
	}
	
	/**
	 * 回收位图缓存
	 * @param TAG
	 * @param map
	 */
	public void recycleBitmaps(String TAG, Map<String,String> map) {
		if(map == null)
			return;
		
		// Only the map's keys are used, as URLs; the values are ignored.
		Set<Map.Entry<String, String>> set =  map.entrySet();
		for(Iterator<Map.Entry<String, String>> it = set.iterator();it.hasNext();){
			Map.Entry<String, String> entry = it.next();
			recycleBitmap(TAG,entry.getKey());
		}
	}
	
	/**
	 * 回收位图缓存
	 * @param TAG
	 * @param urlStrs
	 */
	public void recycleBitmaps(String TAG, Collection<String> urlStrs) {
		// A null or empty collection is a no-op.
		if(urlStrs == null || urlStrs.isEmpty())
			return;
		
		for(String imageUrl:urlStrs){			
			recycleBitmap(TAG,imageUrl);
		}
	}
	
	/**
	 * 释放当前可用内存
	 */
	public void releaseMemory(){
		// Empties and drops the worker map, pending callbacks and memory cache. The singleton
		// reference is kept, so getInstance still returns this instance afterwards.
		threads.clear();
		threads = null;
		_callbacks.clear();
		_callbacks = null;
		_cache.evictAll();
		_cache = null;
	}
	
	/**
	 * 删除位图缓存
	 * @param context
	 * @return
	 */
	public static boolean clearCache(Context context){
		// Deletes the disk copies first, then swaps in a new instance with an empty memory cache,
		// maps and pool. The returned flag reflects only the deletion.
		boolean isSucc = clearImg(context);
		asyncTaskLoadImage = new AsyncTaskLoaderImage(context);
		return isSucc;
	}
	
	/**
	 * 清除图片缓存
	 * @param context
	 * @return
	 */
	public static boolean clearImg(Context context){
		String imagePath = LibIOUtil.getImagePath(context);
		// Same fallback directory as loadSync; a missing directory counts as already cleared.
		if(imagePath == null){
			imagePath = context.getCacheDir().getAbsolutePath();
		}
		if(LibIOUtil.isDirExist(imagePath)){
			return LibIOUtil.deleteFolder(new File(imagePath));
		}else{
			return true;
		}
		
	}
	

}
