/*
 * Holds the cache table's name, its column names and the SQL statements built from them. The ?
 * placeholders are bound by the caller.
 */
package netlib.constant;

/**
 * The cache table: one value per key, with the TAG of the screen that saved it.
 */
public interface DataSqlDBConstant {
	public static final String TABLE_NAME = "data_cache";
	public static final String COLUMN_TAG = "cache_tag";
	public static final String COLUMN_KEY = "cache_key";
	public static final String COLUMN_VALUE = "cache_value";

	/**
	 * Because the key is UNIQUE, REPLACE_VALUE deletes any row with the same key before inserting,
	 * so each key has at most one row, and that row gets a new _id.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TAG + " TEXT, " + COLUMN_KEY + " TEXT UNIQUE, "
			+ COLUMN_VALUE + " TEXT)";
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	public static final String SELECT_VALUE = "SELECT " + COLUMN_VALUE
			+ " FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY + " = ?";
	public static final String REPLACE_VALUE = "REPLACE INTO " + TABLE_NAME
			+ " (" + COLUMN_TAG + ", " + COLUMN_KEY + ", " + COLUMN_VALUE
			+ ") VALUES (?, ?, ?)";
	public static final String DELETE_ALL = "DELETE FROM " + TABLE_NAME;
}
