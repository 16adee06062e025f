package com.weldenia.kangzhanguan.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads the app's raw texts, the unpacked packages' json files and drawable ids by name.
 */
public class ResourceUtil {
	private static ResourceUtil instance;
	private Context context;

	private ResourceUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ResourceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceUtil(context);
		}
		return instance;
	}

	/**
	 * The raw resource as UTF-8 text, or null when it cannot be read.
	 */
	public String readTextFileFromRawResourceId(Context context, int resourceId) {
		try {
			return readStream(context.getResources().openRawResource(resourceId));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses <path>/<id>.json of an unpacked package; null when the file cannot be read.
	 */
	public Map<String, Object> readMap(Context context, String path, String id) {
		try {
			String json = readStream(new FileInputStream(new File(path, id + ".json")));
			return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
			}.getType());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The id of the drawable with this name, 0 when there is none.
	 */
	public int getDrawableId(String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
