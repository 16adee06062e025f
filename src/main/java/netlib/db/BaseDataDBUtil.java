/*
 * Opens the cache database through the helper field inherited from BaseDBUtil. The constructor
 * calls initDataInConStructors, which sets that helper to a DataSQLiteOpenHelper for the name and
 * version in BaseDataDBConstant.
 */
package netlib.db;

import android.content.Context;

import netlib.constant.BaseDataDBConstant;
import netlib.constant.DataSqlDBConstant;

/**
 * 缓存数据库的操作类
 * 
 */
public class BaseDataDBUtil extends BaseDBUtil implements DataSqlDBConstant {
	protected Context context;

	public BaseDataDBUtil(Context context) {
		initDataInConStructors(context);
	}

	@Override
	protected void initDataInConStructors(Context context) {
		super.autogenDBOpenHelper = new DataSQLiteOpenHelper(context,
				BaseDataDBConstant.DATABASE_NAME, BaseDataDBConstant.DB_VERSION);
	}

}
