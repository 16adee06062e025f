/*
 * Sets up a ViewPager whose page changes animate over a fixed 500 ms with an accelerating curve,
 * by swapping its internal scroller through reflection at construction. Callers then run one of
 * two setup methods: one installs a HomeAdapter, the other an ExhibitionsListItemAdapter filled
 * with a list. On API 11 and above, either setup also adds a zoom-out page transformer. Once the
 * pager claims a drag, it stops its parent from intercepting the rest of the gesture.
 */
package com.weldenia.kangzhanguan.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.weldenia.kangzhanguan.adapter.ExhibitionsListItemAdapter;
import com.weldenia.kangzhanguan.adapter.HomeAdapter;
import com.weldenia.kangzhanguan.model.ExhibitionsItemModel;

import java.lang.reflect.Field;
import java.util.List;

@SuppressLint("NewApi")
public class MyViewPager extends ViewPager {
	private HomeAdapter homeAdapter;
	private ExhibitionsListItemAdapter adapter2;
	private boolean isNewSdk = false;
	private Context context;

	public MyViewPager(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = super.onInterceptTouchEvent(ev);
		if (ret) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return ret;
	}

	/**
	 * Replaces ViewPager's private "mScroller" field. If the lookup or assignment throws, the
	 * trace is printed and the stock scroller stays.
	 */
	private void initView(Context context) {
		try {
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(getContext(), new AccelerateInterpolator());
			mScroller.setmDuration(500);
			mField.set(this, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isNewSdk is only ever set to true here, never cleared. Keeps two pages alive on each side
	 * and spaces pages 5 px apart.
	 */
	public void initHomeViewPager(Activity activity, String TAG) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			isNewSdk = true;
		}
		homeAdapter = new HomeAdapter(activity, context, isNewSdk, TAG);
		setAdapter(homeAdapter);
		if (isNewSdk) {
			setPageTransformer(true, new ZoomOutPageTransformer());
		}
		setOffscreenPageLimit(2);
		setPageMargin(5);
		setClipChildren(true);
	}

	public void initViewPager(String TAG, List<ExhibitionsItemModel> list, String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			isNewSdk = true;
		}
		adapter2 = new ExhibitionsListItemAdapter(context, isNewSdk, TAG, path);
		setAdapter(adapter2);
		if (isNewSdk) {
			setPageTransformer(true, new ZoomOutPageTransformer());
		}
		// Must follow setAdapter above, because refrshData works on the adapter2 just assigned.
		refrshData(list);
	}

	private void refrshData(List<ExhibitionsItemModel> list) {
		adapter2.refreshList(list);
		setOffscreenPageLimit(2);
		setClipChildren(true);
	}

	/**
	 * Position is the page's offset from the centre. Inside [-1, 1] the scale is 1 - |position|/5,
	 * for example 0.5 gives 0.9. That value never falls below 0.8 there, so it meets MIN_SCALE at
	 * ±1 and the scale stays continuous with the outer branches.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

		private float MIN_SCALE = 0.80f;

		public void transformPage(View view, float position) {

			if (position < -1) {
				view.setScaleX(MIN_SCALE);
				view.setScaleY(MIN_SCALE);
			} else if (position <= 1) {
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position / 5));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else {
				view.setScaleX(MIN_SCALE);
				view.setScaleY(MIN_SCALE);
			}
		}
	}
}
