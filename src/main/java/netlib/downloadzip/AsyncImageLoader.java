/*
 * Maps a URL onto a local file under LibIOUtil.getHtmlPath and, if the file is not already there,
 * downloads it on a background thread, then reports the local path or a failure text to an
 * ImageCallback. hasHtmlPath and getImagePath both build that location the same way, by appending
 * the URL path's non-empty segments to the root, so the cache check and the download agree on it.
 * The path handed back comes from getHtmlFilePath, which drops a trailing ".zip". For a zip URL
 * the callback therefore gets that name without the suffix, not the downloaded file.
 */
package netlib.downloadzip;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import netlib.util.LibIOUtil;

/**
 * 异步加载图片类
 */

public class AsyncImageLoader {

	private static final String LOG_TAG = "AsyncImageLoader";

	private Context context;

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	public void loadImageHtmlFile(final String imgUrl,
			final ImageCallback callback, String Tag) {
		// The Handler binds to the calling thread's Looper, so the callbacks run on the thread
		// that called loadImageHtmlFile; what 0 carries the path and what 1 the failure text.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					callback.getFilePath((String) msg.obj);
					break;
				case 1:
					callback.netError((String) msg.obj);
					break;
				}
			}
		};

		// Async loading image
		new Thread() {
			@Override
			public void run() {
				try {
					String htmlPath;
					if (hasHtmlPath(imgUrl)) {
						Log.i(LOG_TAG, "文件存在");
						htmlPath = getHtmlFilePath(imgUrl);
					} else {
						htmlPath = downloadImage(imgUrl);
					}
					handler.sendMessage(handler.obtainMessage(0, htmlPath));

				} catch (Exception e) {
					// Any exception ends here. This includes the case where external storage is
					// unavailable: getImagePath then returns null and downloadImage dereferences
					// it.
					Log.e("tag", e.getMessage(), e);
					handler.sendMessage(handler.obtainMessage(1, "获取失败"));
				}
			}
		}.start();
	}

	public boolean hasHtmlPath(String imagePath) throws MalformedURLException {
		boolean flagBoolean;
		if (LibIOUtil.getExternalStorageState()) {
			URL url = new URL(imagePath);
			String urlSplite[] = url.getPath().split("/");
			StringBuilder filePathName = new StringBuilder();
			String imgPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(imgPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				if ("..".equals(spliteString)) {
					throw new MalformedURLException("Invalid path segment: "
							+ imagePath);
				}
				if (spliteString.length() > 0) {
					filePathName.append(spliteString);
					// The slash goes after every kept segment but the last. split drops trailing
					// empty parts, so /img/ gives root + "img".
					if (!(i == urlSplite.length - 1)) {
						filePathName.append("/");
					}
				}
			}
			File dirFile = new File(filePathName.toString());
			Log.e("tag", "dirFile=" + dirFile);
			if (dirFile.exists()) {
				flagBoolean = true;
			} else {
				flagBoolean = false;
			}
		} else {
			flagBoolean = false;
		}
		return flagBoolean;
	}

	/**
	 * Example: root + "img/a.zip" becomes root + "img/a", and that path is passed to
	 * LibIOUtil.makeDirs before it is returned.
	 */
	public String getHtmlFilePath(String imgUrl) throws MalformedURLException {
		StringBuilder filePathName = getImagePath(imgUrl);

		if (filePathName != null && filePathName.toString().endsWith(".zip")) {
			filePathName.delete(filePathName.length() - 4,
					filePathName.length());
		}
		LibIOUtil.makeDirs(filePathName.toString());

		return filePathName.toString();
	}

	private StringBuilder getImagePath(String imageUrl)
			throws MalformedURLException {
		StringBuilder filePathName;
		if (!LibIOUtil.getExternalStorageState()) {
			filePathName = null;
		} else {
			URL url = new URL(imageUrl);
			String urlSplite[] = url.getPath().split("/");
			filePathName = new StringBuilder();
			String zipPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(zipPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				if ("..".equals(spliteString)) {
					throw new MalformedURLException("Invalid path segment: "
							+ imageUrl);
				}
				if (spliteString.length() > 0) {
					filePathName.append(spliteString);
					if (!(i == urlSplite.length - 1)) {
						filePathName.append("/");
					}
				}
			}
		}
		return filePathName;
	}

	private String downloadImage(final String imgUrl)
			throws MalformedURLException, IOException {
		URL url = new URL(imgUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.connect();

		InputStream is = conn.getInputStream();
		String savePath = getImagePath(imgUrl).toString();
		File file = new File(savePath).getParentFile();
		if (!file.exists()) {
			file.mkdir();
		}
		String apkFile = null;
		LibIOUtil.makeParentDirs(savePath);

		apkFile = savePath;

		// The file is written under a ".part" name and gets its own name only once complete, so a
		// cut-off download never counts as cached.
		File ApkFile = new File(apkFile + ".part");

		FileOutputStream fos = new FileOutputStream(ApkFile);
		int numread = 0;
		byte buf[] = new byte[1024];
		try {
			// read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
			// bytes.
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
			}
		} finally {
			fos.close();
			is.close();
		}
		ApkFile.renameTo(new File(apkFile));

		// The returned path is recomputed by getHtmlFilePath, so it lacks the ".zip" of the saved
		// file.
		String imageUrl = getHtmlFilePath(imgUrl);
		Log.e("tag", "imageUrl=" + imageUrl);

		return imageUrl;
	}

	public interface ImageCallback {
		public void getFilePath(String filePath);

		public void netError(String errorMsg);
	}

}
