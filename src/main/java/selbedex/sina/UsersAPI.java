/*
 * Asks Weibo's users/show.json for one user by numeric uid, sent as a decimal string, with no
 * file, through the inherited request method.
 */
package selbedex.sina;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * users/show.json of the Weibo Open API: the user's {id, name, ...}.
 */
public class UsersAPI extends AbsOpenAPI {

	public UsersAPI(Context context, Oauth2AccessToken accessToken) {
		super(context, accessToken);
	}

	public void show(long uid, RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("uid", String.valueOf(uid));
		request("users/show.json", params, null, listener);
	}
}
