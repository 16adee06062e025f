/*
 * Shows the guide pages supplied by GuideAdapter in a ViewPager, with a circle indicator bound to
 * it, and sets up no data or actions.
 */
package com.weldenia.kangzhanguan;

import android.support.v4.view.ViewPager;

import com.weldenia.kangzhanguan.adapter.GuideAdapter;
import com.weldenia.kangzhanguan.view.CirclePageIndicator;

public class GuideActivity extends BaseActivity {
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private GuideAdapter adapter;

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		setContentView(R.layout.guide_activity);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		indicator = (CirclePageIndicator) findViewById(R.id.circle);
		adapter = new GuideAdapter(this);
		viewPager.setAdapter(adapter);
		// The indicator is bound after the adapter is set, so it can read the page count.
		indicator.setViewPager(viewPager);
	}

	@Override
	protected void initWidgetActions() {

	}

}
