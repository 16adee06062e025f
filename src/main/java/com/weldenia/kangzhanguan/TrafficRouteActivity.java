/*
 * Sets up a static screen: the top bar gets the traffic route title and the more_top_bar_bg
 * background, and there is no data to load and no action to bind.
 */
package com.weldenia.kangzhanguan;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

/**
 * Shows the traffic route text under a top bar.
 */
public class TrafficRouteActivity extends BaseActivity {
	private TopBarTitleBackView topBar;

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.traffic_route_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.traffic_route));
		topBar.setBackground(R.drawable.more_top_bar_bg);
	}

	@Override
	protected void initWidgetActions() {
	}
}
