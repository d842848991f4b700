/*
 * Stores daily conversion records in their own SQLite file and reads them back. Callers query the
 * unsent rows, turn each cursor row into a record with readRecord, and delete sent rows by id or
 * clear the table. Every database error is caught and logged, never thrown, so callers learn of a
 * failure only through a null cursor or an unchanged table.
 */
package jp.ralravex.smaad.advertiser.daily.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.ralravex.smaad.advertiser.daily.db.model.DailyConversionRecord;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.Column;
import jp.ralravex.smaad.util.sqlite.TableHelper;

public final class DailyLogDatabase extends TableHelper {

	public DailyLogDatabase(Context context) {
		// Database file name and schema version 1; onUpgrade does nothing, so raising this number
		// would not migrate existing rows.
		super(context, "smaad.daily.log.db", 1);
	}

	/**
	 * Returns rows with status 0 in ascending conversion-number order. It returns null if the
	 * query throws, so callers must check for null and must close the cursor.
	 */
	public Cursor getUnsentLogs() {
		Cursor cursor = null;
		try {
			cursor = this.getReadableDatabase().query(this.getTableName(), 
					null,
					DailyLogColumn.STATUS.getName() + " = ?",
					new String[] { "0" },
					null,
					null, 
					DailyLogColumn.CONVERSION_NUMBER.getName() + " ASC");
		} catch (Exception e) {
			Logger.debug(e);
		}
		return cursor;
	}
	
	public DailyConversionRecord readRecord(Cursor cursor) {
		DailyConversionRecord model = new DailyConversionRecord();
		// id is set directly rather than through a setter; deleteRecord later relies on it to find
		// the row.
		model.id = cursor.getLong(cursor.getColumnIndex(DailyLogColumn.ID.getName()));
		model.setConversionNumber(cursor.getInt(cursor.getColumnIndex(DailyLogColumn.CONVERSION_NUMBER.getName())));
		model.setConversionDate(cursor.getLong(cursor.getColumnIndex(DailyLogColumn.CONVERSION_DATE.getName())));
		model.setStatus(cursor.getInt(cursor.getColumnIndex(DailyLogColumn.STATUS.getName())));
		return model;
	}
	
	public void insertRecord(DailyConversionRecord model) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(getTableName(), null, toContentValues(model));
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	/**
	 * A null where clause deletes every row in the table.
	 */
	public void clearRecords() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(getTableName(), null, null);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	/**
	 * Only the row whose _id equals model.id is removed, so a model not read through readRecord
	 * keeps its default id and may match nothing.
	 */
	public void deleteRecord(DailyConversionRecord model) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(getTableName(), DailyLogColumn.ID.getName() + " = ?", new String[] {
					String.valueOf(model.id) 
					});
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	/**
	 * Leaves out _id, so an insert never takes the row key from the model.
	 */
	public ContentValues toContentValues(DailyConversionRecord model) {
		ContentValues values = new ContentValues();
		{
			values.put(DailyLogColumn.CONVERSION_NUMBER.getName(), model.getConversionNumber());
			values.put(DailyLogColumn.CONVERSION_DATE.getName(), model.getConversionDate());
			values.put(DailyLogColumn.STATUS.getName(), model.getStatus());
		}
		return values;
	}

	@Override
	protected String getTableName() {
		return "dailyConversionLog";
	}

	@Override
	protected Column[] getColumns() {
		return DailyLogColumn.values();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
