/*
 * Single shared loader that decodes local images into Bitmaps on a thread pool and keeps them in
 * an LruCache sized by bitmap byte count, keyed by TAG + filePath. The first request for a key
 * registers a callback list and submits a LoaderImageThread. Requests made while that list exists
 * only append their callback. The thread decodes through loadSync, takes the list under _lock and
 * calls each callback on the pool thread. A cache hit instead calls back at once on the caller's
 * thread. recycleBitmap undoes all three pieces of state for one key, and releaseMemory nulls
 * them, so it must be the last call on the instance.
 */
package com.weldenia.kangzhanguan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import netlib.net.MyThreadPool;
import netlib.util.ImageUtil;
import netlib.util.PhoneUtil;

/**
 * 本地图片异步加载处理类
 * 
 */
@SuppressLint("NewApi")
public class AsyncTaskLoaderRawImage {

	/**
	 * The fallback decode limits used by loadAsyn before the view is measured, and the initial
	 * values of a LoaderImageThread's size fields.
	 */
	public final static int DEFAULT_MAX_WIDTH = 320;
	public final static int DEFAULT_MAX_HEIGHT = 480;
	private final String MY_TAG = AsyncTaskLoaderRawImage.class.getSimpleName();

	public LruCache<String, Bitmap> _cache;
	/** 用于保存暂存在内存中的的ImageView中显示的Bitmap**/
	
	private final Object _lock = new Object();
	/**同步保护的锁，一般用于修改_cache**/
	
	private MyThreadPool originalThreadPool = new MyThreadPool(11); 
	/**自定义线程池**/

	private AsyncTaskLoaderRawImage(Context context) {
		// The LruCache maximum is in the same unit sizeOf returns, the bitmap byte count from
		// ImageUtil.
		int cacheSize = PhoneUtil.getCacheSize(context);
		_cache = new LruCache<String, Bitmap>(cacheSize) {
			protected int sizeOf(String key, Bitmap value) {
				return ImageUtil.getBitmapByteCount(value);
			}
		};

		this.context = context;
		_callbacks = new HashMap<String, List<BitmapImageCallback>>();
		threads = new HashMap<String, AsyncTaskLoaderRawImage.LoaderImageThread>();
	}

	/**
	 * 获取本类的引用
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized AsyncTaskLoaderRawImage getInstance(
			Context context) {
		// Created lazily under the class lock. Only the first caller's context is kept, and
		// contexts passed later are ignored.
		if (asyncTaskLoadImage == null) {
			asyncTaskLoadImage = new AsyncTaskLoaderRawImage(context);
		}
		return asyncTaskLoadImage;
	}

	/**
	 * 添加Bitmap对象到缓存
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Null or already recycled bitmaps are not cached. Putting an existing key replaces its
		// entry. The method takes no lock itself; loadSync wraps it in _lock.
		if (bitmap != null && !bitmap.isRecycled()) {
			_cache.put(key, bitmap);

		}
	}

	/**
	 * 获取Bitmap对象从缓存
	 * 
	 * @param key
	 * @return
	 */
	private Bitmap getbitmapFromCache(String key) {
		Bitmap b = null;
		synchronized (_lock) {
			b = _cache.get(key);
			// A recycled bitmap left in the cache is treated as a miss and evicted, so callers
			// never receive one from here.
			if (b != null && b.isRecycled()) { // 若图片被回收
				_cache.remove(key);
				b = null;
			}
		}
		return b;
	}

	/**
	 * Returns the cached bitmap for TAG + filePath, or decodes the file with the given size limits
	 * and caches the result. Any exception is printed and the method returns whatever b held at
	 * that point, null if decoding threw.
	 */
	private Bitmap loadSync(String TAG, String filePath, int width, int height,
			LoaderImageThread thread) {
		Bitmap b = null;
		try {
			Log.i(MY_TAG, "url=" + filePath);
			b = getbitmapFromCache(TAG + filePath);
			if (b == null) {
				b = RawImageUtil.getBitmap(context, filePath, width,
						height);
				synchronized (_lock) {
					addBitmapToMemoryCache(TAG + filePath, b);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;

	}

	/**
	 * 异步加载ImageView对象需要的图片数据，调用前请先实现BitmapImageCallback接口
	 * 
	 * @param TAG
	 *            异步获取后，需要填充图片的ImageView TAG是区分不同ImageView的标识符
	 * @param filePath
	 * @param imageView
	 * @param callback
	 * 
	 */
	public void loadAsync(final String TAG, final String filePath,
			final ImageView imageView, BitmapImageCallback callback) {
		// Null or empty paths return without calling the callback.
		if (filePath == null || filePath.equals("")) {
			return;
		}
		Bitmap b = getbitmapFromCache(TAG + filePath);
		if (b != null && !b.isRecycled()) {
			// On a hit the callback runs synchronously on the calling thread, unlike the
			// pool-thread callbacks of a real load.
			callback.onImageLoaded(b, filePath);
			return; // 直接退出，不去执行加载新图片的线程
		}
		synchronized (_lock) {
			List<BitmapImageCallback> callbacks = _callbacks.get(TAG
					+ filePath);
			// An existing list means a load for this key is still pending, so the new callback
			// joins it and no second load starts.
			if (callbacks != null) {
				if (callback != null) {
					// 当已经在采用该路径的图片的ImageView中加载了图片之后，直接添加多余的imageview，并返回，不执行加载新的图片的代码
					callbacks.add(callback);
				}
				return; // 不执行加载新的图片的代码，直接返回
			}
			callbacks = new ArrayList<AsyncTaskLoaderRawImage.BitmapImageCallback>();
			if (callback != null) {
				callbacks.add(callback);
			}
			// The list is registered under the lock before any thread is submitted, so a
			// concurrent request for the same key joins this list.
			_callbacks.put(TAG + filePath, callbacks);
			// No callback list means no loader serves this key any more; a finished thread's
			// entry is dropped so a new load starts below.
			threads.remove(TAG + filePath);
		}

		/**
		 * 执行加载新的图片的代码
		 */
		if (imageView.getWidth() > 0) {
			// The measured width and height become the decode limits for this load.
			LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,
					filePath, imageView.getWidth(), imageView.getHeight());
			// If a loader is already registered for the key, nothing is submitted, and the new
			// callback list waits for that loader's run.
			if (threads.containsKey(TAG + filePath)) {// 如果后进来的图片请求是来自同一张图片，就取消最后一个想求
			} else {
				threads.put(TAG + filePath, loaderImageThread);
				// The LoaderImageThread is handed to the pool as a task rather than started as its
				// own thread.
				originalThreadPool.submit(threads.get(TAG + filePath));
				Log.d("IMAGEURL", "URL:" + TAG + filePath);
			}
		} else {// 如果得到imageview的宽度为0，说明还没测量到imageview的宽度，则先添加一个回调，待测量好了再调用getwidth和getHeight会比较正确
			// With no measured width yet, the load waits for a layout pass. The listener stays
			// attached until a layout reports a positive width, and is removed after that pass.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (imageView.getWidth() > 0) {
								LoaderImageThread loaderImageThread = new LoaderImageThread(
										TAG, filePath, imageView.getWidth(),
										imageView.getHeight());
								if (threads.containsKey(TAG + filePath)) {// 如果后进来的图片请求是来自同一张图片，就取消最后一个想求
								} else {
									threads.put(TAG + filePath,
											loaderImageThread);
									originalThreadPool
											.submit(loaderImageThread);
									Log.d("IMAGEURL", "URL:" + TAG + filePath);
								}
								// 取消监听
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									// removeOnGlobalLayoutListener exists from API 16; older
									// releases only have removeGlobalOnLayoutListener.
									imageView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									imageView
											.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}
							}
						}
					});
		}
	}

	/**
	 * 异步加载图片，ImageView宽度尚未测量时使用默认宽高加载
	 * 
	 * @param TAG
	 * @param filePath
	 * @param imageView
	 * @param callback
	 */
	public void loadAsyn(final String TAG, final String filePath,
			final ImageView imageView, BitmapImageCallback callback) {
		if (filePath == null || filePath.equals("")) {
			return;
		}
		Bitmap b = getbitmapFromCache(TAG + filePath);
		if (b != null && !b.isRecycled()) {
			callback.onImageLoaded(b, filePath);
			return; // 直接退出，不去执行加载新图片的线程
		}
		synchronized (_lock) {
			List<BitmapImageCallback> callbacks = _callbacks.get(TAG
					+ filePath);
			if (callbacks != null) {
				if (callback != null) {
					// 当已经在采用该路径的图片的ImageView中加载了图片之后，直接添加多余的imageview，并返回，不执行加载新的图片的代码
					callbacks.add(callback);
				}
				return; // 不执行加载新的图片的代码，直接返回
			}
			callbacks = new ArrayList<AsyncTaskLoaderRawImage.BitmapImageCallback>();
			if (callback != null) {
				callbacks.add(callback);
			}
			_callbacks.put(TAG + filePath, callbacks);
			// No callback list means no loader serves this key any more; a finished thread's
			// entry is dropped so a new load starts below.
			threads.remove(TAG + filePath);
		}

		/**
		 * 执行加载新的图片的代码
		 */
		if (imageView.getWidth() > 0) {
			LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,
					filePath, imageView.getWidth(), imageView.getHeight());
			if (threads.containsKey(TAG + filePath)) {// 如果后进来的图片请求是来自同一张图片，就取消最后一个想求
			} else {
				threads.put(TAG + filePath, loaderImageThread);
				originalThreadPool.submit(threads.get(TAG + filePath));
				Log.d("IMAGEURL", "URL:" + TAG + filePath);
			}
		} else {
			// Unlike loadAsync, an unmeasured view does not wait for layout: the load is submitted
			// at once with the 320 x 480 default limits.
			LoaderImageThread loaderImageThread = new LoaderImageThread(TAG,
					filePath, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT);
			if (threads.containsKey(TAG + filePath)) {
			} else {
				threads.put(TAG + filePath, loaderImageThread);
				originalThreadPool.submit(loaderImageThread);
				Log.d("IMAGEURL", "URL:" + TAG + filePath);
			}
		}
	}

	/**
	 * 这里传入标识符TAG和图片的路径，从而回收缓存中的图片
	 * 
	 * @param TAG
	 * @param filePath
	 */
	public void recycleBitmap(String TAG, String filePath) {
		// Empty paths are ignored.
		if (!TextUtils.isEmpty(filePath)) {
			// The entry is removed before recycling, so the cache cannot hand out the recycled
			// bitmap.
			Bitmap bitmap = _cache.remove(TAG + filePath);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				Log.i(MY_TAG,
						"recycleBitmap urlStr = " + filePath + ", hitCount="
								+ _cache.hitCount() + ",evictionCount="
								+ _cache.evictionCount() + ",size="
								+ _cache.size());
			}
			// Flagging the registered loader makes its run recycle what it loaded and skip the
			// remaining callbacks.
			LoaderImageThread loaderImageThread = threads.remove(TAG
					+ filePath);
			if (loaderImageThread != null) {
				loaderImageThread.setInterrupted(true);
			}
			List<BitmapImageCallback> list = null;
			synchronized (_lock) {
				list = _callbacks.remove(TAG + filePath);
			}
			// Dropping the list discards callbacks still waiting for this key.
			if (list != null) {
				list.clear();
			}
		}
	}

	/**
	 * 传入一个标识符TAG和一个存放图片url的HashMap，从而去释放这个HashMap下所有图片占的内存空间
	 * 
	 * @param TAG
	 * @param map
	 */

	public void recycleBitmaps(String TAG, Map<String, String> map) {
		// Only the map's keys are treated as paths; the values are ignored.
		if (map != null) {
			Set<Map.Entry<String, String>> set = map.entrySet();
			Iterator<Map.Entry<String, String>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> enty = iterator.next();
				recycleBitmap(TAG, enty.getKey());
			}
		}
	}

	/**
	 * 传入一个标识符TAG和一个存放图片url的Collection，从而去释放这个Collection下所有图片占的内存空间
	 * 
	 * @param TAG
	 * @param urlStrs
	 */
	public void recycleBitmaps(String TAG, Collection<String> urlStrs) {
		// A null or empty collection does nothing.
		if (urlStrs != null && !urlStrs.isEmpty()) {

			for (String urlStr : urlStrs) {
				recycleBitmap(TAG, urlStr);
			}
		}
	}

	/**
	 * 释放内存资源
	 */
	public void releaseMemory() {
		// Nulls the maps and the cache; any later load or recycle on this instance dereferences
		// them.
		threads.clear();
		threads = null;
		_callbacks.clear();
		_callbacks = null;
		_cache.evictAll();
		_cache = null;
	}

	/**
	 * Runs as a pool task, and its isInterrupted reports the recycleBitmap flag instead of the
	 * Thread interrupt status.
	 */
	private class LoaderImageThread extends Thread {
		private String filePath;
		private String TAG;
		private int width = DEFAULT_MAX_WIDTH, height = DEFAULT_MAX_HEIGHT;

		public LoaderImageThread(String TAG, String filePath, int width,
				int height) {
			this.filePath = filePath;
			this.TAG = TAG;
			this.width = width;
			this.height = height;
		}

		private boolean isInterrupted;

		public void setInterrupted(boolean isInterrupted) {
			this.isInterrupted = isInterrupted;
		}

		@Override
		public boolean isInterrupted() {
			return isInterrupted;
		}

		public void run() {
			try {
				// The bitmap is loaded before the callbacks are taken, so callbacks added during
				// decoding are still delivered.
				Bitmap d = loadSync(TAG, filePath, width, height, this);
				List<BitmapImageCallback> callbacks = null;
				synchronized (_lock) {
					// Removing the list under the lock ends the key's pending state. A later
					// request starts a fresh load, which will usually hit the cache.
					callbacks = _callbacks.remove(TAG + filePath);
				}
				for (BitmapImageCallback iter : callbacks) {
					// Checked before each callback. If the flag is set partway through, the bitmap
					// is recycled even though earlier callbacks already received it.
					if (isInterrupted()) {
						if (d != null && !d.isRecycled()) {
							d.recycle();
						}
						return;
					}
					// Runs on the pool thread, so a callback must post to the UI thread before
					// touching views.
					iter.onImageLoaded(d, filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * BitmapImageCallback 是异步通知接口，传入onImageLoaded的两个参数，第一个是异步获取的图片数据，
	 * 第二个是图片url(非全路径)
	 */
	public interface BitmapImageCallback {
		/**
		 * bitmap may be null when loadSync caught an exception.
		 */
		public void onImageLoaded(Bitmap bitmap, String urlStr);
	}

	/**
	 * Keyed by TAG + filePath. An entry exists only while a load for that key is pending.
	 */
	private HashMap<String, List<BitmapImageCallback>> _callbacks;
	private Context context;
	private static AsyncTaskLoaderRawImage asyncTaskLoadImage = null;
	/**
	 * The loader registered for each key. recycleBitmap removes entries, and so does a new request
	 * that finds no callback list for its key.
	 */
	private HashMap<String, LoaderImageThread> threads;
}
