package netlib.util;

import android.content.Context;
import android.text.TextUtils;

import com.weldenia.kangzhanguan.R;

import netlib.model.ErrorModel;

/**
 * A failed request comes back as PREFIX followed by its code: NET_ERROR, TIMEOUT_ERROR, or the
 * HTTP status of an answer other than 200.
 */
public class ErrorCodeUtil {
	public static final String PREFIX = "netlib_error:";
	public static final int NET_ERROR = 1;
	public static final int TIMEOUT_ERROR = 2;
	public static final int DATA_ERROR = 3;

	public static String toError(int code) {
		return PREFIX + code;
	}

	/**
	 * null and "" count as errors too: nothing came back.
	 */
	public static boolean isError(String str) {
		return TextUtils.isEmpty(str) || str.startsWith(PREFIX);
	}

	/**
	 * null or "" means the network failed; a text that is no error string could not be parsed.
	 */
	public static ErrorModel getError(String str) {
		if (TextUtils.isEmpty(str)) {
			return new ErrorModel(NET_ERROR);
		}
		if (str.startsWith(PREFIX)) {
			try {
				return new ErrorModel(Integer.parseInt(str.substring(PREFIX.length())));
			} catch (NumberFormatException e) {
			}
		}
		return new ErrorModel(DATA_ERROR);
	}

	public static String convertErrorCode(Context context, int code) {
		switch (code) {
		case NET_ERROR:
			return context.getString(R.string.error_net);
		case TIMEOUT_ERROR:
			return context.getString(R.string.error_timeout);
		case DATA_ERROR:
			return context.getString(R.string.error_data);
		default:
			return context.getString(R.string.error_server, code);
		}
	}
}
