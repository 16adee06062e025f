/*
 * Shows a three-tab favourites screen in which three buttons act as a segmented control, each
 * swapping the fragment in the mainfragment container. Taps call setFragment, which builds a
 * fragment through findFragmentByType the first time a tab is chosen. After that it only hides and
 * shows the fragments already added under tags "0", "1" and "2", so each tab keeps its fragment
 * while hidden. currentFragment and currentTag record the visible tab between calls.
 */
package com.weldenia.kangzhanguan;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.weldenia.kangzhanguan.fragment.AdviceFragment;
import com.weldenia.kangzhanguan.fragment.BaseFragment;
import com.weldenia.kangzhanguan.fragment.ExhibitionsFavouritesFragment;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class MyFavouritesListActivity extends BaseActivity {
	private Button exhibitions;
	private Button special;
	private Button advice;
	/**
	 * The fragment now shown; setFragment hides it before showing another.
	 */
	private BaseFragment currentFragment;
	/**
	 * Tag of the visible fragment, its tab number as text; it stays empty until the first fragment
	 * is placed.
	 */
	private String currentTag = "";
	private TopBarTitleBackView topBar;

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.my_favourites_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		exhibitions = (Button) findViewById(R.id.exhibitions);
		special = (Button) findViewById(R.id.special);
		advice = (Button) findViewById(R.id.advice);
		topBar.SetTitle(getString(R.string.my_favourites));
		exhibitions.setClickable(false);
		exhibitions.setBackgroundResource(R.drawable.favourite_left_but_select);
		special.setBackgroundResource(R.drawable.favourite_mid_but_normal);
		advice.setBackgroundResource(R.drawable.favourite_right_but_normal);
		exhibitions.setTextColor(getResources().getColor(
				R.color.but_select_text_color));
		special.setTextColor(getResources().getColor(
				R.color.but_normal_text_color));
		advice.setTextColor(getResources().getColor(
				R.color.but_normal_text_color));
	}

	@Override
	protected void initWidgetActions() {
		// Each listener makes its own button unclickable and the other two clickable, so tapping
		// the active tab again does nothing, then marks it selected with background and text
		// colour.
		exhibitions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFragment(0);
				exhibitions.setClickable(false);
				special.setClickable(true);
				advice.setClickable(true);
				exhibitions
						.setBackgroundResource(R.drawable.favourite_left_but_select);
				special.setBackgroundResource(R.drawable.favourite_mid_but_normal);
				advice.setBackgroundResource(R.drawable.favourite_right_but_normal);
				exhibitions.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_select_text_color));
				special.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
				advice.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
			}
		});

		special.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFragment(1);
				exhibitions.setClickable(true);
				special.setClickable(false);
				advice.setClickable(true);
				exhibitions
						.setBackgroundResource(R.drawable.favourite_left_but_normal);
				special.setBackgroundResource(R.drawable.favourite_mid_but_select);
				advice.setBackgroundResource(R.drawable.favourite_right_but_normal);
				special.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_select_text_color));
				exhibitions.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
				advice.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
			}
		});

		advice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFragment(2);
				exhibitions.setClickable(true);
				special.setClickable(true);
				advice.setClickable(false);

				exhibitions
						.setBackgroundResource(R.drawable.favourite_left_but_normal);
				special.setBackgroundResource(R.drawable.favourite_mid_but_normal);
				advice.setBackgroundResource(R.drawable.favourite_right_but_select);
				advice.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_select_text_color));
				special.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
				exhibitions.setTextColor(MyFavouritesListActivity.this
						.getResources().getColor(R.color.but_normal_text_color));
			}
		});
		// Shows the first tab at start; this uses the buttons found in initView, so initView must
		// have run first.
		setFragment(0);
	}

	protected void setFragment(int type) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// First placement: replace clears the container, and the new fragment is tagged with its
		// number, e.g. type 0 gets tag "0". If findFragmentByType returns null, nothing is
		// committed and state stays empty, so the next call takes this branch again.
		if (currentFragment == null || currentTag.equals("")) {
			BaseFragment subViewFragment = findFragmentByType(type);
			if (subViewFragment != null) {
				ft.replace(R.id.mainfragment, subViewFragment, type + "");
				ft.commit();
				currentFragment = subViewFragment;
				currentTag = type + "";
			}
		} else {
			BaseFragment subViewFragment = null;
			// A fragment already tagged with this number is reused; hide plus show keeps both in
			// the manager, so the hidden tab keeps its state. commitAllowingStateLoss does not
			// throw if the activity state was already saved.
			if (manager.findFragmentByTag(type + "") != null) {
				subViewFragment = (BaseFragment) manager
						.findFragmentByTag(type + "");
				ft.hide(currentFragment).show(subViewFragment)
						.commitAllowingStateLoss();
				currentFragment = subViewFragment;
				currentTag = type + "";
			} else {
				// First visit to this tab: the new fragment is added beside the hidden one under
				// its number tag, so later taps find it in the branch above.
				subViewFragment = findFragmentByType(type);
				ft.hide(currentFragment)
						.add(R.id.mainfragment, subViewFragment, type + "")
						.commitAllowingStateLoss();
				currentFragment = subViewFragment;
				currentTag = type + "";
			}
		}
	}

	/**
	 * Maps a tab number to a new fragment: 0 gives the exhibitions favourites list, 1 and 2 both
	 * give an AdviceFragment from getInstance with that number, any other number gives null.
	 */
	protected BaseFragment findFragmentByType(int type) {
		BaseFragment fragment = null;
		switch (type) {
		case 0:
			fragment = new ExhibitionsFavouritesFragment();
			break;
		case 1:
			fragment = new AdviceFragment().getInstance(type);
			break;
		case 2:
			fragment = new AdviceFragment().getInstance(type);
			break;
		default:
			break;
		}
		return fragment;
	}
}
