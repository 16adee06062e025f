package selbedex.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weldenia.kangzhanguan.R;

/**
 * Shares web pages to WeChat, to a chat or to Moments.
 */
public class WeixinUtil {
	private static final int THUMB_SIZE = 100;
	private IWXAPI api;

	public WeixinUtil(Context context) {
		String appId = context.getString(R.string.weixin_key);
		api = WXAPIFactory.createWXAPI(context, appId, true);
		api.registerApp(appId);
	}

	/**
	 * Sends the url as a web page with title, description and a thumbnail of the image at
	 * imagePath; toChat true sends to a chat, false to Moments.
	 */
	public void sendWeb(Context context, String title, String description, String imagePath,
			String url, boolean toChat) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		msg.description = description;
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		if (bmp != null) {
			msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = toChat ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
}
