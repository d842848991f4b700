/*
 * Opens a local SQLite database holding one table, status_notification, and runs raw SQL against
 * it. The constructor opens the writable connection that query, exec and close all share, and the
 * table is created the first time the file is opened.
 */
package jp.ne.obbelor.framework.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBへのI/Fを提供するクラス
 */
public class AFSQLite extends SQLiteOpenHelper {
	/** SQLite ファイル名 */
	private static final String DB_NAME	   = "jp_ne_obbelor.sqlite";
	/** SQLite バージョン */
	private static final int    DB_VERSION = 2;

	private SQLiteDatabase _db;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public AFSQLite(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here means onCreate or onUpgrade runs during construction rather than on the
		// first query.
		_db = getWritableDatabase();
	}

	/**
	 * テーブルが作成されていないときに呼ばれるコールバック
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = 
			"create table status_notification " +
			"(" +
				"tag text not null default '' primary key, " +
				"msg text not null default '', " +
				"trigger_ms integer not null default 0, " +
				"request_code integer not null default 0 " +
			");";
		db.execSQL(sql);
	}

	/**
	 * DBのバージョンが変更された時に呼ばれるコールバック
	 * @param db
	 * @param oldVersion 
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// 無条件でテーブルを破棄し
		sql = "drop table status_notification;";
		db.execSQL(sql);
		// 再作成します
		onCreate(db);
	}

	/**
	 * queryの実行
	 * @param sql
	 * @return Cursor 結果が無い場合はnull
	 */
	public Cursor query(String sql) {
		// A missing semicolon is appended, so "select * from status_notification " becomes "select
		// * from status_notification;".
		String s = sql.trim();
		if (!s.endsWith(";")) {
			s += ";";
		}
		Cursor cursor = _db.rawQuery(s, null);
		// An empty result yields null. A non-null cursor is already positioned on its first row,
		// and the caller must close it.
		if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * execの実行
	 * @param sql create table/insert/update/delete文などexec(queryじゃないほう)にのみ投げる事が出来る
	 */
	public void exec(String sql) {
		String s = sql.trim();
		if (!s.endsWith(";")) {
			s += ";";
		}
		_db.execSQL(s);
	}

	/**
	 * インスタンスのクローズ
	 */
	@Override
	public void close() {
		_db.close();
	}
}
