/*
 * Downloads a zip from zipUrl into the directory given by LibIOUtil.getDataPath and unpacks it
 * into a folder named after the zip without ".zip". The user sees a confirm dialog, then a
 * progress dialog with a stop button. showDownloadDialog may report an already unpacked folder at
 * once. Otherwise the confirm button opens the progress dialog and starts mdownApkRunnable on a
 * new thread. The worker never touches views: it posts codes to mHandler, which updates mProgress,
 * retitles or closes downloadDialog, and calls the BackDataLinster. The worker, the handler and
 * the stop button share progress, interceptFlag and isUnZiping.
 */
package netlib.downloadzip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weldenia.kangzhanguan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import netlib.util.LibIOUtil;
import netlib.util.ZipUtil;

/**
 * <!-- 异步下载并解压zip文件，显示下载进度 -->
 */
@SuppressLint("HandlerLeak")
public class AsyncZipFileHasProgress {
	private static final String LOG_TAG = "AsyncZipFileHasProgress";
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/**
	 * Message codes for mHandler. DOWN_ED means the folder was already unpacked; DOWN_ZIP_ING
	 * means the download ended and unpacking began.
	 */
	private static final int DOWN_CANCEL = 0;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ED = 3;
	private static final int DOWN_ERROR = 4;
	private static final int DOWN_ZIP_ING = 5;
	/**
	 * Percent of the download, written by the worker and read by the handler on each DOWN_UPDATE.
	 */
	private int progress;
	private Thread downLoadThread;
	private Context mContext;
	private String zipUrl;
	private String savePath = "";
	/**
	 * Set by the stop button, cleared when a download starts, and checked by the download loop
	 * after each chunk is written.
	 */
	private volatile boolean interceptFlag = false;
	/**
	 * Set true by the handler on DOWN_ZIP_ING and false by the worker once unzipping returns; the
	 * stop button reads it to decide whether to close the dialog.
	 */
	private boolean isUnZiping = false;
	private BackDataLinster backDataLinster;

	/**
	 * The zip is saved as savePath plus the last segment of the URL.
	 */
	public AsyncZipFileHasProgress(Context context, String url) {
		mContext = context;
		savePath = LibIOUtil.getDataPath(context);
		zipUrl = url;
	}

	/**
	 * 提示下载zip文件，本地已解压过则直接返回数据路径
	 */

	public void showDownloadDialog(boolean isNet) {
		// With isNet false, a folder left by an earlier unpack is reused. Example:
		// .../files/tour.zip gives "tour.zip", then "tour", and dataPath is the data directory
		// plus "tour". The last URL segment must contain ".zip", or substring gets -1 and throws.
		if (!isNet) {
			String[] urlArr = zipUrl.split("/");
			String zipFileString = urlArr[urlArr.length - 1];
			Log.e(LOG_TAG, "zipFileString  = " + zipFileString);
			String unZipFiles = zipFileString.substring(0,
					zipFileString.indexOf(".zip"));
			String dataParentPath = LibIOUtil.getDataPath(mContext);
			String dataPath = dataParentPath + unZipFiles;
			Log.e(LOG_TAG, "dataPath  = " + dataPath);
			File file = new File(dataPath);
			Log.e(LOG_TAG, "file.exists()  = " + file.exists());
			// Posts DOWN_ED and returns before any dialog is built.
			if (file.exists()) {
				Message msg = new Message();
				msg.what = DOWN_ED;
				msg.obj = dataPath;
				mHandler.sendMessage(msg);
				return;
			}
		}
		AlertDialog confirmDialog = new AlertDialog.Builder(mContext).setTitle("有数据，是否下载")
				// 设置提示信息
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setCancelable(false);
						builder.setTitle("下载中...");
						final LayoutInflater inflater = LayoutInflater
								.from(mContext);
						View v = inflater.inflate(R.layout.progress, null);
						mProgress = (ProgressBar) v.findViewById(R.id.progress);
						builder.setView(v);// 设置进度条
						builder.setPositiveButton("停止下载",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Set before anything else so the worker leaves its loop
										// after the chunk it is writing.
										interceptFlag = true;
										// While unzipping, mShowing is set false so that the
										// dismiss here and the one that follows the button click
										// both leave the dialog up. The handler forces it closed
										// on DOWN_OVER or DOWN_ERROR.
										if (isUnZiping) {
											// 正在解压时不关闭对话框
											try {
												Field field = dialog.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												// 将mShowing变量设为false，表示对话框已关闭
												field.set(dialog, false);
												dialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
											Toast.makeText(mContext,
													"正在解压，请耐心等待。。。", Toast.LENGTH_SHORT)
													.show();
											return;
										}
										// Outside unzipping, the partly written zip is removed and
										// the dialog is closed before the cancel callback.
										String[] urlArr = zipUrl.split("/");
										String zipFileString = urlArr[urlArr.length - 1];
										Log.e("tag", "zipFileString  = "
												+ zipFileString);
										String ZipFilePath = savePath
												+ zipFileString;
										File zipFile = new File(ZipFilePath);
										if (zipFile.exists()) {
											zipFile.delete();
										}
										try {
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											// 将mShowing变量设为true，使对话框可以关闭
											field.set(dialog, true);
											dialog.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
										mHandler.sendEmptyMessage(DOWN_CANCEL);
									}
								});
						downloadDialog = builder.create(); // 创建对话框
						downloadDialog.show(); // 显示对话框
						// The dialog is shown before the thread starts, so mProgress and
						// downloadDialog are set when the first DOWN_UPDATE arrives.
						downloadZip(); // 下载zip文件
					}
				})
				.setNegativeButton("cacel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining the confirm dialog only reports cancel; nothing is
								// downloaded.
								mHandler.sendEmptyMessage(DOWN_CANCEL);
							}
						})// 设置取消按钮
				.create();// 创建
		// 显示对话框
		confirmDialog.show();
	}

	/**
	 * 下载zip文件
	 */
	private void downloadZip() {
		// 启动新线程下载zip文件
		interceptFlag = false;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 下载文件的线程
	 * 
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(zipUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				// 创建输入流
				InputStream is = conn.getInputStream();
				String[] urlArr = zipUrl.split("/");
				String zipFileString = urlArr[urlArr.length - 1];
				String ZipFilePath = savePath + zipFileString;

				File zipFile = new File(ZipFilePath);
				FileOutputStream fos = new FileOutputStream(zipFile);
				int count = 0;
				// 缓存
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					// Example: after 524288 of 1048576 bytes, progress is 50. getContentLength
					// gives -1 when no length is sent, and the percent then comes out negative.
					int numread = is.read(buf);
					count += numread;
					// 计算进度条的当前位置
					progress = (int) (count * 100.0F / length);
					// 更新进度条
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream, so this branch means the zip is complete;
					// unzipping then runs on this same worker thread.
					if (numread <= 0) {
						// 下载完成
						Message msg = new Message();
						msg.what = DOWN_ZIP_ING;
						mHandler.sendMessage(msg);
						// Example: savePath + "tour.zip" gives the folder savePath + "tour".
						String dataPath = ZipFilePath.substring(0,
								ZipFilePath.indexOf(".zip"));
						File file = new File(dataPath);
						if (!file.exists()) {
							file.mkdir();
						}
						LibIOUtil.createFileDir(dataPath);
						// Only a result of 0 posts DOWN_OVER with the unpacked directory. Any other
						// removes the directory, so it is not taken as unpacked later, and posts
						// DOWN_ERROR.
						int result = ZipUtil.upZipFile(zipFile, dataPath);
						isUnZiping = false;
						if (result == 0) {
							msg = new Message();
							msg.what = DOWN_OVER;
							msg.obj = dataPath;
							mHandler.sendMessage(msg);
						} else {
							LibIOUtil.deleteFolder(file);
							mHandler.sendEmptyMessage(DOWN_ERROR);
						}
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				// Reached after the break, or when interceptFlag stops the loop.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				// Both failures post DOWN_ERROR, which closes the dialog and calls error().
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			}
		}
	};

	/**
	 * 更新进度条
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// Reads the shared field, so it shows the latest percent, not the one current when
				// the message was sent.
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
			case DOWN_ERROR:
				// Forces mShowing to true so dismiss closes the dialog, even if the stop button
				// cleared it during unzipping. A failure closes it the same way.
				try {
					Field field = downloadDialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true，使对话框可以关闭
					field.set(downloadDialog, true);
					downloadDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With a null listener the callback is skipped, but the dialog has still been
				// closed.
				if (backDataLinster != null) {
					if (msg.what == DOWN_ERROR) {
						backDataLinster.error();
					} else {
						backDataLinster.downloadFinshed(msg.obj.toString());
					}
				}
				break;
			// Sent both by the cancel button of the confirm dialog and by the stop button.
			case DOWN_CANCEL:
				if (backDataLinster != null) {
					backDataLinster.cancel();
				}
				break;
			case DOWN_ED:
				if (backDataLinster != null) {
					backDataLinster.downloaded(msg.obj.toString());
				}
				break;
			case DOWN_ZIP_ING:
				// Set here rather than on the worker, so a stop click handled before this message
				// takes the deleting branch.
				isUnZiping = true;
				downloadDialog.setTitle("正在解压...");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Must be set before the first message is handled, or those callbacks are skipped.
	 */
	public void setBackDataLinster(BackDataLinster backDataLinster) {
		this.backDataLinster = backDataLinster;
	}

	/**
	 * <!-- 返回数据接口 -->
	 */
	public interface BackDataLinster {
		void downloadFinshed(String filePath);

		void downloaded(String filePath);

		void cancel();

		void error();
	}
}
