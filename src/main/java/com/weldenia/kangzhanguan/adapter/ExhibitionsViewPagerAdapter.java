/*
 * Supplies a fixed nine pages to a fragment pager, each an ExhibitionItemFragment obtained from
 * getInstance with its page index.
 */
package com.weldenia.kangzhanguan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.weldenia.kangzhanguan.fragment.ExhibitionItemFragment;

public class ExhibitionsViewPagerAdapter extends FragmentPagerAdapter {

	public ExhibitionsViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ExhibitionItemFragment
				.getInstance(position);
	}

	@Override
	public int getCount() {
		// The count is fixed, so getItem only ever receives positions 0 to 8.
		return 9;
	}
}
