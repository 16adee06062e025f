/*
 * Writes a bitmap, or a drawable decoded by id, to a PNG in the folder LibIOUtil.getImagePath
 * gives and returns the file's absolute path. A single shared instance holds the application
 * context.
 */
package com.weldenia.kangzhanguan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import netlib.util.LibIOUtil;

/**
 * Writes images as PNG files into the image folder, e.g. for sharing.
 */
public class SaveResourceImgToSDCardUtil {
	private static SaveResourceImgToSDCardUtil instance;
	private Context context;

	private SaveResourceImgToSDCardUtil(Context context) {
		// The application context is kept instead of the caller's, so the long-lived singleton
		// holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized SaveResourceImgToSDCardUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SaveResourceImgToSDCardUtil(context);
		}
		return instance;
	}

	public String saveBitmap(int drawableId, String name) {
		// Decodes the drawable at full size, with no sampling, before writing it.
		return saveBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), name);
	}

	/**
	 * The written file's path, or null when it cannot be written.
	 */
	public String saveBitmap(Bitmap bitmap, String name) {
		// Folder and name are joined as plain strings, so the folder path must end with its own
		// separator. An existing file of the same name is overwritten.
		File file = new File(LibIOUtil.getImagePath(context) + name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
