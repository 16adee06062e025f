package netlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database utility whose subclass builds its open helper.
 */
public abstract class BaseDBUtil {
	protected SQLiteOpenHelper autogenDBOpenHelper;

	protected abstract void initDataInConStructors(Context context);
}
