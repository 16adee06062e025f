/*
 * Exercises the news and topic screens against the server rule: the news list's stored copy and
 * pull to refresh, the detail screen's marks, favourites and sharing, topic lists and their
 * details, and the list when the server is down. Loading runs on background threads, so the
 * helpers poll through JobSupport.waitFor. row scrolls a position into view before reading its
 * view. Request checks compare exact lines from the server's log, so the tests depend on the
 * number, order and form of the app's requests.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weldenia.kangzhanguan.model.AdviceItemModel;
import com.weldenia.kangzhanguan.model.SpecialItemModel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import netlib.util.PhoneUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** News, topics, XListView's pull to refresh, and the news list without a server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * A server per test, so request counts and indices start from an empty log.
	 */
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	/**
	 * Waits for the list's count to be exactly count; the count includes the pull-to-refresh
	 * header at position 0, so three articles give 4, articles are read from position 1, and an
	 * empty list gives 1.
	 */
	static ListView rows(Activity a, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(count + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == count;
			}
		});
		return list;
	}

	static View row(ListView list, int position) {
		// Idles 100 ms so pending layout runs; a position past the last visible one is scrolled to
		// with setSelection and laid out again. getChildAt takes an index among visible children,
		// hence the subtraction of the first visible position.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		if (position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/** Drags the list down by dy from its top and lets go. */
	static void pull(ListView list, float dy) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	private void waitForRequests(final int count) throws Exception {
		waitFor(count + " requests", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait needs an exact count, so an extra request makes it time out instead of
				// passing.
				return server.get().requests().size() == count;
			}
		});
	}

	private static void waitForText(final TextView view) throws Exception {
		waitFor("text", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getText().length() > 0;
			}
		});
	}

	static void waitForImage(final ImageView view) throws Exception {
		waitFor("image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	/** Taps a mark and waits for the answer to change its icon. */
	private static void tap(final ImageView mark) throws Exception {
		// The icon is compared by identity, so any new drawable object ends the wait, even one
		// showing the same picture.
		final Drawable before = mark.getDrawable();
		mark.performClick();
		waitFor("the mark's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mark.getDrawable() != before;
			}
		});
	}

	@Test
	public void newsListShowsTheStoredCopyThenRefreshesOnAPull() throws Exception {
		ListView list = rows(start(AdviceActivity.class), 4);
		assertEquals("博物馆春季开放时间调整", text(row(list, 1), R.id.title));
		// The first visit's request carries timestamp=0, and the second visit's must carry a
		// positive timestamp.
		assertEquals("GET /news/list?&timestamp=0", server.get().requests().get(0));

		AdviceActivity advice = start(AdviceActivity.class);
		list = rows(advice, 4);
		waitForRequests(2);
		assertTrue(server.get().requests().get(1).matches("GET /news/list\\?&timestamp=[1-9]\\d*"));
		assertEquals("讲解志愿者招募", text(row(list, 3), R.id.title));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_image).getVisibility());

		// A new article without an image comes first, so the rows that showed images are reused.
		File news = new File(server.get().dataDir(), "news.json");
		String json = new String(Files.readAllBytes(news.toPath()), "UTF-8");
		// replaceFirst on the array's opening bracket puts the new article at the head of the
		// list.
		Files.write(news.toPath(), json.replaceFirst("\\[", "[{\"id\": \"1004\", \"title\": \"闭馆通知\", "
				+ "\"summary\": \"\", \"release_time\": \"2024-06-01 09:00:00\", \"source_from\": \"\", "
				+ "\"image_list\": \"\"},").getBytes("UTF-8"));
		news.setLastModified(System.currentTimeMillis() + 60000);

		View header = list.findViewById(R.id.xlistview_header_container);
		TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint);
		// height is the header content's full layout height, the unit for both pulls.
		int height = list.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// A pull of one header height leaves the header collapsed after release with no refresh; a
		// pull of three holds it at full height with the loading hint while the third request
		// runs.
		pull(list, height);
		assertEquals(0, header.getLayoutParams().height);
		pull(list, height * 3);
		assertEquals(height, header.getLayoutParams().height);
		assertEquals(list.getContext().getString(R.string.xlistview_header_hint_loading), hint.getText());
		waitForRequests(3);
		// Idling after the request lets the refresh finish on the main thread, collapsing the
		// header and restoring the normal hint.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, header.getLayoutParams().height);
		assertEquals(list.getContext().getString(R.string.xlistview_header_hint_normal), hint.getText());
		rows(advice, 5);
		assertEquals("闭馆通知", text(row(list, 1), R.id.title));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.item_image).getVisibility());
		// Rows 1 and 4 must both hide their image view after the list grows to five.
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.item_image).getVisibility());
	}

	@Test
	public void newsDetailMarksAndShares() throws Exception {
		ListView list = rows(start(AdviceActivity.class), 4);
		// Row 2 holds article 1002; its intent's type 3 reappears in the mark request, the praise
		// record and the favourites lookup.
		click(list, 2);
		Intent intent = nextStarted(AdviceDetailActivity.class);
		assertEquals("3", intent.getStringExtra("type"));
		AdviceDetailActivity detail = start(AdviceDetailActivity.class, intent);
		TextView text = (TextView) detail.findViewById(R.id.detail);
		waitForText(text);
		assertTrue(text.getText().toString().contains("烽火家书"));
		assertEquals("新展“烽火家书”开幕", text(detail.getWindow().getDecorView(), R.id.name));
		assertEquals("2024-04-15", text(detail.getWindow().getDecorView(), R.id.release_time));
		waitForImage((ImageView) detail.findViewById(R.id.imageView));
		// The openId the app sends is the IMEI PhoneUtil reports, so the expected request is built
		// from it.
		String openId = PhoneUtil.getIMEI(detail);
		assertTrue(server.get().requests().contains(
				"GET /mark/get?openId=" + openId + "&id=1002&type=3"));

		ImageView praise = (ImageView) detail.findViewById(R.id.praise);
		// Three taps toggle praise on, off and on, and the server's praise list goes from one
		// entry to empty to one entry.
		tap(praise);
		assertEquals("点赞成功！", JobSupport.toast());
		assertEquals("[" + openId + "|3|1002]", server.get().praises().toString());
		tap(praise);
		assertTrue(server.get().praises().isEmpty());
		tap(praise);
		assertEquals(1, server.get().praises().size());
		detail.findViewById(R.id.collection).performClick();
		waitForToast("收藏成功");
		assertEquals("[1002]", server.get().favourites(openId, "3").toString());

		// A new detail screen reads the mark back from the server: one tap now removes the praise,
		// so this screen knew the article was already praised.
		detail = start(AdviceDetailActivity.class, intent);
		waitForText((TextView) detail.findViewById(R.id.detail));
		tap((ImageView) detail.findViewById(R.id.praise));
		assertTrue(server.get().praises().isEmpty());

		detail.findViewById(R.id.share).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Picking a share target closes the popup and starts ShareActivity.
		popup.getContentView().findViewById(R.id.sina).performClick();
		assertFalse(popup.isShowing());
		nextStarted(ShareActivity.class);
	}

	@Test
	public void topicsListTheirArticlesAndDetail() throws Exception {
		AdviceActivity advice = start(AdviceActivity.class);
		advice.findViewById(R.id.special_but).performClick();
		// The topics tab is a fragment tagged 1; idling lets its transaction commit before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View tab = advice.getSupportFragmentManager().findFragmentByTag("1").getView();
		final ListView topics = (ListView) tab.findViewById(R.id.listView);
		waitFor("topics", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return topics.getCount() == 3;
			}
		});
		assertEquals("国际友人", text(row(topics, 2), R.id.item_name));
		click(topics, 1);
		Intent intent = nextStarted(SpecialListActivity.class);
		// Tapping position 1 opens the topic whose id is 1.
		assertEquals("1", ((SpecialItemModel) intent.getSerializableExtra("model")).getId());

		SpecialListActivity topic = start(SpecialListActivity.class, intent);
		ListView list = rows(topic, 4);
		// Row 1 is the topic's head with name, summary and image; row 3 is one of its articles.
		View head = row(list, 1);
		assertEquals("抗战中的青年", text(head, R.id.name));
		assertEquals("青年学生投身救亡的故事。", text(head, R.id.summary));
		waitForImage((ImageView) head.findViewById(R.id.imageView));
		assertEquals("西迁路上的大学", text(row(list, 3), R.id.title));

		head.findViewById(R.id.special_layout).performClick();
		// open waits for the start request and starts that screen in one step.
		SpecialInfoDetailActivity info = JobSupport.open(SpecialInfoDetailActivity.class);
		assertEquals("抗战中的青年", text(info.getWindow().getDecorView(), R.id.name));
		assertTrue(text(info.getWindow().getDecorView(), R.id.detail).startsWith("本专题讲述"));
		waitForImage((ImageView) info.findViewById(R.id.imageView));

		click(list, 3);
		intent = nextStarted(AdviceDetailActivity.class);
		// Articles from a topic open the same detail screen with type 2, where news gives type 3.
		assertEquals("2", intent.getStringExtra("type"));
		assertEquals("2002", ((AdviceItemModel) intent.getSerializableExtra("model")).getId());
		TextView detail = (TextView) start(AdviceDetailActivity.class, intent).findViewById(R.id.detail);
		waitForText(detail);
		assertTrue(detail.getText().toString().startsWith("战火中"));
	}

	@Test
	public void newsListWithoutServerShowsTheNetworkError() throws Exception {
		// With the server stopped before the screen starts, the list ends with only its header, a
		// count of 1, and a network failure toast.
		server.get().stop();
		ListView list = (ListView) start(AdviceActivity.class).findViewById(R.id.listView);
		waitForToast("网络连接失败");
		assertEquals(1, list.getCount());
	}
}
