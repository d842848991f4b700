/*
 * Stores frequency-billing conversion logs in their own SQLite table, using the columns from
 * LogColumn, and maps rows to and from ConversionLog. queryUnsent hands out a cursor over the
 * status-0 rows in conversionNumber order. readModel turns the current row into a model, and
 * delete later removes that row by the id read back. The query and every write catch and log their
 * exceptions instead of throwing, so a failed operation leaves the table as it was.
 */
package jp.ralravex.smaad.advertiser.frequency.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.ralravex.smaad.advertiser.frequency.db.model.ConversionLog;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.Column;
import jp.ralravex.smaad.util.sqlite.TableHelper;

/**
 * 
 * 成果ログのテーブルヘルパークラスです。
 *
 */
public final class FrequencyLogDb extends TableHelper {

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 */
	public FrequencyLogDb(Context context) {
		super(context, "smaad.frequency.log.db", 1);
	}

	@Override
	protected String getTableName() {
		return "frequencyConversionLog";
	}

	@Override
	protected Column[] getColumns() {
		return LogColumn.values();
	}

	/**
	 * Returns null if the query throws, so callers must check for null and close any cursor they
	 * receive. Rows with status 0 are the ones treated as unsent. Ordering by conversionNumber
	 * ascending means a row numbered 2 comes before one numbered 5.
	 */
	public Cursor queryUnsent() {
		Cursor c = null;
		try {
			c = getReadableDatabase().query(
					getTableName(),
					null,
					LogColumn.STATUS.getName() + " = ?",
					new String[] {
						"0",
					},
					null,
					null,
					LogColumn.CONVERSION_NUMBER.getName() + " ASC");
		} catch (Exception e) {
			Logger.debug(e);
		}
		return c;
	}

	/**
	 * Reads only the row the cursor currently points at and does not move the cursor. The id is
	 * copied so that delete can later match the same row.
	 */
	public ConversionLog readModel(Cursor c) {
		ConversionLog model = new ConversionLog();
		model.id = c.getLong(c.getColumnIndex(LogColumn.ID.getName()));
		model.setConversionNumber(c.getInt(c.getColumnIndex(LogColumn.CONVERSION_NUMBER.getName())));
		model.setConversionDate(c.getLong(c.getColumnIndex(LogColumn.CONVERSION_DATE.getName())));
		model.setStatus(c.getInt(c.getColumnIndex(LogColumn.STATUS.getName())));
		return model;
	}

	public void insert(ConversionLog model) {
		try {
			getWritableDatabase().insert(
					getTableName(),
					null,
					toContentValues(model));
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	public void deleteAll() {
		try {
			getWritableDatabase().delete(
					getTableName(),
					null,
					null);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	/**
	 * Removes only the row whose _id equals the model's id, as filled in by readModel.
	 */
	public void delete(ConversionLog model) {
		try {
			getWritableDatabase().delete(
					getTableName(),
					LogColumn.ID.getName() + " = ?",
					new String[] {
						String.valueOf(model.id),
					});
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	/**
	 * The id is left out, so insert never writes _id itself; only the number, date and status are
	 * stored.
	 */
	public ContentValues toContentValues(ConversionLog model) {
		ContentValues values = new ContentValues();
		values.put(LogColumn.CONVERSION_NUMBER.getName(), model.getConversionNumber());
		values.put(LogColumn.CONVERSION_DATE.getName(), model.getConversionDate());
		values.put(LogColumn.STATUS.getName(), model.getStatus());
		return values;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
