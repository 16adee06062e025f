/*
 * Checks the line navigation map: its four toggle buttons pick one of sixteen map drawables and
 * switch their own backgrounds, and a tap on a map area opens two popups that lead to that area's
 * part once the download is accepted. Popups are read from the screen's fields by reflection. Taps
 * are sent as down and up touch events mapped through the image matrix, so they land where a
 * finger would at the map's current scale and offset.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weldenia.kangzhanguan.widget.gestureimage.GestureImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Line navigation: the map's toggles, an area's popups and their part download. */
@RunWith(RobolectricTestRunner.class)
public class LineNavigationTest {
	/**
	 * A server per test; the area taps depend on its part answers and its request log.
	 */
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	/**
	 * Reads a drawable's source resource id from its Robolectric shadow, so it can be compared
	 * with an R.drawable constant.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Taps the middle of map area n (1..9) as a finger does. */
	private static void tapArea(GestureImageView map, int n) {
		// map_areas holds four ints per area in image pixels: left, top, width and height; area n
		// starts at index 4n-4, so area 2 uses indices 4 to 7.
		int[] a = map.getResources().getIntArray(R.array.map_areas);
		RectF r = new RectF(a[4 * n - 4], a[4 * n - 3], a[4 * n - 4] + a[4 * n - 2],
				a[4 * n - 3] + a[4 * n - 1]);
		// mapRect converts image pixels to view pixels through the map's current zoom and pan.
		map.getImageMatrix().mapRect(r);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	private static PopupWindow popup(LineNavigationActivity screen, String field) {
		// Each named field holds an object with its own popupWindow field; both are found by name
		// at run time, so renaming either field breaks this helper.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, field), "popupWindow");
	}

	@Test
	public void togglesSwitchTheMapAndAreasOpenTheirPart() throws Exception {
		LineNavigationActivity screen = start(LineNavigationActivity.class);
		GestureImageView map = (GestureImageView) screen.findViewById(R.id.map);
		assertEquals(R.drawable.map_0_0_0_0, resId(map.getDrawable()));
		View[] buttons = { screen.findViewById(R.id.washroom), screen.findViewById(R.id.enter_exit),
				screen.findViewById(R.id.rest), screen.findViewById(R.id.route) };
		// i runs through the 4-bit patterns 1 to 15, one bit per button with the first button on
		// the highest bit; i ^ (i - 1) marks the buttons whose state changed, so only those are
		// clicked: from 3 (0011) to 4 (0100) the last three buttons are clicked, and i = 5 expects
		// map_0_1_0_1.
		for (int i = 1; i < 16; i++) {
			String name = "map";
			for (int b = 0; b < 4; b++) {
				if (((i ^ (i - 1)) >> (3 - b) & 1) == 1) {
					buttons[b].performClick();
				}
				boolean on = (i >> (3 - b) & 1) == 1;
				name += on ? "_1" : "_0";
				assertEquals(on ? R.drawable.line_navigation_btn_select : R.drawable.line_navigation_btn_normal,
						resId(buttons[b].getBackground()));
			}
			// getResourceEntryName turns the map drawable's id back into its name for comparison
			// with the spelled bits.
			assertEquals(name, screen.getResources().getResourceEntryName(resId(map.getDrawable())));
		}

		tapArea(map, 2);
		PopupWindow picture = popup(screen, "window");
		PopupWindow text = popup(screen, "window2");
		assertTrue(picture.isShowing());
		assertTrue(text.isShowing());
		TextView title = (TextView) text.getContentView().findViewById(R.id.text);
		assertEquals("第二部分：国共合作  共赴国难", title.getText().toString());
		// Tapping the popup's title leads to the download dialog for part 2.
		title.performClick();
		acceptDownload();
		Intent list = nextStarted(ExhibitionListActivity.class);
		assertEquals(2, list.getIntExtra("index", 0));
		// The from extra names map as the origin here, where the carousel gives home.
		assertEquals("map", list.getStringExtra("from"));
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=2&timestamp=0"));
		// Leaving for the list closes both popups.
		assertFalse(picture.isShowing() || text.isShowing());

		tapArea(map, 9);
		// The popups are read from the fields again rather than reused from area 2.
		assertEquals("序厅", ((TextView) popup(screen, "window2").getContentView()
				.findViewById(R.id.text)).getText().toString());
		// For area 9 the picture popup's layout is tapped instead of the title, and it leads to
		// part 9 all the same.
		popup(screen, "window").getContentView().findViewById(R.id.layout).performClick();
		acceptDownload();
		list = nextStarted(ExhibitionListActivity.class);
		assertEquals(9, list.getIntExtra("index", 0));
		assertEquals("map", list.getStringExtra("from"));
	}
}
