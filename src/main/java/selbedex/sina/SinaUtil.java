/*
 * Wraps the Sina Weibo SDK for an Activity: login by SSO through the Weibo app or by a web dialog,
 * token storage through AccessTokenKeeper, sharing text and images through the Weibo client,
 * status uploads, user-info lookup and logout. mAccessToken is the shared state. canSinaAuthorize
 * or a completed login must set it before sharePic, shareNetPic or getUserInfo, which build their
 * API objects from it. The host Activity forwards its results to sinaCallBack and share responses
 * to mWeiboShareAPICallBack or onNewIntentCallBack. It must also set the login, logout and info
 * listeners before the flows that call them. Network results are posted to mHandler before toasts
 * or listener calls.
 */
package selbedex.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.weldenia.kangzhanguan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import netlib.net.AsyncTaskLoaderImage;
import netlib.util.LibIOUtil;

public class SinaUtil {
	private static final String TAG = "SinaUtil";
	/**
	 * Web OAuth client, used when the Weibo app is missing. mSsoHandler wraps it for app-based
	 * login.
	 */
	private WeiboAuth mWeiboAuth;
	/**
	 * Current token. canSinaAuthorize loads it, AuthListener replaces it and logout nulls it; the
	 * upload and user-info calls read it.
	 */
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private Context context;
	/**
	 * Last user-info response, as parsed by getUserInfo.
	 */
	private Map<String, Object> UseInfo;
	private InfoListener infoListener;
	private LogOutListener outListener;
	private LogInSuccListener succListener;
	private IWeiboShareAPI mWeiboShareAPI;

	/**
	 * The Activity drives the SDK login screens, and the Context supplies the app key, redirect
	 * URL and toasts. The same app key feeds both auth and the share API.
	 */
	public SinaUtil(Activity a, Context c) {
		context = c;
		mWeiboAuth = new WeiboAuth(a, context.getString(R.string.sina_appkey),
				context.getString(R.string.sina_url), Constants.SCOPE);
		mSsoHandler = new SsoHandler(a, mWeiboAuth);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context,
				context.getString(R.string.sina_appkey));
	}

	/**
	 * 读取本地保存的 Token，Token 为空或已失效时返回 true。
	 */
	public boolean canSinaAuthorize() {
		// Reloading here also makes the stored token the one that later API calls use.
		mAccessToken = AccessTokenKeeper.readAccessToken(context);
		Log.i("accsessToken", mAccessToken.isSessionValid() + "");
		return TextUtils.isEmpty(mAccessToken.getToken())
				|| !mAccessToken.isSessionValid();
	}

	public void authorizedSina() {
		// When the Weibo app is installed, SSO hands off to it and the result returns through
		// sinaCallBack; otherwise a web dialog runs. Both paths end in AuthListener, so
		// setLogInListener must be called first.
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
			mSsoHandler.authorize(new AuthListener());
		} else {
			mWeiboAuth.anthorize(new AuthListener());
		}
	}

	public boolean ISWeiboAppInstall() {
		return mWeiboShareAPI.isWeiboAppInstalled();
	}

	/**
	 * Clears only the stored token. mAccessToken keeps its value until it is replaced.
	 */
	public void unbundling() {
		AccessTokenKeeper.clear(context);
	}

	/**
	 * Must be called from the Activity's onActivityResult, or an SSO login never reaches
	 * AuthListener.
	 */
	public void sinaCallBack(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			Log.e("response", resultCode + "data" + data);

		}
	}

	public void mWeiboShareAPICallBack(Bundle savedInstanceState, Intent intent,
			IWeiboHandler.Response response) {
		// Handles the share result only when the Activity is rebuilt from saved state. Other
		// deliveries go through onNewIntentCallBack.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(intent, response);
		}
	}

	public void onNewIntentCallBack(Intent intent,
			IWeiboHandler.Response response) {
		mWeiboShareAPI.handleWeiboResponse(intent, response);
	}

	/**
	 * 授权回调。
	 * 
	 * <p>
	 * 获取到的 Token 信息会保存到 {@link #mAccessToken}。
	 * 
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中赋值相应的变量。
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			// An invalid parsed token is not saved and notifies no listener; only a toast is
			// shown, with any returned code appended.
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);

				Toast.makeText(context,
						context.getString(R.string.weibosdk_toast_auth_success),
						Toast.LENGTH_SHORT).show();
				succListener.LogInSuccess();
			} else {
				String code = values.getString("code");
				String message = context
						.getString(R.string.weibosdk_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			// Cancel and SDK errors both report LogInFail before the toast.
			succListener.LogInFail();
			Toast.makeText(context,
					context.getString(R.string.weibosdk_toast_auth_canceled),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			succListener.LogInFail();
			Toast.makeText(context,
					"Auth exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean checkEviroment() {
		boolean isinstall = false;
		try {
			// Returns true only when the environment check passes and the app registers. A
			// WeiboShareException is shown as a toast and yields false.
			if (mWeiboShareAPI.checkEnvironment(true)) {
				mWeiboShareAPI.registerApp();
				isinstall = true;
			}
		} catch (WeiboShareException e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return isinstall;

	}

	/**
	 * Shares Text through the Weibo client, plus the image at PicUrl when one is given. The image
	 * is first sought in the local cache, at the image directory plus the hash of PicUrl. A null
	 * PicUrl sends the text with an empty image object.
	 */
	public void share(final String Text, final String PicUrl) {
		if (checkEviroment()) {

			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			TextObject textobj = new TextObject();
			textobj.text = Text;
			final ImageObject imageobj = new ImageObject();
			if (PicUrl != null) {
				Bitmap bmp = null;
				String path = LibIOUtil.getImagePath(context)
						+ AsyncTaskLoaderImage.getHash(PicUrl);
				File file = new File(path);
				if (file.exists()) {
					bmp = BitmapFactory.decodeFile(path);
				}
				// A cached file that fails to decode also falls through to the network load.
				if (bmp != null) {
					imageobj.setImageObject(bmp);
				} else {
					// This load is asynchronous, so the share is sent through mHandler once it ends:
					// with the image, or with the text alone when the image can't be loaded.
					AsyncTaskLoaderImage.getInstance(context).loadAsync(
							"SinaUtil", PicUrl,
							new AsyncTaskLoaderImage.BitmapImageCallback() {
                                @Override
								public void onImageLoaded(Bitmap bitmap, String imgurl) {
									Bitmap thumbBmp = null;
									if (bitmap != null
											&& !bitmap.isRecycled()) {
										// The copy is taken before recycle frees the loader's
										// pixels, and passing false makes it immutable. The
										// loader's entry is then released.
										thumbBmp = bitmap.copy(
												bitmap.getConfig(), false);
										bitmap.recycle();
										imageobj.setImageObject(thumbBmp);
										AsyncTaskLoaderImage.getInstance(
												context).recycleBitmap(
												"SinaUtil",imgurl);
									}
									final Bitmap shared = thumbBmp;
									// The send is posted to mHandler, on the thread that built
									// this object. A failed load retries with null, which skips
									// the image branch and sends the text alone.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (shared != null) {
												ShareBitmap(Text, shared);
											} else {
												share(Text, null);
											}
										}
									});
								}
							});
					return;
				}
			}
			weiboMessage.textObject = textobj;
			weiboMessage.imageObject = imageobj;
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds tags the request.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			mWeiboShareAPI.sendRequest(request);
		}
	}

	/**
	 * Same send path as share, but with a ready bitmap. The environment is checked again because
	 * this also runs from the async callback.
	 */
	public void ShareBitmap(String Text, Bitmap bitmap) {

		if (checkEviroment()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			TextObject textobj = new TextObject();
			textobj.text = Text;
			ImageObject imageobj = new ImageObject();
			imageobj.setImageObject(bitmap);
			weiboMessage.textObject = textobj;
			weiboMessage.imageObject = imageobj;
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			mWeiboShareAPI.sendRequest(request);
		}
	}

	public void shareNetPic(String content, String PicUrl) {
		// Same cache path as share. Without a cached file nothing is uploaded and no toast is
		// shown.
		String path = LibIOUtil.getImagePath(context)
				+ AsyncTaskLoaderImage.getHash(PicUrl);
		File file = new File(path);
		if (file.exists()) {
			StatusesAPI mStatusesAPI = new StatusesAPI(context, mAccessToken);
			mStatusesAPI.upload(content, file.getAbsolutePath(), "0.0", "0.0",
					new RequestListener() {
						@Override
						public void onIOException(final IOException e) {
							// Listener callbacks post to mHandler before showing toasts.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Log.e(TAG,
											"IOException>>>>>>>>>>"
													+ String.valueOf(e));
									Toast.makeText(context, "发送失败",
											Toast.LENGTH_LONG).show();
								}
							});
						}

						@Override
						public void onError(final WeiboException e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Log.e(TAG,
											"WeiboException>>>>>>>>>>"
													+ String.valueOf(e));
									Toast.makeText(context, "发送失败",
											Toast.LENGTH_LONG).show();
								}
							});
						}

						// Binary responses are ignored.
						@Override
						public void onComplete4binary(
								ByteArrayOutputStream responseOS) {
						}

						@Override
						public void onComplete(String response) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getString(R.string.weibosdk_toast_share_success),
											Toast.LENGTH_SHORT).show();
								}
							});

						}
					});
		}

	}

	public void sharePic(String content, String filePath) {
		// Uploads the local file at filePath with the current token. Unlike shareNetPic, it does
		// not check that the file exists.
		StatusesAPI mStatusesAPI = new StatusesAPI(context, mAccessToken);
		mStatusesAPI.uploadPic(content, filePath, new RequestListener() {
			@Override
			public void onIOException(final IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "发送失败", Toast.LENGTH_LONG)
								.show();
						Log.e("onIOException", e.getMessage() + "");
					}
				});

			}

			@Override
			public void onError(final WeiboException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "发送失败", Toast.LENGTH_LONG)
								.show();
						Log.e("WeiboException", e.getMessage() + "");
					}
				});

			}

			@Override
			public void onComplete4binary(ByteArrayOutputStream responseOS) {

			}

			@Override
			public void onComplete(String response) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getString(R.string.weibosdk_toast_share_success),
								Toast.LENGTH_SHORT).show();

					}
				});

			}
		});

	}

	/**
	 * Created during construction, so it posts to the Looper of the thread that built this
	 * SinaUtil.
	 */
	private Handler mHandler = new Handler();

	public void getUserInfo() {
		Log.e(TAG, "onhere>>>>>>>>>>>>>>>>>");
		UsersAPI mUsersAPI = new UsersAPI(context, mAccessToken);
		// Needs a loaded token whose uid is numeric text; Long.parseLong throws
		// NumberFormatException otherwise.
		long uidL = Long.parseLong(mAccessToken.getUid());
		mUsersAPI.show(uidL, new RequestListener() {
			@Override
			public void onIOException(final IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "onIOException>>>>>>>" + String.valueOf(e));
					}
				});
			}

			@Override
			public void onError(final WeiboException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "WeiboException>>>>>>>" + String.valueOf(e));
					}
				});
			}

			@Override
			public void onComplete4binary(
					final ByteArrayOutputStream responseOS) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG,
								"responseOS>>>>>>>" + String.valueOf(responseOS));
					}
				});
			}

			@Override
			public void onComplete(final String response) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "response>>>>>>>" + response);
						// Gson turns JSON numbers in an Object map into Double, so an id of 123
						// arrives as 123.0. infoListener must be set before this runs.
						UseInfo = new Gson().fromJson(
								response,
								new TypeToken<Map<String, Object>>() {
								}.getType());
						Log.e("Tag", String.valueOf(UseInfo));
						infoListener.GetInfo(UseInfo);

					}

				});
			}

		});

	}

	public void setInfoListener(InfoListener Listener) {
		this.infoListener = Listener;
	}

	public interface InfoListener {
		public void GetInfo(Map<String, Object> UseInfo);
	}

	public void logout() {
		// A missing or expired token counts as not bound. Otherwise storage and memory are both
		// cleared and outListener is called, so it must have been set.
		if (mAccessToken == null || !mAccessToken.isSessionValid()) {
			Toast.makeText(context, "还未绑定", Toast.LENGTH_LONG).show();
		} else {
			AccessTokenKeeper.clear(context);
			mAccessToken = null;
			Toast.makeText(context, "注销成功", Toast.LENGTH_LONG).show();
			outListener.LogOut();
		}
	}

	public void setLogOutListener(LogOutListener Listener) {
		this.outListener = Listener;
	}

	public interface LogOutListener {
		public void LogOut();
	}

	public void setLogInListener(LogInSuccListener Listener) {
		this.succListener = Listener;
	}

	/**
	 * LogInSuccess fires only for a valid, saved token. LogInFail fires for a cancel or an SDK
	 * error, but not for an invalid token.
	 */
	public interface LogInSuccListener {
		public void LogInSuccess();

		public void LogInFail();
		
	}
}
