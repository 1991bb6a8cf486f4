/*
 * Opens the local SQLite database and creates the addressInfo table of search-history places, one
 * row per place tagged with a data type and the user's phone.
 */
package android.jiuliudaijia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：地点搜索历史 addressInfo
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * File name and version come from the caller, so every caller must pass the same ones to reach
	 * this table.
	 */
	public DBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists addressInfo ("
				+ "id integer primary key autoincrement, name text, address text,"
				+ " latitude real, longitude real, accuracy real, distance text,"
				+ " dataType text, userTel text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
