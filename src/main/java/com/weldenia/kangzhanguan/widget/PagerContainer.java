/*
 * Wraps a ViewPager, which must be its first child, and takes every touch itself. Each event is
 * re-sent to the pager shifted so the gesture appears to start at the container's centre, which
 * lets swipes anywhere drive the pager. Clipping is off, so neighbouring pages show beside the
 * current one. The container also listens to the pager's page changes. On API 11 and above it only
 * redraws while scrolling. On older APIs it resizes each page's image through layout params to
 * imitate the zoom transformer. Page selections are passed to an optional OnPagerChangeListener.
 */
package com.weldenia.kangzhanguan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	/**
	 * True while the pager's scroll state is not idle; drives invalidate() during scrolls.
	 */
	boolean mNeedsRedraw = false;
	private boolean isNewSdk = false;
	private Point mCenter = new Point();
	private Point mInitialTouch = new Point();
	/**
	 * First nonzero offset of the current swipe. Later offsets above it take the forward branch,
	 * offsets below it the backward branch. It is reset to 0 on selection or idle.
	 */
	float initPositionOffset = 0;

	public PagerContainer(Context context) {
		super(context);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Clipping is disabled so pages can draw outside the pager's bounds.
	 */
	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			isNewSdk = true;
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		try {
			// A first child that is missing or not a ViewPager fails the cast or the call and
			// becomes an IllegalStateException.
			mPager = (ViewPager) getChildAt(0);
			mPager.setOnPageChangeListener(this);
		} catch (Exception e) {
			throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
		}
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The centre is the anchor that onTouchEvent shifts every gesture to.
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always true, so children never get touches directly; everything goes through
		// onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN records the start point, so every later event of the gesture gets
			// the same shift. Example: in a 400×200 container, a down at (100,50) is shifted by
			// (+100,+50), and a move to (150,50) reaches the pager as (250,100).
			mInitialTouch.x = (int) ev.getX();
			mInitialTouch.y = (int) ev.getY();
			break;

		}
		// Forward the touch to the pager as if it happened at its center
		ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
		return mPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
		if (isNewSdk) {
			if (mNeedsRedraw)
				invalidate();
		} else {

			// Older SDKs have no page transformer, so pages are scaled through their layout params
			if (initPositionOffset == 0 && positionOffset != 0) {
				// Captured once per swipe, on the first callback with a nonzero offset.
				initPositionOffset = positionOffset;
			}
			if (positionOffset > initPositionOffset) {
				// Pages are looked up by a tag equal to their Integer position, and each page's
				// first child must be an ImageView in a LinearLayout. As the offset goes from 0 to
				// 1, the current image shrinks from about 1.0 to about 0.8 of its page, and the
				// next one grows from about 0.8 to 1.0. At offset 0.5 both sit at 0.89999, with
				// left margins of width×0.05.
				ViewGroup viewGroup = (ViewGroup) mPager.findViewWithTag(position);
				ImageView imageView = (ImageView) viewGroup.getChildAt(0);

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.leftMargin = (int) (viewGroup.getWidth() * (positionOffset / 5) / 2);
				layoutParams.width = (int) (viewGroup.getWidth() * (99999f / 100000 - positionOffset / 5));
				layoutParams.height = (int) (viewGroup.getHeight() * (99999f / 100000 - positionOffset / 5));
				imageView.setLayoutParams(layoutParams);
				// The next page exists only when the current one is not the last.
				if (position < (mPager.getAdapter().getCount() - 1)) {

					ViewGroup viewGroup2 = (ViewGroup) mPager.findViewWithTag(position + 1);
					ImageView imageView2 = (ImageView) viewGroup2.getChildAt(0);
					LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView2.getLayoutParams();

					layoutParams2.leftMargin = (int) (viewGroup.getWidth() * (1 / 10d))
							- (int) (viewGroup.getWidth() * (positionOffset / 5) / 2);
					layoutParams2.width = (int) (viewGroup2.getWidth() * (79999f / 100000 + positionOffset / 5));
					layoutParams2.height = (int) (viewGroup2.getHeight() * (79999f / 100000 + positionOffset / 5));

					imageView2.setLayoutParams(layoutParams2);
				}

			} else if (positionOffset < initPositionOffset) {
				// Same shrink formula for the current page. Both neighbours get the grow formula,
				// and each is null-checked because it may not be instantiated.
				ViewGroup viewGroup = (ViewGroup) mPager.findViewWithTag(position);
				ImageView imageView = (ImageView) viewGroup.getChildAt(0);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.leftMargin = (int) (viewGroup.getWidth() * (positionOffset / 5) / 2);
				layoutParams.width = (int) (viewGroup.getWidth() * (99999f / 100000 - positionOffset / 5));
				layoutParams.height = (int) (viewGroup.getHeight() * (99999f / 100000 - positionOffset / 5));
				imageView.setLayoutParams(layoutParams);

				if (position > 0) {
					ViewGroup viewGroup2 = (ViewGroup) mPager.findViewWithTag(position - 1);
					if (viewGroup2 != null) {
						ImageView imageView2 = (ImageView) viewGroup2.getChildAt(0);
						LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView2.getLayoutParams();

						layoutParams2.leftMargin = (int) (viewGroup.getWidth() * (1 / 10d))
								- (int) (viewGroup.getWidth() * (positionOffset / 5) / 2);
						layoutParams2.width = (int) (viewGroup2.getWidth() * (79999f / 100000 + positionOffset / 5));
						layoutParams2.height = (int) (viewGroup2.getHeight() * (79999f / 100000 + positionOffset / 5));
						imageView2.setLayoutParams(layoutParams2);
					}
				}

				if (position + 1 < mPager.getAdapter().getCount()) {
					ViewGroup viewGroup2 = (ViewGroup) mPager.findViewWithTag(position + 1);
					if (viewGroup2 != null) {

						ImageView imageView2 = (ImageView) viewGroup2.getChildAt(0);
						LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView2.getLayoutParams();

						layoutParams2.leftMargin = (int) (viewGroup.getWidth() * (1 / 10d))
								- (int) (viewGroup.getWidth() * (positionOffset / 5) / 2);
						layoutParams2.width = (int) (viewGroup2.getWidth() * (79999f / 100000 + positionOffset / 5));
						layoutParams2.height = (int) (viewGroup2.getHeight() * (79999f / 100000 + positionOffset / 5));

						imageView2.setLayoutParams(layoutParams2);

					}
				}
			}

			if (mNeedsRedraw)
				invalidate();
		}
	}

	/**
	 * Optional; when null, selections are simply not reported.
	 */
	OnPagerChangeListener onPagerChangeListener;

	@Override
	public void onPageSelected(int position) {
		// Cleared so the next swipe captures a fresh starting offset.
		initPositionOffset = 0;
		if (onPagerChangeListener != null) {
			onPagerChangeListener.OnPageChange(position);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
		if (!mNeedsRedraw) {
			initPositionOffset = 0;
		}
	}

	/**
	 * Receives the index of each newly selected page.
	 */
	public interface OnPagerChangeListener {
		public void OnPageChange(int position);
	}

	public void setOnPagerChangeListener(OnPagerChangeListener onPagerChangeListener) {
		this.onPagerChangeListener = onPagerChangeListener;
	}
}
