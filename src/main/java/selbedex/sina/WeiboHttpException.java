/*
 * WeiboException that also keeps the HTTP status code given at construction, which getStatusCode
 * returns alongside the usual message.
 */
package selbedex.sina;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboHttpException extends WeiboException {
    private final int mStatusCode;

    private static final long serialVersionUID = 1L;

    public WeiboHttpException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

}
