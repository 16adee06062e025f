/*
 * Template base for these fragments. onCreateView calls initData, then initView(inflater, …) to
 * inflate the layout, then initView(view) to bind widgets, then initWidgetActions. This order
 * means subclasses have mContext and TAG set before any view work starts.
 */
package com.weldenia.kangzhanguan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Context mContext;
	protected String TAG;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initData();// 初始化组件基本信息
		View view = initView(inflater, container, savedInstanceState);// 显示组件视图
		initView(view);// 初始化组件视图
		initWidgetActions();// 组件初始化，比如何时间交互，数据等
		return view;
	}

	protected abstract void initView(View view);

	protected void initData() {
		mContext = getActivity();
		// TAG is this instance's toString, which subclasses use as a tag for requests and
		// adapters.
		TAG = this.toString();
	}

	protected abstract View initView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	protected abstract void initWidgetActions();
}
