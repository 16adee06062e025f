/*
 * Shows an introductory image and text, where the text is the "text" value of the bundled
 * introduce_text JSON, read as soon as the views are found.
 */
package com.weldenia.kangzhanguan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.util.ResourceUtil;

import java.util.Map;

/**
 * 文字简介类
 * 
 */
public class TextIntroduceFragment extends BaseFragment {

	private ImageView imageView;
	private TextView text;
	private ResourceUtil resourceUtil;
	@Override
	protected void initData() {
		super.initData();
		resourceUtil = ResourceUtil.getInstance(mContext);
	}
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.text_introduce_fragment, container,
				false);
	}

	@Override
	protected void initView(View view) {
		imageView = (ImageView) view.findViewById(R.id.imageView);
		text = (TextView) view.findViewById(R.id.detail);
		readJson();
	}

	@Override
	protected void initWidgetActions() {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
								.getLayoutParams();
						params.width = imageView.getWidth();
						// Height is width times 109/180, so an image 360 pixels wide gets 218
						// pixels; the listener removes itself so the resize runs once.
						params.height = imageView.getWidth() * 109 / 180;
						imageView.setLayoutParams(params);
						imageView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	protected void readJson() {
		String result = resourceUtil.readTextFileFromRawResourceId(mContext, R.raw.introduce_text);
		Gson gson = new Gson();
		Map<String, Object> dataMap = gson.fromJson(result,
				new TypeToken<Map<String, Object>>() {
				}.getType());
		// The JSON must contain a "text" entry, whose toString value is shown unchanged.
		text.setText(dataMap.get("text").toString());
	}

}
