/*
 * Runs a settings screen whose clear button wipes cached data. It clears the list stored through
 * DataDBUtil, recursively deletes the app's default storage directory and clears the image loader
 * cache.
 */
package com.weldenia.kangzhanguan;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import file.util.FileDelete;

import java.io.File;

import netlib.db.DataDBUtil;
import netlib.net.AsyncTaskLoaderImage;
import netlib.util.LibIOUtil;

public class SetingActivity extends BaseActivity {
	private TopBarTitleBackView topBar;
	private Button clean;

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {

		setContentView(R.layout.seting_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.other_set));
		topBar.setBackground(R.drawable.more_top_bar_bg);
		clean = (Button) findViewById(R.id.clear);
	}

	@Override
	protected void initWidgetActions() {
		clean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isClean = DataDBUtil.getInstance(SetingActivity.this)
						.cleanList();
				String path = LibIOUtil.getDefaultPath(SetingActivity.this);
				File file = new File(path);
				FileDelete.RecursionDeleteFile(file);
				AsyncTaskLoaderImage.clearCache(SetingActivity.this);
				// The toast depends only on the database result; the directory delete and the
				// image cache clear run whatever it returns.
				if (isClean) {
					Toast.makeText(SetingActivity.this, "清除缓存成功！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
