/*
 * Covers sharing to Weibo through ShareActivity and SinaUtil, and to WeChat from the advice detail
 * screen. The SDK classes' static lastRequest and lastReq fields record what would have been sent.
 * The ShareActivity tests check the text budget, which keeps room for the URL inside 140
 * characters. They also check the two-click flow, where the first click authorises and the second
 * sends and finishes, and the toast for each response code passed in through onNewIntent. SinaUtil
 * runs against the test server's open API, first with a token the server refuses and then after a
 * fresh authorisation. The WeChat tests check the request for the chat and moments scenes and the
 * toast WXEntryActivity shows for each error code.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.toast;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import netlib.net.AsyncTaskLoaderImage;
import netlib.util.LibIOUtil;

import selbedex.sina.AccessTokenKeeper;
import selbedex.sina.SinaUtil;

/** Weibo share and WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Appended to every Weibo share text, so its 26 characters are taken from the 140-character
	 * limit.
	 */
	private static final String URL = "http://www.museum.example/";

	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	@Test
	public void weiboShareAuthorisesThenSharesTheTypedTextAndImage() throws Exception {
		// lastRequest is static, so it is cleared to keep an earlier test's request from being
		// read here.
		WeiboShareSDK.lastRequest = null;
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup();
		ShareActivity share = controller.get();
		String text = share.getString(R.string.share_default_text);
		EditText edit = (EditText) share.findViewById(R.id.edit);
		assertEquals(text, edit.getText().toString());
		// 140 minus the 26 URL characters leaves 114 characters for the text; the counter shows
		// what remains of them.
		int room = 140 - URL.length();
		assertEquals("剩余" + (room - text.length()) + "字", text(share, R.id.num));
		assertEquals(R.drawable.share_default,
				shadowOf(((ImageView) share.findViewById(R.id.share_img)).getDrawable()).getCreatedFromResId());

		// A text of exactly 114 characters; typing one more must be refused, leaving the text
		// unchanged and the counter at zero.
		String full = new String(new char[room]).replace('\0', '字');
		edit.setText(full);
		type(edit, "多");
		assertEquals(full, edit.getText().toString());
		assertEquals("剩余0字", text(share, R.id.num));
		edit.setText(text);
		// Eight characters appended to the default text, so the counter falls by 8.
		type(edit, "今天带孩子来参观");
		assertEquals("剩余" + (room - text.length() - 8) + "字", text(share, R.id.num));

		// The first click only authorises: no request is sent and the screen stays open.
		share.findViewById(R.id.right).performClick();
		assertEquals("授权成功", toast());
		assertNull(WeiboShareSDK.lastRequest);
		assertFalse(share.isFinishing());
		share.findViewById(R.id.right).performClick();
		SendMultiMessageToWeiboRequest sent = WeiboShareSDK.lastRequest;
		// The sent text is the edited text with the URL joined directly after it.
		assertEquals(text + "今天带孩子来参观" + URL, sent.multiMessage.textObject.text);
		assertTrue(sent.multiMessage.imageObject.imageData.length > 0);
		assertTrue(share.isFinishing());

		// Codes 0, 1 and 2 give the success, cancel and failure toasts; the failure toast adds the
		// SDK's message.
		controller.newIntent(response(0, null));
		assertEquals("分享成功", toast());
		controller.newIntent(response(1, null));
		assertEquals("取消分享", toast());
		controller.newIntent(response(2, "网络错误"));
		assertEquals("分享失败Error Message: 网络错误", toast());
	}

	@Test
	public void weiboShareCutsAGivenTextAndSharesTheGivenImage() throws Exception {
		// A 60 x 40 picture is written to the cache folder as PNG and passed to the screen by
		// path.
		Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sina_share.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The prefix plus 150 characters is longer than 114, so the field shows only the first 114
		// characters and the counter reads zero.
		String content = "九一八事变\n\r" + new String(new char[150]).replace('\0', '史');
		ShareActivity share = start(ShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
						.putExtra("content", content).putExtra("path", file.getAbsolutePath()));
		String cut = content.substring(0, 140 - URL.length());
		assertEquals(cut, ((EditText) share.findViewById(R.id.edit)).getText().toString());
		assertEquals("剩余0字", text(share, R.id.num));
		// A width of 60 shows that the given file is displayed, not the default drawable.
		Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_img)).getDrawable()).getBitmap();
		assertEquals(60, shown.getWidth());

		share.findViewById(R.id.right).performClick();
		share.findViewById(R.id.right).performClick();
		SendMultiMessageToWeiboRequest sent = WeiboShareSDK.lastRequest;
		assertEquals(cut + URL, sent.multiMessage.textObject.text);
		byte[] image = sent.multiMessage.imageObject.imageData;
		// A height of 40 checks that the shared bytes decode to the given picture.
		assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sinaUtilUploadsThroughTheOpenApiAndLogsOut() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SinaUtil sina = new SinaUtil(screen, screen);
		File pic = new File(LibIOUtil.getImagePath(screen), "pic.png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// This token is present and not yet expired, so canSinaAuthorize is false, yet the server
		// refuses it: the share fails and no status is recorded.
		Oauth2AccessToken refused = new Oauth2AccessToken();
		refused.setUid(WeiboAuth.UID);
		refused.setToken("2.00expired");
		refused.setExpiresTime(System.currentTimeMillis() + 60000);
		AccessTokenKeeper.writeAccessToken(screen, refused);
		assertFalse(sina.canSinaAuthorize());
		sina.sharePic("refused", pic.getPath());
		JobSupport.waitForToast("发送失败");
		assertTrue(server.get().statuses().isEmpty());

		sina.setLogInListener(new SinaUtil.LogInSuccListener() {
			@Override
			public void LogInSuccess() {
			}

			@Override
			public void LogInFail() {
			}
		});
		// authorizedSina stores a fresh token, after which uploading a local picture succeeds.
		sina.authorizedSina();
		assertFalse(sina.canSinaAuthorize());
		sina.sharePic("展品图片", pic.getPath());
		JobSupport.waitForToast("分享成功");
		String picUrl = server.get().baseUrl() + "images/news.png";
		// Moves the picture to the name AsyncTaskLoaderImage.getHash gives the URL, placing it
		// where the image loader's cache for that URL would be.
		assertTrue(pic.renameTo(new File(LibIOUtil.getImagePath(screen) + AsyncTaskLoaderImage.getHash(picUrl))));
		sina.shareNetPic("网络图片", picUrl);
		waitFor("the second status", () -> server.get().statuses().size() == 2);
		assertEquals("展品图片", server.get().statuses().get(0).get("text").getAsString());
		assertEquals("网络图片", server.get().statuses().get(1).get("text").getAsString());
		// The last request must carry a pic parameter, so the network picture was sent along with
		// its text.
		assertTrue(server.get().requests().get(server.get().requests().size() - 1).contains("pic=["));

		WeiboShareSDK.lastRequest = null;
		// share hands the image to the Weibo SDK from another thread, so the test waits for
		// lastRequest; the decoded image must be 115 pixels high.
		sina.share("专题图片", server.get().baseUrl() + "images/topic.png");
		waitFor("the share", () -> WeiboShareSDK.lastRequest != null);
		assertEquals("专题图片", WeiboShareSDK.lastRequest.multiMessage.textObject.text);
		byte[] image = WeiboShareSDK.lastRequest.multiMessage.imageObject.imageData;
		assertEquals(115, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());

		final boolean[] loggedOut = new boolean[1];
		// Logging out must show a toast, call the listener and drop the token, so authorising is
		// possible again.
		sina.setLogOutListener(() -> loggedOut[0] = true);
		sina.logout();
		assertEquals("注销成功", toast());
		assertTrue(loggedOut[0]);
		assertTrue(sina.canSinaAuthorize());
	}

	@Test
	public void weixinSharesTheWebPageToAChatAndToMoments() throws Exception {
		AdviceItemModel model = new AdviceItemModel();
		model.setId("1002");
		model.setName("新展“烽火家书”开幕");
		model.setReleaseTime("2024-04-15 10:30:00");
		final AdviceDetailActivity detail = start(AdviceDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AdviceDetailActivity.class)
						.putExtra("model", model).putExtra("type", "3"));
		// Waits for the detail screen's image to load as a bitmap before sharing.
		waitFor("the detail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) detail.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable;
			}
		});
		// Scene 0 is reached through the weixin button and scene 1 through the tencent button;
		// each must produce a request carrying that scene value.
		for (int scene = 0; scene < 2; scene++) {
			// lastReq is static and is cleared so each pass reads only its own request.
			WXAPIFactory.lastReq = null;
			detail.findViewById(R.id.share).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(scene == 0 ? R.id.weixin : R.id.tencent).performClick();
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
			assertEquals(scene, req.scene);
			assertEquals("示例博物馆手机导览", req.message.title);
			assertEquals("【示例博物馆】上线啦！赶快下载将展览带回家", req.message.description);
			assertEquals("http://www.share.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			// The thumbnail sent with the page must be 100 pixels wide.
			assertEquals(100, BitmapFactory.decodeByteArray(req.message.thumbData, 0,
					req.message.thumbData.length).getWidth());
			// Opening the WeChat entry screen with no error code must toast success and finish it.
			Activity entry = JobSupport.open(WXEntryActivity.class);
			assertEquals("分享成功", toast());
			assertTrue(entry.isFinishing());
		}
	}

	@Test
	public void weixinResponseShowsItsCodesToastAndCloses() throws Exception {
		// Codes and toasts are paired by index; each code opens a new entry screen, which must
		// toast and finish.
		int[] codes = { -2, -4, -1 };
		String[] toasts = { "分享取消", "分享被拒绝", "分享返回" };
		for (int i = 0; i < codes.length; i++) {
			Activity entry = start(WXEntryActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
							.putExtra(WXAPIFactory.EXTRA_ERR_CODE, codes[i])
							.putExtra(WXAPIFactory.EXTRA_ERR_STR, "x"));
			assertEquals(toasts[i], toast());
			assertTrue(entry.isFinishing());
		}
	}

	/**
	 * Builds the reply intent the Weibo SDK would deliver; controller.newIntent passes it to
	 * ShareActivity's onNewIntent.
	 */
	private static Intent response(int code, String message) {
		return new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, code)
				.putExtra(WeiboShareSDK.EXTRA_ERR_MSG, message);
	}

	/** Types at the end of the text, as a person would after tapping there. */
	private static void type(EditText edit, String typed) {
		// The cursor is moved to the end first, so the insert goes through the field as typing at
		// that point.
		edit.setSelection(edit.length());
		edit.getText().insert(edit.length(), typed);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
