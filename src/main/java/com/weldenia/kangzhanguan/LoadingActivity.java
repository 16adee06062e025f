/*
 * Shows the loading layout for 1.5 seconds, then opens HomeActivity and finishes itself. onCreate
 * posts a delayed GO_HOME message to the handler, and onDestroy removes any pending one, so
 * leaving early opens no home screen. The handler also routes GO_GUIDE to GuideActivity.
 */
package com.weldenia.kangzhanguan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
public class LoadingActivity extends BaseActivity {

	private final static int GO_HOME = 0;
	
	private final static int GO_GUIDE = 1;

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		setContentView(R.layout.loading_activity);

	}

	@Override
	protected void initWidgetActions() {

	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				Intent intent = new Intent(LoadingActivity.this,HomeActivity.class);
				startActivity(intent);
				LoadingActivity.this.finish();
				break;
			case GO_GUIDE:
				Intent intent2 = new Intent(LoadingActivity.this,GuideActivity.class);
				startActivity(intent2);
				LoadingActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler.sendEmptyMessageDelayed(GO_HOME, 1500);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(GO_HOME);
	}

}
