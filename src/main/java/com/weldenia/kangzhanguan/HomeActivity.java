/*
 * Starts the home screen. The carousel taken from PagerContainer is prepared by
 * MyViewPager.initHomeViewPager and opened at the page the caller asked for. Each entry view then
 * sends its click through onClick, which starts the activity that matches the view's id.
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.view.View;

import com.weldenia.kangzhanguan.widget.MyViewPager;
import com.weldenia.kangzhanguan.widget.PagerContainer;

/**
 * The home screen: the exhibition carousel and one entry to each main screen. The "index" extra
 * selects the carousel page.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
	private MyViewPager viewPager;
	private int index;

	@Override
	protected void initData() {
		// Falls back to page 0 when the launching intent carries no index extra.
		index = getIntent().getIntExtra("index", 0);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.home_activity);
		PagerContainer container = (PagerContainer) findViewById(R.id.pager_container);
		viewPager = (MyViewPager) container.getViewPager();
		viewPager.initHomeViewPager(this, TAG);
		viewPager.setCurrentItem(index);
	}

	@Override
	protected void initWidgetActions() {
		// R.id.more has no case of its own in onClick and reaches the default branch.
		int[] ids = { R.id.museum_introduce, R.id.exhibitions, R.id.advice,
				R.id.cultural_product, R.id.line_navigation, R.id.qr_code, R.id.more };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		switch (v.getId()) {
		case R.id.museum_introduce:
			target = MuseumIntroduceActivity.class;
			break;
		case R.id.exhibitions:
			target = ExhibitionActivity.class;
			break;
		case R.id.advice:
			target = AdviceActivity.class;
			break;
		case R.id.cultural_product:
			target = CulturalProductsActivity.class;
			break;
		case R.id.line_navigation:
			target = LineNavigationActivity.class;
			break;
		case R.id.qr_code:
			target = QrCodeActivity.class;
			break;
		// Taken by R.id.more and by any id without a case, so every click opens some screen.
		default:
			target = MoreActivity.class;
			break;
		}
		startActivity(new Intent(this, target));
	}
}
