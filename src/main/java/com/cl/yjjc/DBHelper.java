/*
 * Static wrappers over SQLiteDatabase that turn exceptions into return values: execute reports
 * false on any error, and query returns null.
 */
package com.cl.yjjc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
	public static boolean execute(SQLiteDatabase db,String sql){
		boolean success=true;
		try
		{
			db.execSQL(sql);
		}catch(Exception ex){
			success=false;
		}
		return success;
	}
	
	public static boolean execute(SQLiteDatabase db,String sql,Object[] args){
		boolean success=true;
		try
		{
			db.execSQL(sql,args);
		}catch(Exception ex){
			success=false;
		}
		return success;
	}
	
	/**
	 * A null cursor makes the callers' moveToFirst throw, and their catch blocks turn that into
	 * null or zero.
	 */
	public static android.database.Cursor query(SQLiteDatabase db,String sql,String[] selectionArgs){
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql, selectionArgs);
		}catch(Exception ex)
		{
		}
		return cursor;
	}
}
