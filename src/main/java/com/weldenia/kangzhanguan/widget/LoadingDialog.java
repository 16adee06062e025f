package com.weldenia.kangzhanguan.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;

/**
 * A progress spinner with a loading text.
 */
public class LoadingDialog extends Dialog {
	private TextView text;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_dialog);
		text = (TextView) findViewById(R.id.loading_dialog_text);
	}

	/**
	 * Switches the text to the submitting text.
	 */
	public void setText() {
		text.setText(R.string.loading_dialog_submitting);
	}
}
