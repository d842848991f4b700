/*
 * Wraps a SQLite table of LTV rows. Rows are inserted with the model's status and read back
 * through queryUnsentLogs oldest first, and readLog turns each into a model. Rows are deleted one
 * at a time by id or all at once. Query and write errors are logged and swallowed, so callers get
 * a null cursor or a skipped write instead of an exception.
 */
package jp.ralravex.smaad.advertiser.ltv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.ralravex.smaad.advertiser.ltv.state.LtvState;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.Column;
import jp.ralravex.smaad.util.sqlite.TableHelper;

public class LtvLogDatabase extends TableHelper {

    public LtvLogDatabase(final Context context) {
        super(context, "smaad.ltv.log.db", 1);
    }

    /**
     * Selects every column of the rows with status 0, ordered by ltvDate ascending, so sendLog
     * sends the oldest first. Returns null on failure.
     */
    public Cursor queryUnsentLogs() {
        try {
            return getReadableDatabase().query(
                    getTableName(),
                    null,
                    LtvLogColumn.STATUS.getName() + " = ?",
                    new String[] { "0" },
                    null,
                    null,
                    LtvLogColumn.LTV_DATE.getName() + " ASC");
        } catch (Exception e) {
            Logger.debug(e);
        }
        return null;
    }

    /**
     * Reads the cursor's current row without moving it. The id is copied so that deleteLog can
     * later target this exact row.
     */
    public LtvState readLog(final Cursor cursor) {
        final LtvState model = new LtvState();
        model.id = cursor.getLong(cursor.getColumnIndex(LtvLogColumn.ID.getName()));
        model.setScene(cursor.getString(cursor.getColumnIndex(LtvLogColumn.SCENE.getName())));
        model.setLtvDate(cursor.getLong(cursor.getColumnIndex(LtvLogColumn.LTV_DATE.getName())));
        model.setLtvCount(cursor.getInt(cursor.getColumnIndex(LtvLogColumn.LTV_COUNT.getName())));
        model.setStatus(cursor.getInt(cursor.getColumnIndex(LtvLogColumn.STATUS.getName())));
        return model;
    }

    public void insertLog(final LtvState model) {
        try {
            // toContentValues leaves out the id, so the stored row gets whatever id the table
            // assigns.
            getWritableDatabase().insert(getTableName(), null, toContentValues(model));
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    @Override
    protected String getTableName() {
        return "ltvLog";
    }

    @Override
    protected Column[] getColumns() {
        return LtvLogColumn.values();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes every row whatever its status; LtvSendCallback calls it when a response body starts
     * with "2".
     */
    public void clearLogs() {
        try {
            getWritableDatabase().delete(getTableName(), null, null);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    public void deleteLog(LtvState model) {
        try {
            getWritableDatabase().delete(getTableName(),
                    LtvLogColumn.ID.getName() + " = ?",
                    new String[] { String.valueOf(model.id) });
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    /**
     * Maps the four non-id fields to their column names; the model's id is left out.
     */
    public ContentValues toContentValues(LtvState model) {
        ContentValues values = new ContentValues();
        values.put(LtvLogColumn.SCENE.getName(), model.getScene());
        values.put(LtvLogColumn.LTV_DATE.getName(), model.getLtvDate());
        values.put(LtvLogColumn.LTV_COUNT.getName(), model.getLtvCount());
        values.put(LtvLogColumn.STATUS.getName(), model.getStatus());
        return values;
    }

}
