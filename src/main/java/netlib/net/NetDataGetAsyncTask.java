/*
 * Delivers a GET request's result to a DataBack, using a timestamped cache only when isTimeState
 * is true. With isTimeState false, no cache is read or written, the bare URL is requested, and a
 * reply that parses is posted as network data unless its flag field is present without
 * isTimeState. With isTimeState true, cached data is posted first and the request carries the
 * saved timestamp. In that case a fresh reply is posted and stored only when its flag field reads
 * "true". Callbacks go through a Handler built on the calling thread, so excute needs a Looper
 * thread.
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
public class NetDataGetAsyncTask {
    /**
     * Codes the worker thread puts in each message so the handler picks the matching callback.
     */
    private static final int NET_DATA = 0x0;
    private static final int LOCAL_DATA = 0x1;
    private static final int ERROR_DATA = 0x2;
    /**
     * Appended to the package name to name the preferences file that maps each URL to its last
     * stored timestamp.
     */
    public static final String PREFERENCES_NAME = "url_cache";
    protected Context context;
    protected BaseJsonHelper jsonHelper;
    protected DataServiceHelper dataServiceHelper;
    protected String TAG;

    public NetDataGetAsyncTask(String TAG, BaseJsonHelper jsonHelper) {
        this.TAG = TAG;
        this.jsonHelper = jsonHelper;
        this.context = jsonHelper.getContext();
    }

    public interface DataBack {
        void netData(Object obj);

        void localData(Object obj);

        void errorData(ErrorModel errorModel);
    }

    /**
     * isExpiredKey names the reply field read after parsing. When isTimeState is true, a null key
     * ends the run before any request.
     */
    public void excute(final boolean isTimeState, final String isExpiredKey,
            final DataBack dataBack) {
        // A Handler built with no arguments binds to the calling thread's Looper, so the callbacks
        // run there and not on the worker thread.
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
                // Without isTimeState the request goes to the bare URL from the helper.
                String reqUrlString = urlString;
                HashMap<String, String> params = jsonHelper.createReqParams();
                Context mContext;
                if (context instanceof Application) {
                    mContext = context;
                } else {
                    mContext = context.getApplicationContext();
                }
                // mode is set to 1 only inside the isTimeState branch, after cached data is
                // posted. From then on, failed or unparseable replies give no error callback.
                int mode = -1; // -1：网络模式 1：本地模式

                if (isTimeState) {
                    SharedPreferences settings = context.getSharedPreferences(
                            AppUtil.getPackageName(context) + PREFERENCES_NAME,
                            Context.MODE_PRIVATE);
                    // Example: "12345" stored for "/list" gives "/list12345" for both lookup and
                    // request.
                    reqUrlString = urlString
                            + settings.getString(urlString, "0");
                    Log.e("tag", "reqUrlString = " + reqUrlString);
                    String localStr = DataDBUtil.getInstance(mContext).getList(
                            TAG,
                            reqUrlString);
                    // With no row under the timestamped key, the request falls back to the suffix
                    // "0", such as "/list0", even if a timestamp was stored. A cached string that
                    // is an error keeps the timestamped URL.
                    if (localStr == null) {
                        reqUrlString = urlString + "0";
                        Log.e("tag", "reqUrlString = " + reqUrlString);
                    }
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
                        ErrorModel errorModel = ErrorCodeUtil.getError("");
                        Message m3 = new Message();
                        m3.what = ERROR_DATA;
                        m3.obj = errorModel;
                        handler.sendMessage(m3);
                        // Returns without a network request, after any cached data has been
                        // posted.
                        return;
                    }
                }
                String serverStr = HttpClientUtil.doGetRequest(
                        reqUrlString, params, mContext);
                if (serverStr != null && !ErrorCodeUtil.isError(serverStr)) {
                    Object model = jsonHelper.parseJson(serverStr);
                    if (model != null) {
                        Log.e("tag", "判断是否需要储存");
                        Gson gson = new Gson();
                        // The reply is parsed again as a generic map only to read the flag and
                        // timestamp fields.
                        Map<String, Object> map = gson.fromJson(serverStr,
                                new TypeToken<Map<?, ?>>() {
                                }.getType());
                        // A present flag is handled by isTimeState below; an absent flag sends the
                        // model straight to netData.
                        if (map.get(isExpiredKey) != null) {
                            if (isTimeState) {
                                // With isTimeState true and a flag other than "true", no callback
                                // fires for this reply, so the caller sees only any cached data
                                // posted earlier.
                                if (map.get(isExpiredKey).toString()
                                        .equals("true")) {
                                    model = jsonHelper.parseJson(serverStr);
                                    Message m2 = new Message();
                                    m2.what = NET_DATA;
                                    m2.obj = model;
                                    handler.sendMessage(m2);

                                    SharedPreferences settings = context
                                            .getSharedPreferences(
                                                    AppUtil.getPackageName(context)
                                                            + PREFERENCES_NAME,
                                                    Context.MODE_PRIVATE);
                                    // Gson's generic map turns JSON numbers into Double, whose
                                    // toString can give 1.5E12. toPlainString gives 1500000000000,
                                    // so the URL suffix has no exponent. A "timestamp" field is
                                    // needed here.
                                    BigDecimal bd = new BigDecimal(map.get(
                                            "timestamp").toString());
                                    // commit writes synchronously, so the key read back for
                                    // saveList already holds the new timestamp.
                                    settings.edit()
                                            .putString(urlString,
                                                    bd.toPlainString())
                                            .commit();
                                    // The row's key is the URL plus the new timestamp, which is
                                    // the key the next isTimeState call builds for its lookup.
                                    DataDBUtil.getInstance(mContext).saveList(
                                            TAG,
                                            urlString
                                                    + settings.getString(
                                                            urlString, "0"),
                                            serverStr);
                                }
                            } else {
                                // Without isTimeState a present flag is not checked for "true";
                                // the reply is posted and never stored.
                                model = jsonHelper.parseJson(serverStr);
                                Message m2 = new Message();
                                m2.what = NET_DATA;
                                m2.obj = model;
                                handler.sendMessage(m2);
                            }
                        } else {
                            // The model is posted without being stored, whatever isTimeState is.
                            Log.e("tag", "model = " + model.toString());
                            Message m2 = new Message();
                            m2.what = NET_DATA;
                            m2.obj = model;
                            handler.sendMessage(m2);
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
                    // Once cached data has been posted, a failed request is reported only in the
                    // log.
                    if (mode != 1) {
                        Message m3 = new Message();
                        m3.what = ERROR_DATA;
                        m3.obj = errorModel;
                        handler.sendMessage(m3);
                    }

                }

            }
        }).start();
    }
}
