/*
 * Reads device facts from platform services. These are an identifier with two fallbacks, the
 * current Wi-Fi network name, a memory budget derived from the memory class, and the display
 * density and width.
 */
package netlib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class PhoneUtil {
	private static final String PREFS = "netlib_device";

	/**
	 * The device id where the platform gives it (before API 29), else ANDROID_ID, else an id made
	 * once and kept in the app's preferences.
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		// The telephony device id is tried only below API 29. Where the permission is missing it
		// throws SecurityException, which is caught, so id stays null and the fallbacks are tried.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm == null ? null : tm.getDeviceId();
			} catch (SecurityException e) {
			}
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS,
					Context.MODE_PRIVATE);
			id = prefs.getString("id", null);
			if (id == null) {
				// The new id is a random UUID without dashes, 32 hex characters. commit writes it
				// synchronously, so later calls read the same id back.
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("id", id).commit();
			}
		}
		return id;
	}

	/**
	 * The connected Wi-Fi's SSID without quotes, "" when there is none.
	 */
	public static String getWifiName(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// The platform reports "<unknown ssid>" when no SSID is available, and that is mapped to
		// "" just like null.
		if (ssid == null || "<unknown ssid>".equals(ssid)) {
			return "";
		}
		// SSIDs that decode as UTF-8 come wrapped in quotes, so "\"Home\"" becomes Home. The
		// length check keeps a lone quote character from giving substring(1, 0).
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * An eighth of the app's memory class, in bytes.
	 */
	public static int getCacheSize(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass is in megabytes. For example, 192 gives 192 * 1024 * 1024 / 8 = 25165824
		// bytes.
		return am.getMemoryClass() * 1024 * 1024 / 8;
	}

	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
