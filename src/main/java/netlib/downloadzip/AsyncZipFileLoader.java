/*
 * Downloads a zip archive named by a URL on a background thread, unpacks it into a directory
 * derived from the URL path under the html storage root, and reports the path of the index.html
 * inside it through a callback. loadZipHtmlFile first asks hasHtmlPath whether the archive for
 * this URL is already in place. If it is, getHtmlFilePath supplies the existing directory; if not,
 * downloadZipFile downloads to a ".part" file, unpacks it and renames it. hasHtmlPath and
 * getZipPath build the same path from the storage root plus each non-empty URL path segment, and
 * checkPathSegment rejects any ".." segment on the way. Every failure reaches the caller as one
 * fixed netError message.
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
import java.util.zip.ZipException;

import netlib.util.LibIOUtil;
import netlib.util.ZipUtil;

/**
 * 异步获取zip包
 * 
 */
public class AsyncZipFileLoader {
	/**
	 * Used only to look up the html storage root through LibIOUtil.getHtmlPath.
	 */
	private Context context;
	private static final String LOG_TAG = "AsyncZipFileLoader";

	public AsyncZipFileLoader(Context context) {
		this.context = context;
	}

	/**
	 * 获取ZIP包
	 * @param zipUrl
	 * @param callback
	 */
	public void loadZipHtmlFile(final String zipUrl,
								final ZipFileCallback callback,String Tag) {
		// Handler() binds to the Looper of the thread calling loadZipHtmlFile, so that thread
		// needs a Looper, and both callback methods run there rather than on the worker thread.
		// The Tag argument is not read.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					callback.getFilePath((String) msg.obj, zipUrl);
					break;
				case 1:
					callback.netError((String) msg.obj);
				default:
					break;
				}
			}
		};
		new Thread() {
			public void run() {
				try {
					String htmlPath = "";
					// A hit means the archive file itself, the URL path with its .zip name,
					// exists. downloadZipFile only produces that file after a successful unpack,
					// so the unpacked directory is reused without any network access.
					if (hasHtmlPath(zipUrl)) {
						Log.i(LOG_TAG, "图片存在");
						htmlPath = getHtmlFilePath(zipUrl);
					} else {
						htmlPath = downloadZipFile(zipUrl);
					}
					// Both branches yield the unpacked directory, and the callback receives the
					// index.html inside it without any check that this file exists.
					htmlPath = htmlPath + LibIOUtil.FS + "index.html";
					handler.sendMessage(handler.obtainMessage(0, htmlPath));
				} catch (Exception e) {
					Log.e("tag", e.getMessage(), e);
					handler.sendMessage(handler.obtainMessage(1, "获取失败"));
				}
			};
		}.start();
	}

	// 判断URL对应的HTML路径是否已存在
	public boolean hasHtmlPath(String imagePath) throws MalformedURLException {
		// 判断存储卡是否可用
		if (LibIOUtil.getExternalStorageState()) {
			// Mapping example: with root R, the URL path "/pkg/a.zip" splits into "", "pkg" and
			// "a.zip". The empty piece is skipped and a slash follows each piece except the last,
			// giving R + "pkg/a.zip". getZipPath builds the same string, so a hit here is the file
			// that downloadZipFile renames into place.
			URL url = new URL(imagePath);
			String urlSplite[] = url.getPath().split("/");
			StringBuilder filePathName = new StringBuilder();

			String zipPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(zipPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				checkPathSegment(spliteString);
				if (spliteString.length() > 0) {
					filePathName.append(spliteString);
					if (i != urlSplite.length - 1) {
						filePathName.append("/");
					}
				}
			}
			File dirFile = new File(filePathName.toString());
			return dirFile.exists();
		}
		// Without usable external storage nothing counts as cached, and a download is attempted.
		return false;
	}

	// 根据URL获得下载保存的HTML路径
	private String getHtmlFilePath(String zipUrl) throws MalformedURLException {
		StringBuilder filePathName = getZipPath(zipUrl);

		// Stripping the four characters of ".zip" turns R + "pkg/a.zip" into the directory R +
		// "pkg/a", which is created before use. A path without that suffix is used as it is.
		if (filePathName != null && filePathName.toString().endsWith(".zip")) {
			filePathName.delete(filePathName.length() - 4, filePathName.length());
		}
		LibIOUtil.makeDirs(filePathName.toString());
		return filePathName.toString();
	}

	private StringBuilder getZipPath(String zipUrl) throws MalformedURLException {
		StringBuilder filePathName = null;
		// Returns null when external storage is unavailable.
		if (!LibIOUtil.getExternalStorageState()) {
			return null;
		} else {
			URL url = new URL(zipUrl);
			String urlSplite[] = url.getPath().split("/");
			filePathName = new StringBuilder();

			String zipPath = LibIOUtil.getHtmlPath(context);
			filePathName.append(zipPath);
			for (int i = 0; i < urlSplite.length; i++) {
				String spliteString = urlSplite[i];
				checkPathSegment(spliteString);
				if (spliteString.length() > 0) {
					filePathName.append(spliteString);
					if (i != urlSplite.length - 1) {
						filePathName.append("/");
					}
				}
			}
		}
		return filePathName;
	}

	// URL路径段不能指向上级目录
	private static void checkPathSegment(String segment) throws MalformedURLException {
		// Only an exact ".." segment is rejected. It is checked before the empty-segment skip, so
		// every piece of the split path passes through here.
		if ("..".equals(segment)) {
			throw new MalformedURLException("Invalid path segment: " + segment);
		}
	}

	/**
	 * 下载并解压zip包文件
	 * @param zipUrl
	 * @return
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws ZipException
	 */
	private String downloadZipFile(String zipUrl) throws MalformedURLException,
			IOException, ZipException {
		URL url = new URL(zipUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		conn.getContentLength();
		InputStream is = conn.getInputStream();

		String apkFile = getZipPath(zipUrl).toString(); 

		// 判断文件目录是否存在
		File file = new File(apkFile);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdir();
		}
		LibIOUtil.makeParentDirs(apkFile);

		// The archive is written under a ".part" name and gets its own name only once unpacked, so
		// a cut-off download or unpacking never counts as cached.
		File ApkFile = new File(apkFile + ".part");
		FileOutputStream fos = new FileOutputStream(ApkFile);
		byte[] buf = new byte[1024];
		int numread;
		try {
			// read returns -1 at end of stream, which ends the loop, and the finally block closes
			// both streams even if a write fails.
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
			}
		} finally {
			fos.close();
			is.close();
		}

		// The unpack directory is the archive path without ".zip", created by getHtmlFilePath
		// before upZipFile writes into it.
		String htmlPath = getHtmlFilePath(zipUrl);
		// A zip that upZipFile can't unpack is deleted and reported as a failure.
		int result = ZipUtil.upZipFile(ApkFile, htmlPath);
		if (result != 0) {
			ApkFile.delete();
			throw new ZipException("can't unpack " + zipUrl);
		}
		// Only after this rename does hasHtmlPath see the archive and treat the URL as cached.
		ApkFile.renameTo(new File(apkFile));
		return htmlPath;
	}

	/**
	 * Implemented by callers of loadZipHtmlFile. getFilePath receives the index.html path along
	 * with the URL that was requested.
	 */
	public interface ZipFileCallback {
		/**
		 * 返回获取到的html路径
		 * 
		 * @param htmlPath
		 * @param zipUrl
		 */
		void getFilePath(String htmlPath, String zipUrl);
		
		/**
		 * Receives the fixed failure text from message 1; the exception itself is only logged.
		 */
		void netError(String message);
	}

}
