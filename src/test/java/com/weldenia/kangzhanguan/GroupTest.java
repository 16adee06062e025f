/*
 * Tests the group screen reached by downloading part 1 and tapping group 101. It covers the text,
 * images and item pager, audio under ShadowMediaPlayer, praise and favourite marks on the rule's
 * server, WeChat and Weibo sharing, and an item's detail and large image. openGroup keeps part 1's
 * list in rows, so a test can open the next group from it. Popup buttons are tapped through the
 * latest PopupWindow, with the main looper idled after each tap so that posted work runs.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.ExhibitionTest.downloadPart;
import static com.weldenia.kangzhanguan.ExhibitionTest.swipeLeft;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.open;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.widget.gestureimage.GestureImageView;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import netlib.util.PhoneUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A group of a part's package and one of its items. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	/**
	 * Set by openGroup, so it holds the list from the most recent call.
	 */
	private ListView rows;

	/** Downloads part 1 and taps its first group, 101. */
	private ExhibitionsListDetailActivity openGroup() throws Exception {
		rows = (ListView) downloadPart(1).findViewById(R.id.listView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return open(ExhibitionsListDetailActivity.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void tapInPopup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void groupShowsItsPackageAndPlaysItsAudio() throws Exception {
		// Group 102 is emptied first, so the second row opens a group with no items and no audio.
		QrCodeTest.stripGroup(server, "1", "102");
		ExhibitionsListDetailActivity group = openGroup();
		assertEquals("九一八事变", text(group, R.id.name));
		assertTrue(text(group, R.id.desc).startsWith("九一八事变展区介绍"));
		assertNotNull(((ImageView) group.findViewById(R.id.imageView)).getDrawable());
		assertEquals("1/2", text(group, R.id.num));
		swipeLeft(group.findViewById(R.id.pager_container));
		assertEquals("2/2", text(group, R.id.num));

		String audio = group.getIntent().getStringExtra("path") + "/audio.wav";
		assertTrue(new File(audio).isFile());
		// ShadowMediaPlayer must know a data source before it can prepare it. This one lasts 60
		// 000 ms, shown as 01:00, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the screen creates, so the test can query its state.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		group.findViewById(R.id.audio).performClick();
		assertTrue(player[0].isPlaying());
		assertEquals("01:00", text(group, R.id.total_time));
		// After 2.5 s of fake playback the display reads 00:02.
		shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
		assertEquals("00:02", text(group, R.id.current_time));

		tapInPopup(R.id.play_but);
		assertFalse(player[0].isPlaying());
		// Paused at about 2.5 s, forward adds 5 s. The idle second does not move a paused player,
		// so the display reads 00:07.
		tapInPopup(R.id.audio_forward);
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertEquals("00:07", text(group, R.id.current_time));
		SeekBar bar = (SeekBar) group.findViewById(R.id.audio_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Replays a drag through the listener, as a finger on the bar would. Progress is in
		// milliseconds, so 30000 is 00:30.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(30000);
		drag.onStopTrackingTouch(bar);
		tapInPopup(R.id.play_but);
		assertTrue(player[0].isPlaying());
		assertEquals("00:30", text(group, R.id.current_time));
		assertEquals(30, player[0].getCurrentPosition() / 1000);
		// While playing, forward and rewind each move 5 s: 30 goes to 35 and back to 30, in both
		// the display and the player.
		tapInPopup(R.id.audio_forward);
		assertEquals("00:35", text(group, R.id.current_time));
		assertEquals(35, player[0].getCurrentPosition() / 1000);
		tapInPopup(R.id.audio_rewind);
		assertEquals("00:30", text(group, R.id.current_time));
		assertEquals(30, player[0].getCurrentPosition() / 1000);

		// The next group has neither items nor audio, and shows none of the first one's.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		ExhibitionsModel next = (ExhibitionsModel) nextStarted(ExhibitionsListDetailActivity.class)
				.getSerializableExtra("model");
		assertEquals("救亡运动", next.getName());
		assertTrue(next.getModel().isEmpty());
		assertNull(next.getAudio());
	}

	@Test
	public void praiseTogglesCollectAndShareReachTheirTargets() throws Exception {
		final ExhibitionsListDetailActivity group = openGroup();
		String openId = PhoneUtil.getIMEI(group);
		// Waits until the loading dialog of the marks request is gone. The request for type 1 and
		// id 101, with the IMEI as openId, must be among those the server saw.
		waitFor("the group's marks", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.get().requests().contains("GET /mark/get?openId=" + openId + "&id=101&type=1"));
		group.findViewById(R.id.praise).performClick();
		waitForToast("点赞成功");
		// The server keeps a praise as "openId|type|id", and a second tap removes it.
		assertEquals(Collections.singleton(openId + "|1|101"), server.get().praises());
		group.findViewById(R.id.praise).performClick();
		waitFor("the praise removed", () -> server.get().praises().isEmpty()
				&& !ShadowDialog.getLatestDialog().isShowing());
		group.findViewById(R.id.collection).performClick();
		waitForToast("收藏成功");
		assertEquals(Collections.singletonList("101"), server.get().favourites(openId, "1"));

		// Cleared so each share checks the request from its own tap: weixin sends to a chat,
		// tencent sends to Moments, and sina starts ShareActivity.
		WXAPIFactory.lastReq = null;
		group.findViewById(R.id.share).performClick();
		tapInPopup(R.id.weixin);
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
		group.findViewById(R.id.share).performClick();
		tapInPopup(R.id.tencent);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
		group.findViewById(R.id.share).performClick();
		tapInPopup(R.id.sina);
		Intent share = nextStarted(ShareActivity.class);
		// The Weibo text joins the shown name and description with "\n\r", and the picture path
		// must be an existing file.
		assertEquals(text(group, R.id.name) + "\n\r" + text(group, R.id.desc), share.getStringExtra("content"));
		assertTrue(new File(share.getStringExtra("path")).isFile());
	}

	@Test
	public void itemShowsItsDetailAndLargeImage() throws Exception {
		ExhibitionsListDetailActivity group = openGroup();
		String path = group.getIntent().getStringExtra("path");
		// Item rows are found by view tag; tag 0 is the first item.
		group.findViewById(R.id.listView).findViewWithTag(0).performClick();
		ExhibitionsDetailActivity item = open(ExhibitionsDetailActivity.class);
		assertEquals("九一八事变展区第1件展品的说明文字。", text(item, R.id.detail));
		ImageView image = (ImageView) item.findViewById(R.id.imageView);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent large = nextStarted(ExhibitionsImageDetailActivity.class);
		// The large image is passed as a file path under "url": item_large.png in the group's
		// package directory.
		assertEquals(path + "/item_large.png", large.getStringExtra("url"));
		assertNotNull(((GestureImageView) start(ExhibitionsImageDetailActivity.class, large)
				.findViewById(R.id.exhibitions_image_detail)).getDrawable());
	}
}
