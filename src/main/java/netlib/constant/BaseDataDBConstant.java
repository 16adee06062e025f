/*
 * Names and versions the SQLite database used as the data cache.
 */
package netlib.constant;

public interface BaseDataDBConstant {
	/* 缓存数据库名称 */
	public static final String DATABASE_NAME = "sx_museum_cache_data.db";

	/* 数据库的版本号 */
	public static final int DB_VERSION = 2;

}
