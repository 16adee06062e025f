/*
 * Checks the favourites screen against the rule's server. Each test first favours items by POSTing
 * mark/favourite with the device IMEI as openId, then opens the screen and waits for a tab's list
 * to show the expected rows. Type "1" items are exhibition groups listed under tab "0", type "2"
 * topic articles under tab "1", and type "3" news under tab "2". Removal goes through a real long
 * press and the confirm dialog, after which both the server's list and the shown rows shrink.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.answerDialog;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.open;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.kangzhanguan.util.AsyncTaskLoaderRawImage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import netlib.util.PhoneUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My favourites: exhibition groups, topic articles and news; long press removes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	/**
	 * The app sends this same id as openId (GroupTest checks it in mark/get), so favours posted
	 * here appear in its lists.
	 */
	private final String openId = PhoneUtil.getIMEI(RuntimeEnvironment.getApplication());

	@Test
	public void groupFavouritesOpenTheirGroupAndLongPressRemovesOne() throws Exception {
		favour("101", "1");
		favour("201", "1");
		// Group 101 of part 1 is left without items, so its detail model below comes out empty.
		QrCodeTest.stripGroup(server, "1", "101");
		start(MoreActivity.class).findViewById(R.id.right).performClick();
		MyFavouritesListActivity screen = open(MyFavouritesListActivity.class);
		// Children without an item_name view are skipped, so the two group rows are children 1 and
		// 2, as the clicks below use.
		final ListView list = waitForRows(screen, "0", R.id.item_name, "九一八事变", "国共合作");

		// Opening group 201 downloads part 2 from timestamp 0, and its model carries two items.
		list.performItemClick(list.getChildAt(2), 2, 2);
		acceptDownload();
		Intent detail = nextStarted(ExhibitionsListDetailActivity.class);
		ExhibitionsModel model = (ExhibitionsModel) detail.getSerializableExtra("model");
		assertEquals("201", model.getId());
		assertEquals("国共合作", model.getName());
		assertEquals(2, model.getModel().size());
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=2&timestamp=0"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		acceptDownload();
		model = (ExhibitionsModel) nextStarted(ExhibitionsListDetailActivity.class)
				.getSerializableExtra("model");
		assertEquals("九一八事变", model.getName());
		assertTrue(model.getModel().isEmpty());

		// The cached bitmaps are evicted; the row shown again loads its image anew.
		waitFor("the rows' images", () -> image(list, 1).getDrawable() != null
				&& image(list, 2).getDrawable() != null);
		// With the bitmap cache emptied and both images cleared, the row left after the removal
		// must load its image again, which the final waitFor checks.
		AsyncTaskLoaderRawImage.getInstance(screen)._cache.evictAll();
		image(list, 1).setImageDrawable(null);
		image(list, 2).setImageDrawable(null);

		// The long press's dialog must be the one ShadowDialog last recorded before it is
		// answered.
		longPress(list, 1);
		assertSame(JobSupport.dialog(), ShadowDialog.getLatestDialog());
		answerDialog("你确定要删除该收藏吗", DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消收藏成功");
		assertEquals(Arrays.asList("201"), server.get().favourites(openId, "1"));
		waitForRows(screen, "0", R.id.item_name, "国共合作");
		waitFor("the row's image", () -> image(list, 1).getDrawable() != null);
	}

	@Test
	public void articleTabsListFavouritesAndLongPressRemovesOne() throws Exception {
		favour("2001", "2");
		favour("1001", "3");
		favour("1002", "3");
		MyFavouritesListActivity screen = start(MyFavouritesListActivity.class);
		screen.findViewById(R.id.special).performClick();
		ListView topics = waitForRows(screen, "1", R.id.title, "投笔从戎的学生兵");
		View row = topics.getChildAt(1);
		assertEquals("一位学生兵的从军日记。", text(row, R.id.summary));
		assertEquals("研究部", text(row, R.id.from));
		assertEquals("2024-02-01", text(row, R.id.time));

		screen.findViewById(R.id.advice).performClick();
		ListView news = waitForRows(screen, "2", R.id.title, "博物馆春季开放时间调整", "新展“烽火家书”开幕");
		longPress(news, 1);
		// A long press on a news row starts no activity; it only brings up the confirm dialog.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		answerDialog("你确定要删除该收藏吗", DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消收藏成功");
		assertEquals(Arrays.asList("1002"), server.get().favourites(openId, "3"));
		waitForRows(screen, "2", R.id.title, "新展“烽火家书”开幕");
	}

	/** A finger held on the list's child until the long press, then lifted. */
	private static void longPress(ListView list, int child) {
		View row = list.getChildAt(child);
		// The row's centre, in the list's own coordinates, where the touch events are dispatched.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twice the long-press timeout of fake time lets the pending long-press callback fire
		// while the finger is still down. The UP comes after it, and the last idle runs whatever
		// the UP posted.
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() * 2,
				TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ImageView image(ListView list, int child) {
		return (ImageView) list.getChildAt(child).findViewById(R.id.item_image);
	}

	private void favour(String id, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.get().baseUrl() + "mark/favourite")
				.openConnection();
		// setDoOutput turns the request into a POST carrying the form fields openId, id and type.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("openId=" + openId + "&id=" + id + "&type=" + type).getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request and waits for the reply; any status but 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** Waits until the tab's list shows rows whose view textId reads the given texts. */
	private static ListView waitForRows(final FragmentActivity screen, final String tab,
			final int textId, final String... texts) throws Exception {
		// A one-element array lets the anonymous Callable hand back the list it found.
		final ListView[] list = new ListView[1];
		waitFor("rows " + Arrays.toString(texts), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list is looked up on every poll, so the one returned is from the last check,
				// the one that matched.
				list[0] = (ListView) screen.getSupportFragmentManager().findFragmentByTag(tab)
						.getView().findViewById(R.id.listView);
				List<String> shown = new ArrayList<String>();
				for (int i = 0; i < list[0].getChildCount(); i++) {
					View title = list[0].getChildAt(i).findViewById(textId);
					if (title != null) {
						shown.add(((TextView) title).getText().toString());
					}
				}
				// Order and count both matter: an extra or stale row keeps the wait going.
				return shown.equals(Arrays.asList(texts));
			}
		});
		return list[0];
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
