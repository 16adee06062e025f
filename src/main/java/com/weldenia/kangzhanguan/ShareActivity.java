/*
 * Lets the user edit text and share it with an image to Sina Weibo. initData reads an optional
 * image path and text from the intent extras. initView cuts the text to defaultLength and shows
 * the image or a default one. The top bar's submit button first authorizes if needed, then shares
 * the text with url appended and a bitmap. Weibo SDK results arrive through onNewIntent,
 * onActivityResult and onResponse and are passed to or handled alongside SinaUtil.
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import netlib.util.ImageUtil;
import netlib.util.LibIOUtil;

import selbedex.sina.SinaUtil;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response {

	private ImageView defaultImg;
	private EditText edit;
	private TopBarTitleBackView topBar;
	private TextView num;
	/**
	 * Static, so all instances share it; once lowered by the url length it stays lowered for the
	 * life of the process.
	 */
	private static int defaultLength = 140;
	private static final int MAX_NUM = 140;
	private String defaultText;
	private String filepath;

	private int length;

	private String url = "http://www.museum.example/";
	private SinaUtil sinaUtil;
	private Bitmap bitmap;

	@Override
	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			filepath = bundle.getString("path");
			defaultText = bundle.getString("content");
		}

		if (defaultText == null) {
			defaultText = this.getString(R.string.share_default_text);
		}

		// Reserves room for the url appended when sharing: a 26-character url takes the limit from
		// 140 to 114. Later instances see 114, not 140, and skip the subtraction.
		if (defaultLength == MAX_NUM) {
			defaultLength = defaultLength - url.length();
		}
	}

	@Override
	protected void initView() {

		setContentView(R.layout.share_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(this.getString(R.string.sina_weibo));
		topBar.setRightText(R.string.submit);
		topBar.setBackground(R.drawable.more_top_bar_bg);
		defaultImg = (ImageView) findViewById(R.id.share_img);
		edit = (EditText) findViewById(R.id.edit);
		defaultImg.setDrawingCacheEnabled(true);
		num = (TextView) findViewById(R.id.num);

		length = defaultText.length();

		// Cuts long default text to the limit, e.g. 200 characters become 114 and the counter
		// shows 0 left.
		if (length > defaultLength) {
			defaultText = defaultText.substring(0, defaultLength);
			length = defaultText.length();
		}
		edit.setText(defaultText);
		num.setText("剩余" + (defaultLength - length) + "字");

		if (filepath != null) {
			// A given image is decoded at 256 by 256 and kept in bitmap for sharing.
			bitmap = ImageUtil.getBitmapFromMedia(this, filepath, 256, 256);
			defaultImg.setImageBitmap(bitmap);
		} else {
			defaultImg.setImageResource(R.drawable.share_default);
		}

		sinaUtil = new SinaUtil(this, this);
		sinaUtil.mWeiboShareAPICallBack(savedInstanceState, this.getIntent(), this);
	}

	@Override
	protected void initWidgetActions() {
		edit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Counts the remaining characters against defaultLength, as the first count does.
				int N = defaultLength - s.length();
				num.setText("剩余" + N + "字");
				selectionStart = edit.getSelectionStart();
				selectionEnd = edit.getSelectionEnd();
				// Past defaultLength characters, removes the character before the cursor, e.g.
				// typing at cursor 50 deletes range 49 to 50. setText runs the watcher again.
				if (temp.length() > defaultLength) {
					s.delete(selectionStart - 1, selectionEnd);// 删除超出的字符串
					// setText moves the cursor, so the earlier position is saved and set back
					// afterwards.
					int tempSelection = selectionStart;
					edit.setText(s);
					edit.setSelection(tempSelection);
				}

			}
		});

		topBar.setRightTextClickListener(new TopBarTitleBackView.TitleBackRightTextListener() {

			@Override
			public void RightTextClickEvent() {

				// Without authorization the tap only starts the Weibo login and shares nothing;
				// the user must tap again to share.
				if (!isAuthSina()) {
					sinaUtil.authorizedSina();
				} else {
					if (filepath == null) {
						// With no image path, the ImageView's drawing cache, enabled in initView,
						// is copied and written to the image path plus "2.png". filepath is then
						// set, so later taps skip this step.
						bitmap = Bitmap
								.createBitmap(defaultImg.getDrawingCache());
						try {
							saveFile(
									bitmap,
									LibIOUtil
											.getImagePath(ShareActivity.this));
							filepath = LibIOUtil
									.getImagePath(ShareActivity.this) + "2.png";
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Shares the edited text with the url appended.
					sinaUtil.ShareBitmap(edit.getText().toString() + url, bitmap);
					// Closes the screen right after handing the share to SinaUtil.
					ShareActivity.this.finish();
				}
			}
		});

		sinaUtil.setLogInListener(new SinaUtil.LogInSuccListener() {

			@Override
			public void LogInSuccess() {
			}

			@Override
			public void LogInFail() {

			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sinaUtil.onNewIntentCallBack(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 give success, canceled and failed toasts; any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, R.string.weibosdk_toast_share_success,
					Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, R.string.weibosdk_toast_share_canceled,
					Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(
					this,
					getString(R.string.weibosdk_toast_share_failed)
							+ "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Returns the negation of canSinaAuthorize.
	 */
	public boolean isAuthSina() {
		return !sinaUtil.canSinaAuthorize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sinaUtil.sinaCallBack(requestCode, resultCode, data);
	}

	/**
	 * 保存bitmap
	 * 
	 * @param bm
	 * @param fileName
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Appends "2.png" to the given path, so callers pass a directory prefix. PNG is lossless,
		// so the quality value 80 has no effect.
		File myCaptureFile = new File(fileName + "2.png");

		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
		bos.flush();
		bos.close();
	}
}
