package selbedex.sina;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weldenia.kangzhanguan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls the Weibo Open API at R.string.sina_api_url on a new thread and answers through the
 * RequestListener on that thread.
 */
abstract class AbsOpenAPI {
	private final Oauth2AccessToken mAccessToken;
	private final String mApiUrl;

	AbsOpenAPI(Context context, Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
		mApiUrl = context.getString(R.string.sina_api_url);
	}

	/**
	 * A GET with params in the query when picPath is null, else a multipart POST of params and the
	 * file as "pic". The token is added as access_token.
	 */
	protected void request(final String path, final Map<String, String> params,
			final String picPath, final RequestListener listener) {
		params.put("access_token", mAccessToken.getToken());
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn;
					if (picPath == null) {
						StringBuilder query = new StringBuilder();
						for (Map.Entry<String, String> e : params.entrySet()) {
							query.append(query.length() == 0 ? '?' : '&').append(e.getKey())
									.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
						}
						conn = (HttpURLConnection) new URL(mApiUrl + path + query).openConnection();
					} else {
						InputStream pic = new FileInputStream(picPath);
						String boundary = "----weibo" + System.currentTimeMillis();
						conn = (HttpURLConnection) new URL(mApiUrl + path).openConnection();
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						OutputStream out = conn.getOutputStream();
						for (Map.Entry<String, String> e : params.entrySet()) {
							out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
									+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
						}
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
								+ new File(picPath).getName()
								+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						copy(pic, out);
						out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
						out.close();
					}
					int status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						copy(in, body);
					}
					conn.disconnect();
					if (status == HttpURLConnection.HTTP_OK) {
						listener.onComplete(body.toString("UTF-8"));
					} else {
						listener.onError(new WeiboHttpException(body.toString("UTF-8"), status));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
	}
}
