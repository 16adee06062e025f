package netlib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import file.util.FileDelete;

/**
 * The app's folders: the default path is the app's files folder on external storage when it is
 * mounted, else the internal files folder; each path ends with FS and its folder exists.
 */
public class LibIOUtil {
	public static final String FS = File.separator;

	public static boolean getExternalStorageState() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getDefaultPath(Context context) {
		File dir = getExternalStorageState() ? context.getExternalFilesDir(null)
				: null;
		if (dir == null) {
			dir = context.getFilesDir();
		}
		String path = dir.getAbsolutePath() + FS;
		makeDirs(path);
		return path;
	}

	public static String getHtmlPath(Context context) {
		return getSubPath(context, "html");
	}

	public static String getImagePath(Context context) {
		return getSubPath(context, "image");
	}

	public static String getDataPath(Context context) {
		return getSubPath(context, "data");
	}

	private static String getSubPath(Context context, String name) {
		String path = getDefaultPath(context) + name + FS;
		makeDirs(path);
		return path;
	}

	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}

	public static void makeParentDirs(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	public static void createFileDir(String path) {
		makeDirs(path);
	}

	public static boolean isDirExist(String path) {
		return new File(path).isDirectory();
	}

	/**
	 * Deletes the folder and everything in it; true when nothing of it is left.
	 */
	public static boolean deleteFolder(File file) {
		FileDelete.RecursionDeleteFile(file);
		return !file.exists();
	}
}
