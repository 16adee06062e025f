/*
 * Shows a text passed as the "info" extra under the ticket-info title. initData reads the string,
 * initView puts it into the info view, and there are no widget actions.
 */
package com.weldenia.kangzhanguan;

import android.os.Bundle;
import android.widget.TextView;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class TicketInfoActivity extends BaseActivity {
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
		this.setContentView(R.layout.ticket_info_activity);
		topBar = (TopBarTitleBackView) this.findViewById(R.id.titleView);
		info = (TextView)this.findViewById(R.id.info);
		topBar.SetTitle(getString(R.string.ticket_info));
		topBar.setBackground(R.drawable.more_top_bar_bg);
		info.setText(infotext);
	}

	@Override
	protected void initWidgetActions() {
	}
}
