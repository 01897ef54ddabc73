/*
 * Opens the local qfzs.db database and, when it is first created, defines a single user table. The
 * table's keyID primary key lets MainActivity keep one logged-in user by replacing keyID 1.
 */
package com.example.qfzs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * 本地数据库qfzs.db帮助类，保存登录用户信息
 */
public class MySqlHelper extends SQLiteOpenHelper {

	/**
	 * Each caller in these files passes "qfzs.db" and version 1, so they all open the same
	 * database.
	 */
	public MySqlHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建用户表
		db.execSQL("create table user(keyID integer primary key, username text, nickname text, number text, position text, department text, telephone text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//只有版本1，无需升级
	}

}
