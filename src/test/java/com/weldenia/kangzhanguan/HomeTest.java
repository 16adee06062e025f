/*
 * Drives the launch screen, the home screen's buttons and one home carousel page under
 * Robolectric, with the server rule answering the app's requests in each test. Each test starts an
 * activity and acts on its views. It then uses nextStarted to check which screen the app asked for
 * and with which extras. Robolectric only records a start request, so the carousel test starts the
 * list screen itself from the captured intent to check its rows.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenia.kangzhanguan.widget.PagerContainer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the home screen, with a part's package download from a carousel page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * JUnit starts the server before each test and stops it after, so each test has its own
	 * request log, which the carousel test's request check reads.
	 */
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	@Test
	public void loadingOpensHomeAfterItsDelay() throws Exception {
		Activity loading = start(LoadingActivity.class);
		// Idling 1400 ms and then 100 ms more brackets the launch delay: nothing has started at
		// 1400 ms, yet HomeActivity has started by 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		nextStarted(HomeActivity.class);
		// Besides opening home, the loading screen must finish itself.
		assertTrue(loading.isFinishing());
	}

	@Test
	public void homeButtonsOpenTheMainScreens() throws Exception {
		Activity home = start(HomeActivity.class);
		// The two arrays are parallel: the button at index i must open the screen at index i, so
		// reordering one needs the same change in the other.
		int[] buttons = { R.id.museum_introduce, R.id.exhibitions, R.id.advice,
				R.id.cultural_product, R.id.line_navigation, R.id.qr_code, R.id.more };
		Class<?>[] screens = { MuseumIntroduceActivity.class, ExhibitionActivity.class,
				AdviceActivity.class, CulturalProductsActivity.class,
				LineNavigationActivity.class, QrCodeActivity.class, MoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// asSubclass turns the Class<?> element into the Class<? extends Activity> that
			// nextStarted takes, and fails at once if an entry is not an activity; each start is
			// consumed here before the next click, so checks stay paired with buttons.
			nextStarted(screens[i].asSubclass(Activity.class));
		}
	}

	@Test
	public void carouselPageDownloadsItsPartAndListsTheGroups() throws Exception {
		// The index extra picks the carousel page the home screen opens on, which the pager's
		// current item confirms below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra("index", 2);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// The pager lives inside PagerContainer, so it is reached through getViewPager rather than
		// by its own id.
		ViewPager pager = ((PagerContainer) home.findViewById(R.id.pager_container))
				.getViewPager();
		assertEquals(2, pager.getCurrentItem());

		// Pages carry their position as view tag, so tag 2 finds the page opened above; tapping
		// its image leads to the download dialog that acceptDownload answers.
		pager.findViewWithTag(2).findViewById(R.id.imgeView).performClick();
		acceptDownload();
		Intent list = nextStarted(ExhibitionListActivity.class);
		assertEquals(2, list.getIntExtra("index", 0));
		assertEquals("home", list.getStringExtra("from"));
		// The request line is compared as an exact string, so any change to its path, parameter
		// names or order fails this check.
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=2&timestamp=0"));
		assertTrue(home.isFinishing());

		// Robolectric only records the start, so the list is started here from the captured intent
		// to inspect its rows.
		ExhibitionListActivity screen = start(ExhibitionListActivity.class, list);
		ListView rows = (ListView) screen.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("国共合作", ((TextView) rows.getChildAt(0).findViewById(R.id.item_name))
				.getText().toString());
	}
}
