/*
 * Base class for list row views that are filled from a data map. Both constructors store the
 * context and then call initView, and the adapter later fills each row through updateView.
 */
package com.weldenia.kangzhanguan.adapter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

public abstract class BaseElement extends LinearLayout  {
	protected Context mContext;

	public BaseElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(mContext);
	}

	public BaseElement(Context context) {
		super(context);
		mContext = context;
		initView(mContext);
	}

	protected abstract void initView(Context context);
	

	public abstract void updateView(Map<String, Object> map, String TAG,int position );

}
