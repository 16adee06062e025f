/*
 * Draws one circle per page for a ViewPager. It registers itself as the pager's page listener,
 * tracks the selected page and redraws on each change, and relays every pager event to the single
 * listener the caller sets. The circle count comes from the pager's adapter, read afresh at each
 * measure and draw, so notifyDataSetChanged must be called after the count changes to resize and
 * redraw the row.
 */
package com.weldenia.kangzhanguan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of its ViewPager, the current one filled. It listens to the pager
 * and forwards the events to the listener set on it.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	/**
	 * Four density-independent pixels; the circle spacing and the measured size are all multiples
	 * of it.
	 */
	private float radius;
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 4 * density;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(0xFF888888);
		fillPaint.setColor(0xFFB03A2E);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Unregisters from the old pager so a replaced pager no longer moves these circles.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a pager set through setViewPager first.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	/**
	 * Only one listener is kept, and a new one replaces the last.
	 */
	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: 3 pages need (3 * 4 - 2) = 10 radii, three diameters plus two gaps of two radii
		// each; at density 2 the radius is 8, giving 80 px plus padding plus 2.
		int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(getCount() * 4 - 2, 0) * radius + 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Circles of the given radius, 4 radii apart, centred in the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// Half the spare width plus one radius gives the first centre. Example: width 100, 3
		// pages, radius 8 gives (100 - 80) / 2 + 8 = 18, with centres at 18, 50 and 82.
		float left = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * 4 * radius;
			// The fill is drawn first so the outline lies on top of it.
			if (i == currentPage) {
				canvas.drawCircle(cx, cy, radius, fillPaint);
			}
			canvas.drawCircle(cx, cy, radius, strokePaint);
		}
	}
}
