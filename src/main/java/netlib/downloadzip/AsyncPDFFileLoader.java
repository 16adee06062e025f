/*
 * Fetches a file named by a URL into the html directory given by LibIOUtil, and skips the download
 * when the mapped file already exists. The work runs on a new thread, and its outcome reaches a
 * PDFFileCallback through a Handler. hasHtmlPath and getPDFPath build the same local path from the
 * URL's non-empty path segments under that root, so the existence check and the saved file line
 * up. Both success branches return getHtmlFilePath's result, which is the mapped path minus any
 * trailing ".zip".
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
 * 异步加载PDF类
 * 
 */

public class AsyncPDFFileLoader {

	private static final String LOG_TAG = "AsyncPDFFileLoader";

	private Context context;

	public AsyncPDFFileLoader(Context context) {
		this.context = context;
	}

	public void loadPDFHtmlFile(final String pdfUrl,
			final PDFFileCallback callback, String Tag) {
		// Created on the caller's thread, so getFilePath and netError run there once the worker
		// posts what 0 or 1.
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

		// Async loading pdf
		new Thread() {
			@Override
			public void run() {
				try {
					String htmlPath;
					if (hasHtmlPath(pdfUrl)) {
						Log.i(LOG_TAG, "文件存在");
						htmlPath = getHtmlFilePath(pdfUrl);
					} else {
						htmlPath = downloadPDFFile(pdfUrl);
					}
					handler.sendMessage(handler.obtainMessage(0, htmlPath));

				} catch (Exception e) {
					// Every failure is reported with the same text: a bad URL, a ".." segment, a
					// network or file error, or a null path when external storage is missing.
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
			String pdfPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(pdfPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				if ("..".equals(spliteString)) {
					throw new MalformedURLException("Invalid path segment: "
							+ imagePath);
				}
				if (spliteString.length() > 0) {
					filePathName.append(spliteString);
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

	private String getHtmlFilePath(String pdfUrl) throws MalformedURLException {
		StringBuilder filePathName = getPDFPath(pdfUrl);

		// Only a ".zip" ending is cut off. A PDF path such as root + "doc/x.pdf" is kept whole and
		// still passed to LibIOUtil.makeDirs.
		if (filePathName != null && filePathName.toString().endsWith(".zip")) {
			filePathName.delete(filePathName.length() - 4,
					filePathName.length());
		}
		LibIOUtil.makeDirs(filePathName.toString());

		return filePathName.toString();
	}

	private StringBuilder getPDFPath(String pdfUrl)
			throws MalformedURLException {
		StringBuilder filePathName;
		if (!LibIOUtil.getExternalStorageState()) {
			filePathName = null;
		} else {
			URL url = new URL(pdfUrl);
			String urlSplite[] = url.getPath().split("/");
			filePathName = new StringBuilder();
			String pdfPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(pdfPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				if ("..".equals(spliteString)) {
					throw new MalformedURLException("Invalid path segment: "
							+ pdfUrl);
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

	private String downloadPDFFile(final String pdfUrl)
			throws MalformedURLException, IOException {
		URL url = new URL(pdfUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.connect();

		InputStream is = conn.getInputStream();
		// Uses the same mapping as hasHtmlPath, so a finished download is found by the next cache
		// check.
		String savePath = getPDFPath(pdfUrl).toString();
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
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
			}
		} finally {
			// Both streams are closed whether the copy finishes or throws.
			fos.close();
			is.close();
		}
		ApkFile.renameTo(new File(apkFile));

		String imageUrl = getHtmlFilePath(pdfUrl);
		Log.e("tag", "imageUrl=" + imageUrl);

		return imageUrl;
	}

	public interface PDFFileCallback {
		public void getFilePath(String filePath);

		public void netError(String errorMsg);
	}

}
