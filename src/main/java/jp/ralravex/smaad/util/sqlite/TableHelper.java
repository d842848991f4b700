/*
 * Base SQLiteOpenHelper that builds its table schema from the Column array a subclass returns.
 * onCreate runs the CREATE TABLE statement from createTableSql and then each statement from
 * createIndexSql. Two static helpers close helpers and cursors without throwing.
 */
package jp.ralravex.smaad.util.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.ralravex.smaad.util.Logger;

public abstract class TableHelper extends SQLiteOpenHelper {
	protected TableHelper(Context context, String databaseName, int version) {
		super(context, databaseName, null, version);
	}

	public static void closeQuietly(TableHelper db) {
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
		}
	}
	public static void closeCursor(Cursor c) {
		try {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	protected abstract String getTableName();

	/**
	 * @return 取得対象のカラムenum定数。
	 */
	protected abstract Column[] getColumns();

	/**
	 * The _id primary key is always written first, and any column named _id is skipped. For
	 * ImageCacheColumn this gives CREATE TABLE IF NOT EXISTS imagecache (_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT, url TEXT, expires INTEGER). A null array returns null.
	 */
	protected String createTableSql() {
		String sql = null;
		final Column[] columns = getColumns();
		if (columns != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(getTableName());
			sb.append(" (");
			sb.append("_id");
			sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			Column col;
			for (int i = 0; i < columns.length; i++) {
				col = columns[i];
				if (col.getName().equals("_id")) {
					continue;
				}
				sb.append(", ");
				sb.append(col.getName());
				sb.append(" ");
				sb.append(col.getType());
			}
			sb.append(")");
			sql = sb.toString();
		}
		return sql;
	}

	/**
	 * A first pass counts the indexed columns other than _id so the array has exactly that length,
	 * and the second pass fills it. For imagecache only url qualifies, which gives one statement
	 * creating IDX_imagecache_url.
	 */
	protected String[] createIndexSql() {
		String[] sql = null;
		final Column[] columns = getColumns();
		if (columns != null) {
			Column col;
			int count = 0;
			for (int i = 0; i < columns.length; i++) {
				col = columns[i];
				if (col.getName().equals("_id")) {
					continue;
				}
				if (col.isIndexed()) {
					count++;
				}
			}
			if (count == 0) {
				sql = new String[0];
			} else {
				sql = new String[count];
				int idx = 0;
				for (int i = 0; i < columns.length; i++) {
					col = columns[i];
					if (col.getName().equals("_id")) {
						continue;
					}
					if (col.isIndexed()) {
						sql[idx++] = "CREATE INDEX IF NOT EXISTS IDX_" + getTableName() + "_" + col.getName() + " ON " + getTableName() + "(" + col.getName() + ")";
					}
				}
			}
		}
		return sql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String tbl = createTableSql();
		try {
			db.execSQL(tbl);
		} catch (Exception e) {
			Logger.debug(e);
		}
		final String[] idx = createIndexSql();
		// All index statements share one try, so the first one that fails stops the rest.
		try {
			for (int i = 0; i < idx.length; i++) {
				db.execSQL(idx[i]);
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
