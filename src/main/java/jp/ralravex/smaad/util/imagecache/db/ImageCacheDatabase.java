/*
 * SQLite helper for the imagecache table in the file smaad.imagecache.log.db at schema version 1,
 * with creation inherited from TableHelper using ImageCacheColumn.
 */
package jp.ralravex.smaad.util.imagecache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.ralravex.smaad.util.sqlite.Column;
import jp.ralravex.smaad.util.sqlite.TableHelper;

public class ImageCacheDatabase extends TableHelper {
	public ImageCacheDatabase(Context context){
		super(context, "smaad.imagecache.log.db",1);
	}

	/**
	 * A null where clause deletes every row.
	 */
	public void clear(){
		getWritableDatabase().delete(getTableName(), null, null);
	}

	@Override
	protected String getTableName() {
		return "imagecache";
	}

	@Override
	protected Column[] getColumns() {
		return ImageCacheColumn.values();
	}

	/**
	 * Empty, so raising the version leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
