/*
 * Drives the exhibition screens under Robolectric against the rule's server. The tests swipe
 * pagers, click a page's part image, and check the intents started and the requests the server
 * logged. The helpers are static so GroupTest can reuse them. downloadPart chains opening a page,
 * clicking its image, accepting the download and opening the group list.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.dialog;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.open;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The guide, the exhibitions and a part's package from the exhibitions screen. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {
	/**
	 * JUnit builds a new instance of the class for each test, so each test gets its own Server
	 * rule.
	 */
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	/** A finger's swipe from right to left across the view. */
	static void swipeLeft(View view) {
		// All four events share downTime t, and their event times step by 10 ms, so the gesture
		// lasts 30 ms.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, w = view.getWidth();
		// On a view 1000 px wide the finger passes 900, 700, 400 and 100. That is 800 px leftward,
		// which the tests expect to turn one page.
		float[] xs = { w * 0.9f, w * 0.7f, w * 0.4f, w * 0.1f };
		for (int i = 0; i < xs.length; i++) {
			// The first point is DOWN, the last is UP, and the two between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0));
		}
	}

	static ExhibitionActivity exhibitions(int page) {
		return start(ExhibitionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ExhibitionActivity.class).putExtra("index", page));
	}

	static View partImage(ExhibitionActivity screen, int page) {
		// Each page's fragment is found by the pager adapter's tag "android:switcher:<pager
		// id>:<position>", without going through the adapter.
		return screen.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page).getView()
				.findViewById(R.id.imgeView);
	}

	/** Downloads the part of an exhibitions page as a person does and opens its group list. */
	static ExhibitionListActivity downloadPart(int page) throws Exception {
		partImage(exhibitions(page), page).performClick();
		acceptDownload();
		return open(ExhibitionListActivity.class);
	}

	private static int currentDot(Activity screen) {
		// Reads the indicator's private currentPage field by reflection, to check that the dot
		// follows the pager.
		return ReflectionHelpers.<Integer>getField(screen.findViewById(R.id.circle), "currentPage");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void guidePagesSwipeWithTheIndicator() throws Exception {
		GuideActivity guide = start(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The first page's filled dot stands out from the page around it.
		View root = guide.getWindow().getDecorView(), circle = guide.findViewById(R.id.circle);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		int[] at = new int[2];
		circle.getLocationInWindow(at);
		float radius = 4 * guide.getResources().getDisplayMetrics().density;
		int y = at[1] + circle.getHeight() / 2;
		// Compares a pixel 2 px inside the indicator's left edge with the centre of the first dot.
		// The dots are taken to span (3*4-2)*radius, centred in the view. With a width of 200 and
		// a radius of 6, the centre is (200-60)/2+6 = 76 px from the left.
		assertNotEquals(shot.getPixel(at[0] + 2, y),
				shot.getPixel(at[0] + (int) ((circle.getWidth() - (3 * 4 - 2) * radius) / 2 + radius), y));
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, currentDot(guide));
	}

	@Test
	public void exhibitionsPageThePartsAndBackTellsHomeThePage() throws Exception {
		ExhibitionActivity screen = start(ExhibitionActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		assertEquals(9, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, currentDot(screen));

		screen.findViewById(R.id.back_but).performClick();
		// Back hands HomeActivity the current page under "index", which is 1 after the swipe, and
		// finishes this screen.
		assertEquals(1, nextStarted(HomeActivity.class).getIntExtra("index", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void prefaceDownloadsPartNineThenUsesTheStoredPackage() throws Exception {
		ExhibitionActivity screen = start(ExhibitionActivity.class);
		partImage(screen, 0).performClick();
		acceptDownload();
		Intent list = nextStarted(ExhibitionListActivity.class);
		// Page 0's image opens part 9, and the first download asks with timestamp=0.
		assertEquals(9, list.getIntExtra("index", 0));
		assertEquals("exhibition", list.getStringExtra("from"));
		String path = list.getStringExtra("path");
		assertTrue(new File(path, "901.json").isFile());
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=9&timestamp=0"));

		ExhibitionListActivity groups = start(ExhibitionListActivity.class, list);
		ListView rows = (ListView) groups.findViewById(R.id.listView);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getChildAt(0);
		assertEquals("序厅", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		final ImageView image = (ImageView) row.findViewById(R.id.item_image);
		waitFor("the group's image", () -> image.getDrawable() != null);

		// The dialog present before the second click must still be the latest one afterwards, so
		// no new download offer appears.
		Object offer = dialog();
		partImage(screen, 0).performClick();
		assertEquals(path, nextStarted(ExhibitionListActivity.class).getStringExtra("path"));
		assertSame(offer, dialog());
		// The zip is fetched once only. The second click still asks the server, now with the
		// stored non-zero timestamp, checked as the last request.
		assertEquals(1, Collections.frequency(server.get().requests(), "GET /zip/part9.zip"));
		waitFor("the stored timestamp sent", () -> server.get().requests()
				.get(server.get().requests().size() - 1)
				.matches("GET /exhibition/part\\?id=9&timestamp=[1-9]\\d+"));
	}

	@Test
	public void unknownPartAndUnreachableServerGiveToasts() throws Exception {
		// With part 3's files removed from the server's data directory, a click gives the no-data
		// toast. With the server stopped, it gives the network-error toast. Neither click starts
		// an activity.
		File part = new File(server.get().dataDir(), "parts/3");
		for (File f : part.listFiles()) {
			f.delete();
		}
		part.delete();
		ExhibitionActivity screen = exhibitions(3);
		partImage(screen, 3).performClick();
		waitForToast("暂时没有数据");

		server.get().stop();
		partImage(screen, 3).performClick();
		waitForToast(screen.getString(R.string.error_net));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
