/*
 * Runs one GET request, whose URL and parameters come from a BaseJsonHelper, on a new thread. It
 * hands either the parsed model or an ErrorModel to a DataBack on the thread that called excute.
 * The helper supplies the context, builds the request and parses the reply, while ErrorCodeUtil
 * decides whether a reply is an error and builds the ErrorModel.
 */
package netlib.net;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import netlib.helper.BaseJsonHelper;
import netlib.helper.DataServiceHelper;
import netlib.model.ErrorModel;
import netlib.util.ErrorCodeUtil;

/**
 * 异步获取数据
 */
@SuppressLint("HandlerLeak")
public class DataAsyncTaskGet {
	/**
	 * Message codes for the Handler; any other code is ignored.
	 */
	private static final int NET_DATA = 0;// 网络数据
	private static final int ERROR_DATA = 2;// 错误码数据
	protected DataServiceHelper dataServiceHelper;
	protected BaseJsonHelper jsonHelper;// json解析
	protected String TAG;
	protected Context context;

	/**
	 * 获取数据
	 * @param TAG
	 * @param jsonHelper
	 */
	public DataAsyncTaskGet(String TAG, BaseJsonHelper jsonHelper) {
		this.TAG = TAG;
		this.jsonHelper = jsonHelper;
		this.context = jsonHelper.getContext();
	}

	/**
	 * 执行数据获取操作
	 * @param dataBack
	 */
	public void excute(final DataBack dataBack) {
		// Handler() binds to the calling thread's Looper, so excute must run on a thread that has
		// one, and both DataBack methods run there. A null dataBack silently drops the result.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object data = msg.obj;
				switch (msg.what) {
				// 网络请求
				case NET_DATA:
					if (dataBack != null) {
						dataBack.netData(data);
					}
					break;
				// 错误码获取
				case ERROR_DATA:
					if (dataBack != null) {
						dataBack.errorData((ErrorModel) data);
					}
					break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {

				// 地址
				String reqUrlString = jsonHelper.createReqUrl();
				// 参数
				HashMap<String, String> params = jsonHelper.createReqParams();
				Context mContext;
				// The request is given the application context whether or not the helper's context
				// is an Application.
				if (context instanceof Application) {
					mContext = context;
				} else {
					mContext = context.getApplicationContext();
				}
				Log.e("tag", "reqUrlString = " + reqUrlString);
				String serverStr = HttpClientUtil.doGetRequest(
						reqUrlString, params, mContext);
				// A null reply, or one that ErrorCodeUtil flags, goes to errorData; getError is
				// called with the raw reply, null included.
				if (serverStr != null && !ErrorCodeUtil.isError(serverStr)) {
					// parseJson is called twice, once as a test and once for the result. If it
					// returns null, the reply is reported through errorData as a data error.
					if (jsonHelper.parseJson(serverStr) != null) {
						Log.e(TAG, "执行到这里！！！");
						Object model = jsonHelper.parseJson(serverStr);
						Message message = new Message();
						message.what = NET_DATA;
						message.obj = model;
						handler.sendMessage(message);
					} else {
						handler.sendMessage(handler.obtainMessage(ERROR_DATA,
								ErrorCodeUtil.getError(serverStr)));
					}
				} else {
					ErrorModel model = ErrorCodeUtil.getError(serverStr);
					Log.e("tag", "网络模式-网络请求失败");
					Message message = new Message();
					message.what = ERROR_DATA;
					message.obj = model;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 返回网络数据
	 *
	 */
	public interface DataBack {
		void netData(Object data);

		void errorData(ErrorModel error);
	}
}
