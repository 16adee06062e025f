/*
 * Shows one of two tabbed fragments under a shared title bar, switched by a pair of buttons.
 * initView finds the buttons and paints the first one as selected. initWidgetActions wires both
 * buttons and shows type 0. Each click calls setFragment, then swaps enabled state, backgrounds
 * and text colors so that the active button cannot be clicked again. setFragment keeps the shown
 * fragment in currentFragment and its tag in currentTag, and reuses a fragment already held by the
 * FragmentManager instead of building a new one.
 */
package com.weldenia.kangzhanguan;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.weldenia.kangzhanguan.fragment.AdviceFragment;
import com.weldenia.kangzhanguan.fragment.BaseFragment;
import com.weldenia.kangzhanguan.fragment.SpecialFragment;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class AdviceActivity extends BaseActivity {
	private Button advice;
	private Button special;
	private BaseFragment currentFragment;
	private TopBarTitleBackView topBar;
	
	/**
	 * 用来设置fragment中重复加载的编号
	 */
	private String currentTag="";
	
	protected void initData() {

	}

	protected void initView() {
		setContentView(R.layout.advice_activity);
		topBar=(TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.advice));
		advice=(Button) findViewById(R.id.advice_but);
		special=(Button) findViewById(R.id.special_but);
		advice.setTextColor(getResources().getColor(R.color.but_select_text_color));
		special.setTextColor(getResources().getColor(R.color.but_normal_text_color));
		advice.setBackgroundResource(R.drawable.advice_left_but_select_img);
		// The first tab starts selected, so disabling it stops a click from requesting the
		// fragment already shown.
		advice.setClickable(false);
	}

	protected void initWidgetActions() {
		advice.setOnClickListener(new View.OnClickListener() 
		{
			
			
			public void onClick(View v) 
			{
				setFragment(0);
				advice.setClickable(false);
				special.setClickable(true);
				advice.setBackgroundResource(R.drawable.advice_left_but_select_img);
				special.setBackgroundResource(R.drawable.advice_right_but_normal_img);
				advice.setTextColor(getResources().getColor(R.color.but_select_text_color));
				special.setTextColor(getResources().getColor(R.color.but_normal_text_color));
			}
		});
		special.setOnClickListener(new View.OnClickListener() 
		{
			
			
			public void onClick(View v) 
			{
				setFragment(1);
				special.setClickable(false);
				advice.setClickable(true);
				advice.setBackgroundResource(R.drawable.advice_left_but_normal_img);
				special.setBackgroundResource(R.drawable.advice_right_but_select_img);
				special.setTextColor(getResources().getColor(R.color.but_select_text_color));
				advice.setTextColor(getResources().getColor(R.color.but_normal_text_color));
			}
		});
		// Uses advice and special, which initView must already have found.
		setFragment(0);
	}
	
	protected void setFragment(int type)
	{
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		
		//判断是否之前已经添加过Fragment，若已经有FragmentManager了的话，则ft.add(BaseFragment Fragment,"" 每一种Fragment对应 自己的编号)，重新添加Fragment
		if(currentFragment != null && !currentTag.equals(""+type)){
			if(fm.findFragmentByTag(""+type) != null){
				BaseFragment subViewFragment = (BaseFragment) fm.findFragmentByTag(""+type);
				ft.hide(currentFragment).show(subViewFragment).commitAllowingStateLoss();
				currentTag = ""+type;
				currentFragment = subViewFragment;
			}else{
				BaseFragment subViewFragment = findFragmentByType(type);
				if(subViewFragment != null){
					ft.hide(currentFragment).add(R.id.mainfragment, subViewFragment, ""+type).commitAllowingStateLoss();
					currentTag = ""+type;
					currentFragment = subViewFragment;
				}
			}
		}else{
			BaseFragment subViewFragment = findFragmentByType(type);
			if(subViewFragment != null)
			{
				ft.replace(R.id.mainfragment, subViewFragment, ""+type);
				ft.commit();
				currentTag = ""+type;
				currentFragment = subViewFragment;
			}
		}
		
	}
	
	private BaseFragment findFragmentByType(int type)
	{
		BaseFragment fragment=null;
		// Any type other than 0 or 1 yields null, and setFragment then leaves the screen
		// unchanged.
		switch (type) {
		case 0:
			fragment=new AdviceFragment().getInstance(type);
			break;
			case 1:
				fragment=new SpecialFragment();
			break;
		}
		return fragment;
	}
}
