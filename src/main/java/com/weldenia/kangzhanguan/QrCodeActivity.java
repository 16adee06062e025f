/*
 * Shows a two-tab QR screen, scan and manual input, with two buttons acting as a segmented control
 * that swaps fragments in the mainfragment container. setFragment builds a fragment through
 * findFragmentByType the first time a tab is shown. After that it only hides and shows the
 * fragments tagged "0" and "1", tracked by currentFragment and currentTag.
 */
package com.weldenia.kangzhanguan;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.weldenia.kangzhanguan.fragment.BaseFragment;
import com.weldenia.kangzhanguan.fragment.QrInputFragment;
import com.weldenia.kangzhanguan.fragment.QrScanFragment;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class QrCodeActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private Button scan;
	private Button input;
	private View layout;
	private BaseFragment currentFragment;
	/**
	 * Tag of the visible fragment; it stays empty until the first placement, which sends
	 * setFragment into the replace branch.
	 */
	private String currentTag = "";

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.qr_code_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.qr_code));
		scan = (Button) findViewById(R.id.scan);
		input = (Button) findViewById(R.id.input);
		layout = findViewById(R.id.layout);

		scan.setClickable(false);
		scan.setTextColor(getResources().getColor(R.color.but_select_text_color));
		input.setTextColor(getResources().getColor(
				R.color.but_normal_text_color));
		scan.setBackgroundResource(R.drawable.advice_left_but_select_img);
		input.setBackgroundResource(R.drawable.advice_right_but_normal_img);
	}

	@Override
	protected void initWidgetActions() {
		// Each tap disables its own button so the active tab cannot be tapped again, then marks it
		// selected with background and text colour.
		scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragment(0);
				scan.setClickable(false);
				input.setClickable(true);
				scan.setBackgroundResource(R.drawable.advice_left_but_select_img);
				input.setBackgroundResource(R.drawable.advice_right_but_normal_img);
				scan.setTextColor(getResources().getColor(
						R.color.but_select_text_color));
				input.setTextColor(getResources().getColor(
						R.color.but_normal_text_color));
			}
		});

		input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragment(1);
				scan.setClickable(true);
				input.setClickable(false);
				scan.setBackgroundResource(R.drawable.advice_left_but_normal_img);
				input.setBackgroundResource(R.drawable.advice_right_but_select_img);
				input.setTextColor(getResources().getColor(
						R.color.but_select_text_color));
				scan.setTextColor(getResources().getColor(
						R.color.but_normal_text_color));
			}
		});
		// Starts on the scan tab; this needs scan, input and layout from initView.
		setFragment(0);
	}

	private void setFragment(int type) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// First placement replaces the container content; a null fragment leaves state unchanged.
		if (currentFragment == null || currentTag.equals("")) {
			BaseFragment subViewFragment = findFragmentByType(type);
			if (subViewFragment != null) {
				ft.replace(R.id.mainfragment, subViewFragment, type + "");
				ft.commit();
				currentFragment = subViewFragment;
				currentTag = type+"";
			}
		} else {
			BaseFragment subViewFragment = null;
			// Returning to a tab shown before reuses its tagged fragment, so hide and show keep
			// its state instead of creating a new one.
			if (manager.findFragmentByTag(type + "") != null) {
				subViewFragment = (BaseFragment) manager.findFragmentByTag(type
						+ "");
				ft.hide(currentFragment).show(subViewFragment)
						.commitAllowingStateLoss();
				currentFragment = subViewFragment;
				currentTag = type + "";
			} else {
				subViewFragment = findFragmentByType(type);
				ft.hide(currentFragment)
						.add(R.id.mainfragment, subViewFragment, type + "")
						.commitAllowingStateLoss();
				currentFragment = subViewFragment;
				currentTag = type + "";
			}
		}
	}

	protected BaseFragment findFragmentByType(int type) {
		BaseFragment fragment = null;
		switch (type) {
		case 0:
			fragment = new QrScanFragment();
			break;
		case 1:
			// Changes the screen background only when a new input fragment is built, which happens
			// on its first visit; switching back to scan does not restore the background.
			layout.setBackgroundResource(R.drawable.exhibitions_bg);
			fragment = new QrInputFragment();
			break;
		default:
			break;
		}
		return fragment;
	}
}
