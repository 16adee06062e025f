package netlib.helper;

import android.content.Context;

import java.util.HashMap;

/**
 * Builds a request (URL and parameters) and parses its JSON answer.
 */
public abstract class BaseJsonHelper {
	protected Context context;

	public BaseJsonHelper(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract String createReqUrl();

	public abstract HashMap<String, String> createReqParams();

	/**
	 * @return the parsed model, or null when the text cannot be parsed
	 */
	public abstract Object parseJson(String json);
}
