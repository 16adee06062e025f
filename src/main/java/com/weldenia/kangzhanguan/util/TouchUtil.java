package com.weldenia.kangzhanguan.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchUtil {

	/**
	 * Widens the view's touch area by px pixels on each side, through a TouchDelegate on its
	 * parent, renewed whenever the view is laid out.
	 */
	public static void createTouchDelegate(final View view, final int px) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (view.getParent() instanceof View) {
					Rect rect = new Rect();
					view.getHitRect(rect);
					rect.inset(-px, -px);
					((View) view.getParent()).setTouchDelegate(new TouchDelegate(rect, view));
				}
			}
		});
	}
}
