/*
 * Shows a text passed as the "info" extra under the visitor-introduction title. initData reads the
 * string, initView puts it into the info view, and there are no widget actions.
 */
package com.weldenia.kangzhanguan;

import android.os.Bundle;
import android.widget.TextView;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class VisitorIntroduceActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private TextView info;
	private String infotext;

	@Override
	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Stays null without an extra; TextView.setText then shows an empty text.
			infotext = bundle.getString("info");
		}
	}

	@Override
	protected void initView() {
		this.setContentView(R.layout.visitor_introduce_activity);
		topBar = (TopBarTitleBackView) this.findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.visitor_introduce));
		topBar.setBackground(R.drawable.more_top_bar_bg);
		
		info = (TextView) findViewById(R.id.info);
		info.setText(infotext);
	}

	@Override
	protected void initWidgetActions() {

	}
}
