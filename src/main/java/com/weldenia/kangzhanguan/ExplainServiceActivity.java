/*
 * Shows three texts passed in as the extras "first", "second" and "third" in three text views
 * under a titled top bar. Missing extras leave the fields null, and TextView shows an empty string
 * for null text.
 */
package com.weldenia.kangzhanguan;

import android.os.Bundle;
import android.widget.TextView;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class ExplainServiceActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private TextView two;
	private TextView one;
	private TextView three;
	private String first,second,third;
	
	@Override
	protected void initData() {
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
		{
			first=bundle.getString("first");
			second=bundle.getString("second");
			third=bundle.getString("third");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.explain_service_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.explain_service));
		topBar.setBackground(R.drawable.more_top_bar_bg);
		one = (TextView) findViewById(R.id.first);
		two = (TextView) findViewById(R.id.second);
		three = (TextView) findViewById(R.id.third);
		// The view named first gets the "first" extra, and so on in order.
		one.setText(first);
		two.setText(second);
		three.setText(third);
	}

	@Override
	protected void initWidgetActions() {

	}

}
