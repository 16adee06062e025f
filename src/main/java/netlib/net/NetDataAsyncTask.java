/*
 * Delivers a request's result to a DataBack in up to two steps: first a cached copy stored under
 * the URL plus its last saved timestamp, then a fresh POST reply. The work runs on a new thread.
 * Results reach the callbacks through a Handler built on the thread that called excute, so that
 * thread needs a Looper. A preferences file maps each URL to the timestamp of its newest stored
 * reply. A reply is stored, under its new timestamp, only when its flag field reads "true".
 */
package netlib.net;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import netlib.db.DataDBUtil;
import netlib.helper.BaseJsonHelper;
import netlib.helper.DataServiceHelper;
import netlib.model.ErrorModel;
import netlib.util.AppUtil;
import netlib.util.ErrorCodeUtil;

@SuppressLint("HandlerLeak")
public class NetDataAsyncTask {
	/**
	 * Codes the worker thread puts in each message so the handler picks the matching callback.
	 */
	private static final int NET_DATA = 0x0;
	private static final int LOCAL_DATA = 0x1;
	private static final int ERROR_DATA = 0x2;
	public static final String PREFERENCES_NAME = "url_cache";
	protected String TAG;
	protected Context context;
	protected BaseJsonHelper jsonHelper;
	protected DataServiceHelper dataServiceHelper;

	public NetDataAsyncTask(String TAG, BaseJsonHelper jsonHelper) {
		this.TAG = TAG;
		this.jsonHelper = jsonHelper;
		this.context = jsonHelper.getContext();
	}

	public interface DataBack {
		void netData(Object obj);

		void localData(Object obj);

		void errorData(ErrorModel errorModel);
	}

	public void excute(final String isExpiredKey, final DataBack dataBack) {
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case NET_DATA:
					if (dataBack != null)
						dataBack.netData(msg.obj);
					break;
				case LOCAL_DATA:
					if (dataBack != null)
						dataBack.localData(msg.obj);
					break;
				case ERROR_DATA:
					if (dataBack != null)
						dataBack.errorData((ErrorModel) msg.obj);
					break;

				default:
					break;
				}
			}

		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString = jsonHelper.createReqUrl();
				SharedPreferences settings = context.getSharedPreferences(
						AppUtil.getPackageName(context) + PREFERENCES_NAME,
						Context.MODE_PRIVATE);
				// Example: with "12345" stored for "/list", both the cache lookup and the request
				// use "/list12345"; with nothing stored the suffix is "0".
				String reqUrlString = urlString
						+ settings.getString(urlString, "0");
				Log.e("tag", "reqUrlString = " + reqUrlString);
				HashMap<String, String> params = jsonHelper.createReqParams();
				Context mContext;
				if (context instanceof Application) {
					mContext = context;
				} else {
					mContext = context.getApplicationContext();
				}
				// mode becomes 1 once cached data has been posted, and that stops error callbacks
				// for failed or unreadable replies.
				int mode = -1; // -1：网络模式 1：本地模式
				String localStr = DataDBUtil.getInstance(mContext).getList(TAG,
						reqUrlString);
				if (localStr != null && !ErrorCodeUtil.isError(localStr)) {
					Object o1 = jsonHelper.parseJson(localStr);
					Message m1 = new Message();
					Log.e("tag", "本地有数据");
					mode = 1;
					m1.what = LOCAL_DATA;
					m1.obj = o1;
					handler.sendMessage(m1);
				}

				// 没有过期标记键时不请求网络，直接回调错误。
				if (isExpiredKey == null) {
					// Any local data has already been delivered before this error.
					ErrorModel errorModel = ErrorCodeUtil.getError("");
					Message m3 = new Message();
					m3.what = ERROR_DATA;
					m3.obj = errorModel;
					handler.sendMessage(m3);
				} else {
					String serverStr = HttpClientUtil.doPostRequest(
							reqUrlString, params, mContext);
					if (serverStr != null && !ErrorCodeUtil.isError(serverStr)) {
						Object model = jsonHelper.parseJson(serverStr);
						if (model != null) {
							Log.e("tag", "判断是否需要储存");
							// The reply is parsed again into a generic map only to read the flag
							// and timestamp fields.
							Gson gson = new Gson();
							Map<String, Object> map = gson.fromJson(serverStr,
									new TypeToken<Map<?, ?>>() {
									}.getType());
							Log.e("true", "map" + map);
							// If the flag key is absent, no callback fires for this reply.
							if (map.get(isExpiredKey) != null) {

								model = jsonHelper.parseJson(serverStr);
								Message m2 = new Message();
								m2.what = NET_DATA;
								m2.obj = model;
								handler.sendMessage(m2);
								// 获取为true 储存起来
								if (map.get(isExpiredKey).toString()
										.equals("true")) {
									// Gson's generic map turns JSON numbers into Double, whose
									// toString can use exponent form such as 1.5E12. toPlainString
									// gives 1500000000000 instead. A "timestamp" field is needed
									// whenever the flag is true.
									BigDecimal bd = new BigDecimal(map.get(
											"timestamp").toString());
									// commit writes synchronously before the key is read back for
									// saveList, so the stored row uses the key the next call
									// builds.
									settings.edit().putString(urlString,
											bd.toPlainString()).commit();
									DataDBUtil.getInstance(mContext).saveList(
											TAG,
											urlString
													+ settings.getString(
															urlString, "0"),
											serverStr);
								}
							}

						} else if (mode != 1) {
							// A reply that parseJson can't read is a data error.
							handler.sendMessage(handler.obtainMessage(ERROR_DATA,
									ErrorCodeUtil.getError(serverStr)));
						}
					} else {
						// 联网数据请求失败
						ErrorModel errorModel = ErrorCodeUtil
								.getError(serverStr);
						Log.e("tag", "网络模式-网络请求失败");
						if (mode != 1) {
							Message m3 = new Message();
							m3.what = ERROR_DATA;
							m3.obj = errorModel;
							handler.sendMessage(m3);
						}

					}

				}
			}
		}).start();
	}
}
