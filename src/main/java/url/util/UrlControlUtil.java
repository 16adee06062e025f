/*
 * Chooses between two server base URLs according to the connected Wi-Fi network: a Wi-Fi name
 * equal to "kangzhan", ignoring case, selects the intranet address, and anything else selects the
 * external one. Each getInstance call re-checks the Wi-Fi name and stores the result in a static
 * flag. GetBaseUrl and replaceUrl then read that flag, so call getInstance first.
 */
package url.util;

import android.content.Context;
import android.util.Log;

import com.weldenia.kangzhanguan.R;

import netlib.util.PhoneUtil;

/**
 * 区分内网和外网的url地址类
 */
public class UrlControlUtil {

	private static UrlControlUtil urlUtil;

	/**
	 * Shared by all callers; true means external network.
	 */
	private static boolean isNetWork=true;
	private static final String INTRANET="kangzhan";
	private Context context;

	private UrlControlUtil(Context context) {
		this.context = context;
	}

	private static boolean IsNetWork(Context context) {
		Log.e("TAG", ""+(PhoneUtil.getWifiName(context).equalsIgnoreCase(INTRANET)));
		// Reset first so an earlier intranet result does not persist after leaving that network.
		isNetWork=true;
		if (PhoneUtil.getWifiName(context).equalsIgnoreCase(INTRANET)) {
		isNetWork = false;
		}
		return isNetWork;
	}

	/**
	 * 初始化单例
	 */
	public static UrlControlUtil getInstance(Context context) {
		if (null == urlUtil) {
			// Only the first caller's context is kept for string lookups.
			urlUtil = new UrlControlUtil(context);
		}

		IsNetWork(context);
		return urlUtil;
	}
	
	
	/**
	 * 获取url的根路径
	 */
	public String GetBaseUrl() {
		String url = "";
		if (isNetWork) {
			url = context.getString(R.string.base_url);
		} else {
			url = context.getString(R.string.intranet_url);
		}
		return url;
	}
	
	

	/**
	 * 替换内网或者外网的url地址
	 * @param url 需要替换的url
	 */
	public String replaceUrl(String url) {

		String result = "";
		Log.e("isNetWork", ""+isNetWork);
		if (isNetWork) {
			result = url;
		} else {
			// Replaces every occurrence of the external base address; URLs without it come back
			// unchanged.
			result = url.replace(context.getString(R.string.base_url),
					context.getString(R.string.intranet_url));

		}
		return result;
	}
}
