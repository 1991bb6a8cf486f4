/*
 * Stores and reads saved address rows for each user phone number in the local SQLite table
 * addressInfo, through one DBHelper kept in a static field that every method shares. Each
 * operation calls openDB for that helper and then obtains a database from it. Most methods close
 * that database in a finally block, so each later call obtains it again through the helper.
 * Inserts skip rows whose userTel, name and data type already exist. Reads return one page of rows
 * sorted by name.
 */
package android.jiuliudaijia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.jiuliudaijia.model.AddressInfo;

import java.util.ArrayList;
import java.util.List;

public class DbUtils {
	/**
	 * Helper created lazily by openDB and reused by every method here; closeDB closes it but
	 * leaves this field set, so openDB keeps returning the same instance.
	 */
	static DBHelper db = null;
	
	/**
	 * Creates the helper on the first call with database name da.db and version 1; later calls
	 * return that instance and ignore the Context passed in.
	 */
	public static DBHelper openDB(Context c)
	{
		if(db == null)
			db = new DBHelper(c,"da.db",null,1);
		return  db;
	}
	
	public static void closeDB()
	{
		if(db != null)
			db.close();
	}
	
	/**
	 * Returns true when the probe query runs and false when it throws; tableName is concatenated
	 * into the SQL, so it must be a bare table identifier.
	 */
	public static boolean tableExist(Context c,String tableName)
	{
		Cursor cursor = null; 
		Boolean result = false;
		DBHelper help = openDB(c); 
		SQLiteDatabase db = help.getReadableDatabase(); 
		try{ 
			// the query returns no rows and only fails when the table does not exist
			String sql = "select 1 from " + tableName +" where 1=2 ";
			cursor = db.rawQuery(sql, null);
			result = true; 
		}catch(Exception e){ 
			e.printStackTrace();
		} 
		finally{ 
			if(cursor!=null){ 
				cursor.close(); 
			} 
			if(db != null)
				db.close(); 
		}
		return result;
	}

	/**
	 * Adds ai for userTel only when no row has the same userTel, name and data type, so repeated
	 * calls with one entry store it once; a null ai does nothing. This method leaves the database
	 * open, and insert errors propagate to the caller.
	 */
	public static void insertAddressInfo(Context c,AddressInfo ai,String userTel) throws Exception
	{
	
			DBHelper help = openDB(c); 
			SQLiteDatabase db = help.getWritableDatabase(); 
			if(ai != null)
			{
				String sql = "select 1 from  addressInfo where userTel=? and name=?  and datatype=?";
				Cursor c1 = db.rawQuery(sql,new String[] { String.valueOf(userTel), String.valueOf(ai.getName()),
						String.valueOf(ai.getDataType()) });
				boolean found = c1.moveToNext();
				c1.close();
				if(!found)
				{
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("name", ai.getName());
					values.put("Address", ai.getAddress());
					values.put("Distance", ai.getDistance());
					values.put("Latitude", ai.getLatitude());
					values.put("Longitude", ai.getLongitude());
					values.put("Accuracy", ai.getAccuracy());
					values.put("DataType", ai.getDataType());
					values.put("userTel", userTel);
					db.insertOrThrow("addressInfo", null, values);
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}			
	}
	
	/**
	 * Deletes every row of one data type for userTel; a null dataType deletes nothing, and a null
	 * userTel becomes the text "null" through String.valueOf, so it matches only rows stored with
	 * that text.
	 */
	public static void removeAddressInfo(Context c,String dataType,String userTel) throws Exception
	{
		
		DBHelper help = openDB(c); 
		SQLiteDatabase db = help.getWritableDatabase(); 
		try{
			if(dataType != null)
			{
				String sql = "delete from  addressInfo where userTel=? and dataType =?";
				db.execSQL(sql, new Object[] { String.valueOf(userTel), dataType });
			}
		}finally
		{
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * Deletes the single row with this id; a null id is a no-op.
	 */
	public static void removeAddressInfo(Context c,Integer id) 
	{
		
		DBHelper help = openDB(c); 
		SQLiteDatabase db = help.getWritableDatabase(); 
		try{
			if(id != null)
			{
				String sql = "delete from  addressInfo where id=" + id  ;
				db.execSQL(sql);
			}
		}finally
		{
			if(db != null)
				db.close();
		}
	}
	 
	//获取常用地址
	public static List<AddressInfo> getAddressInfos(Context c,int pageIndex, int pageSize,String dataType,String userTel) 
	{
		DBHelper help = openDB(c); 
		SQLiteDatabase db = help.getWritableDatabase(); 
		Cursor cursor = null; 
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		try{ 
			String sql = "select id,name,address,latitude,longitude,accuracy,distance,dataType from  addressInfo where userTel=? and dataType=? order by name";
			// pageIndex counts from zero: pageIndex 2 with pageSize 10 gives Limit 10 Offset 20,
			// which is rows 21 to 30 in name order; a page with no matching rows yields an empty
			// list.
			sql += " Limit " + pageSize + " Offset " + pageIndex * pageSize;
			cursor = db.rawQuery(sql,new String[] { String.valueOf(userTel), String.valueOf(dataType) });
			while(cursor.moveToNext())
			{ 
				AddressInfo ai = new AddressInfo();
				// Column indexes follow the order of the select list above, so changing the
				// query's columns means changing these reads to match.
				ai.setId(cursor.getInt(0));
				ai.setName(cursor.getString(1));
				ai.setAddress(cursor.getString(2));
				ai.setLatitude(cursor.getDouble(3));
				ai.setLongitude(cursor.getDouble(4));
				ai.setAccuracy(cursor.getDouble(5));
				ai.setDistance(cursor.getString(6));
				ai.setDataType(cursor.getString(7));
				list.add(ai);
			} 
		}finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return list;
	}

	
}
