package netlib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * The cache of server answers: one value per key.
 */
public class DataDBUtil extends BaseDataDBUtil {
	private static DataDBUtil instance;

	private DataDBUtil(Context context) {
		super(context);
		this.context = context;
	}

	public static synchronized DataDBUtil getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DataDBUtil(app);
		}
		return instance;
	}

	/**
	 * @return the value saved under key, or null
	 */
	public synchronized String getList(String TAG, String key) {
		Cursor cursor = autogenDBOpenHelper.getReadableDatabase().rawQuery(
				SELECT_VALUE, new String[] { key });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Saves value under key, replacing an older value.
	 */
	public synchronized void saveList(String TAG, String key, String value) {
		autogenDBOpenHelper.getWritableDatabase().execSQL(REPLACE_VALUE,
				new Object[] { TAG, key, value });
	}

	/**
	 * @return true when the cache was emptied
	 */
	public synchronized boolean cleanList() {
		try {
			autogenDBOpenHelper.getWritableDatabase().execSQL(DELETE_ALL);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
