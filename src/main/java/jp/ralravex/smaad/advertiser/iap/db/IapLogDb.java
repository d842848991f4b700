/*
 * Stores IAP conversion logs in their own SQLite table, using this package's LogColumn set, and
 * maps rows to and from PurchaseLog, keeping a purchase's count in the conversionNumber column.
 * SPIAPManager.sendLog drives it: queryUnsent lists the status-0 rows, readModel builds each one,
 * and delete or deleteAll remove rows according to the server reply. Each database call catches
 * and logs its exception. Failures therefore leave the table unchanged and reach the caller only
 * as a null cursor.
 */
package jp.ralravex.smaad.advertiser.iap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.ralravex.smaad.advertiser.iap.purchase.PurchaseLog;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.Column;
import jp.ralravex.smaad.util.sqlite.TableHelper;

public class IapLogDb extends TableHelper {

	public IapLogDb(Context context) {
		super(context, "smaad.iap.log.db", 1);
	}

	@Override
	protected String getTableName() {
		return "iapConversionLog";
	}

	@Override
	protected Column[] getColumns() {
		return LogColumn.values();
	}

	/**
	 * Returns null if the query throws; sendLog checks for that and closes the cursor itself. Rows
	 * come back in ascending count order, so count 1 is sent before count 3.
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
	 * Reads the current row without moving the cursor. The id read here is what delete later
	 * matches on.
	 */
	public PurchaseLog readModel(Cursor c) {
		PurchaseLog model = new PurchaseLog();
		model.id = c.getLong(c.getColumnIndex(LogColumn.ID.getName()));
		model.setCount(c.getInt(c.getColumnIndex(LogColumn.CONVERSION_NUMBER.getName())));
		model.setDate(c.getLong(c.getColumnIndex(LogColumn.CONVERSION_DATE.getName())));
		model.setStatus(c.getInt(c.getColumnIndex(LogColumn.STATUS.getName())));
		return model;
	}

	public void insert(PurchaseLog model) {
		try {
			getWritableDatabase().insert(
					getTableName(),
					null,
					this.toContentValues(model));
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
	public void delete(PurchaseLog model) {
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
	 * The id is not written, and the count goes into the conversionNumber column.
	 */
	public ContentValues toContentValues(PurchaseLog model) {
		ContentValues values = new ContentValues();
		values.put(LogColumn.CONVERSION_NUMBER.getName(), model.getCount());
		values.put(LogColumn.CONVERSION_DATE.getName(), model.getDate());
		values.put(LogColumn.STATUS.getName(), model.getStatus());
		return values;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
