package netlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import netlib.constant.DataSqlDBConstant;

public class DataSQLiteOpenHelper extends SQLiteOpenHelper {

	public DataSQLiteOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DataSqlDBConstant.CREATE_TABLE);
	}

	/**
	 * The table only caches server answers, so an older one is dropped and made anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DataSqlDBConstant.DROP_TABLE);
		onCreate(db);
	}
}
