/*
 * Pages through the exhibitions in a ViewPager with a circle indicator, starting at the page given
 * by the "index" extra, or 0 when no extras are passed. Back on the top bar returns to
 * HomeActivity and passes the current page as "index". The hardware back key also opens
 * HomeActivity, but passes no index.
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.weldenia.kangzhanguan.adapter.ExhibitionsViewPagerAdapter;
import com.weldenia.kangzhanguan.view.CirclePageIndicator;
import com.weldenia.kangzhanguan.view.TopBarExhibitionTitleView;

public class ExhibitionActivity extends BaseActivity {
	private TopBarExhibitionTitleView topBar;
	private ViewPager viewPager;
	private ExhibitionsViewPagerAdapter adapter;
	private CirclePageIndicator indicator;
	/**
	 * Read in initData, so initView must run after it to open this page.
	 */
	private int index = 0;

	@Override
	protected void initData() {
		adapter = new ExhibitionsViewPagerAdapter(getSupportFragmentManager());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			index = bundle.getInt("index");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.exhibition_activity);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		topBar = (TopBarExhibitionTitleView) findViewById(R.id.titleView);
		topBar.setTitleText(getString(R.string.exhibitions));
		viewPager.setAdapter(adapter);
		indicator = (CirclePageIndicator) findViewById(R.id.circle);
		indicator.setViewPager(viewPager);
		// ViewPager clamps an index outside its page range to the nearest valid page.
		viewPager.setCurrentItem(index);
	}

	@Override
	protected void initWidgetActions() {
		topBar.setBackClickListener(new TopBarExhibitionTitleView.BackClickListener() {

			@Override
			public void Click() {
				Intent intent = new Intent();
				intent.setClass(ExhibitionActivity.this, HomeActivity.class);
				// Lets HomeActivity know which exhibition page was showing.
				intent.putExtra("index", viewPager.getCurrentItem());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			finish();
		}
		// The event is still passed to the superclass after finish().
		return super.onKeyDown(keyCode, event);
	}
}
