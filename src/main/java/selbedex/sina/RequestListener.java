/*
 * Callbacks for Weibo API requests, one for each outcome: I/O failure, API error, binary response
 * or text response.
 */
package selbedex.sina;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener {
	
	public void onIOException(IOException e);
	
	public void onError(WeiboException e);
	
	public void onComplete4binary(ByteArrayOutputStream responseOS);

	public void onComplete(String response);
	
}
