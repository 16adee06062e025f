/*
 * Builds the parameter map for Weibo's statuses/upload.json and passes it, with the picture's file
 * path and the listener, to the inherited request method. upload adds coordinates to the status
 * text, while uploadPic sends the text alone.
 */
package selbedex.sina;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * statuses/upload.json of the Weibo Open API: posts a status with a picture.
 */
public class StatusesAPI extends AbsOpenAPI {

	public StatusesAPI(Context context, Oauth2AccessToken accessToken) {
		super(context, accessToken);
	}

	public void upload(String content, String file, String lat, String lon,
			RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("status", content);
		params.put("lat", lat);
		// The API names the longitude parameter "long", not "lon".
		params.put("long", lon);
		request("statuses/upload.json", params, file, listener);
	}

	public void uploadPic(String content, String file, RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("status", content);
		request("statuses/upload.json", params, file, listener);
	}
}
