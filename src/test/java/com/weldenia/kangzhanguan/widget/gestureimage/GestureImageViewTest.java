/*
 * Tests GestureImageView with the map_areas array as tappable regions, laid out at 600 x 800 over
 * a 900 x 600 map drawable. tap sends a down and an up at one point, and the single-tap listener
 * records the area number and its rect. pinch builds two-finger gestures along the view's diagonal
 * and reads the resulting image matrix. The tests check which taps hit an area, with rects in view
 * coordinates, and that the zoom scale stays between the fit scale and four times it.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldenia.kangzhanguan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map areas' single taps and the zoom's bounds. */
@RunWith(RobolectricTestRunner.class)
public class GestureImageViewTest {
	private GestureImageView view;
	/**
	 * Slot 0 holds the tapped area's number and slot 1 its rect, both set by the listener.
	 */
	private final Object[] tapped = new Object[2];

	/** The 900 x 600 map in a 600 x 800 view: fitted at scale 2/3, 200 px below the top. */
	@Before
	public void layOut() {
		view = new GestureImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.areas, "@array/map_areas").build());
		view.setImageResource(R.drawable.map_0_0_0_0);
		// 600 / 900 gives the scale 2/3; the scaled map is then 400 high, and the 400 pixels left
		// over are split evenly, putting the map 200 pixels from the top.
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 800);
		view.setOnSingleTapListener(new GestureImageView.OnSingleTapListener() {
			@Override
			public void onSingleTap(int position, Rect rect) {
				tapped[0] = position;
				tapped[1] = rect;
			}
		});
	}

	private void tap(float x, float y) {
		// Cleared first, so a tap that hits no area leaves null.
		tapped[0] = tapped[1] = null;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it counts as a single tap rather
		// than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two fingers on the view's diagonal, moved from span s0 to s1 (fractions of the diagonal). */
	private void pinch(float s0, float s1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// Pointer index 1 is shifted into the action bits to mark the second finger's down and up.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int steps = 80;
		// Step -1 is the first finger's down, 0 the second finger's down, 1 to 80 are moves, 81
		// lifts the second finger and 82 the first; clamping keeps s at s0 and s1 at each end.
		for (int i = -1; i <= steps + 2; i++) {
			float s = s0 + (s1 - s0) * Math.max(0, Math.min(steps, i)) / steps;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int p = 0; p < 2; p++) {
				coords[p] = new MotionEvent.PointerCoords();
				// The fingers sit symmetrically around the centre (300, 400) and are 1000 * s
				// pixels apart; at s = 1 they reach opposite corners, and at 0.15 they are 150
				// pixels apart.
				coords[p].x = 300 + (p == 0 ? -300 : 300) * s;
				coords[p].y = 400 + (p == 0 ? -400 : 400) * s;
			}
			int action = i == -1 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | pointer1
					: i == steps + 1 ? MotionEvent.ACTION_POINTER_UP | pointer1
					: i == steps + 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int count = i == -1 || i == steps + 2 ? 1 : 2;
			// Events are 10 ms apart and share one down time, as MotionEvent expects within a
			// gesture.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (i + 1), action, count, props, coords,
					0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private float[] matrix() {
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void tapsInsideAnAreaGiveItsNumberAndRect() {
		tap(100, 300);
		assertEquals(1, tapped[0]);
		// (100, 300) maps to map point (150, 150) through ((x - 0) * 3/2, (y - 200) * 3/2); the
		// rect comes back in view coordinates.
		assertEquals(new Rect(13, 213, 187, 320), tapped[1]);
		tap(500, 530);
		assertEquals(9, tapped[0]);
		assertEquals(new Rect(413, 480, 587, 587), tapped[1]);
		// (300, 100) lies above the map, which starts 200 pixels down; (200, 300) is on the map
		// but outside every area.
		tap(300, 100);
		assertNull(tapped[0]);
		tap(200, 300);
		assertNull(tapped[0]);
	}

	@Test
	public void zoomStaysBetweenTheFitAndFourTimesIt() {
		// The span grows from 150 to 1000 pixels, about 6.7 times, so the scale is capped at 4 *
		// 2/3 = 8/3.
		pinch(0.15f, 1f);
		float[] m = matrix();
		assertEquals(8 / 3f, m[Matrix.MSCALE_X], 1e-4);
		assertEquals(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], 1e-4);
		// At 8/3 the map is 2400 x 1600, so keeping the view covered bounds MTRANS_X to [-1800, 0]
		// and MTRANS_Y to [-800, 0].
		assertTrue(m[Matrix.MTRANS_X] <= 0 && m[Matrix.MTRANS_X] >= 600 - 900 * 8 / 3f);
		assertTrue(m[Matrix.MTRANS_Y] <= 0 && m[Matrix.MTRANS_Y] >= 800 - 600 * 8 / 3f);
		// Pinching in would shrink the map below the fit, so the scale returns to 2/3 with the map
		// placed at (0, 200) again.
		pinch(1f, 0.15f);
		m = matrix();
		assertEquals(2 / 3f, m[Matrix.MSCALE_X], 1e-4);
		assertEquals(0, m[Matrix.MTRANS_X], 1e-4);
		assertEquals(200, m[Matrix.MTRANS_Y], 1e-4);
	}
}
