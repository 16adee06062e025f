/*
 * Sends feedback through FeedBckActivity and checks what the rule's server recorded. An empty
 * opinion is refused with a toast and sends nothing, and a sent one carries the device IMEI as
 * openId. The second test stores a Weibo token before the screen starts. With an unknown uid the
 * IMEI is still sent. With WeiboAuth.UID, the screen's name field fills in and its value,
 * museum_visitor, becomes the openId.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.toast;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;

import java.util.Map;
import java.util.concurrent.Callable;

import netlib.util.PhoneUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import selbedex.sina.AccessTokenKeeper;

/** Feedback: the device id, or the Weibo name once authorised, as openId. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	@Test
	public void opinionIsSentWithTheDeviceIdAndEmptyOneIsRefused() throws Exception {
		FeedBckActivity screen = start(FeedBckActivity.class);
		screen.findViewById(R.id.right).performClick();
		assertEquals("意见不能为空，请您输入宝贵的意见！", toast());
		send(screen, "希望增加夜间开放");
		assertEquals(1, server.get().requests().size());
		Map<String, String> sent = server.get().feedback().get(0);
		assertEquals(PhoneUtil.getIMEI(screen), sent.get("openId"));
		assertEquals("希望增加夜间开放", sent.get("opinion"));
	}

	@Test
	public void authorisedOpinionIsSentWithTheWeiboName() throws Exception {
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid("1000000002");
		token.setToken(WeiboAuth.TOKEN);
		// The token expires one hour (3 600 000 ms) after now.
		token.setExpiresTime(System.currentTimeMillis() + 3600000);
		AccessTokenKeeper.writeAccessToken(RuntimeEnvironment.getApplication(), token);
		// While Weibo has not told the name, as with an unknown account, the device id is sent.
		FeedBckActivity unnamed = start(FeedBckActivity.class);
		send(unnamed, "开放时间合适");
		assertEquals(PhoneUtil.getIMEI(unnamed), server.get().feedback().get(0).get("openId"));
		token.setUid(WeiboAuth.UID);
		AccessTokenKeeper.writeAccessToken(RuntimeEnvironment.getApplication(), token);
		// A new screen is started so that it reads the rewritten token.
		final FeedBckActivity screen = start(FeedBckActivity.class);
		waitFor("the Weibo name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// name is a private field of the screen, filled once the Weibo lookup answers.
				// Sending before then would use the device id.
				return ReflectionHelpers.getField(screen, "name") != null;
			}
		});
		send(screen, "讲解很好");
		assertEquals("museum_visitor", server.get().feedback().get(1).get("openId"));
	}

	private void send(FeedBckActivity screen, String opinion) throws Exception {
		// Clears earlier toasts, so the success toast waited for comes from this send.
		ShadowToast.reset();
		EditText edit = (EditText) screen.findViewById(R.id.edit);
		edit.setText(opinion);
		screen.findViewById(R.id.right).performClick();
		waitForToast("提交成功");
		// A successful send empties the input box.
		assertEquals("", edit.getText().toString());
	}
}
