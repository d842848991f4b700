/*
 * Lists the LTV log table's columns with their SQLite type and whether each is indexed;
 * LtvLogDatabase.getColumns returns them as the table's schema.
 */
package jp.ralravex.smaad.advertiser.ltv.db;

import jp.ralravex.smaad.util.sqlite.Column;

public enum LtvLogColumn implements Column {

    ID("_id", "INTEGER", true),

    /**
     * Holds scene text such as "ltv1"; SQLite type affinity keeps non-numeric text as text in an
     * INTEGER column, and readLog reads it with getString.
     */
    SCENE("scene", "INTEGER", true),

    LTV_DATE("ltvDate", "INTEGER", true),

    LTV_COUNT("ltvCount", "INTEGER", false),

    /**
     * SQLiteではboolean型が存在しない<br>
     * <br>
     * 0: 未送信
     */
    STATUS("status", "INTEGER", true);

    private String columnName;

    private String columnType;

    private boolean indexed;

    private LtvLogColumn(final String name, final String type, final boolean indexed) {
        this.columnName = name;
        this.columnType = type;
        this.indexed = indexed;
    }

    @Override
    public String getName() {
        return this.columnName;
    }

    @Override
    public String getType() {
        return this.columnType;
    }

    @Override
    public boolean isIndexed() {
        return indexed;
    }
}
