/*
 * Lists the four columns of the daily conversion log table, giving each its SQLite name, its
 * SQLite type and an indexed flag; the table helper reads them through the Column interface.
 */
package jp.ralravex.smaad.advertiser.daily.db;

import jp.ralravex.smaad.util.sqlite.Column;

public enum DailyLogColumn implements Column {
	/**
	 * The row key that deleteRecord matches on; toContentValues never writes it.
	 */
	ID("_id", "INTEGER", true),
	CONVERSION_NUMBER("conversionNumber", "INTEGER", true),
	CONVERSION_DATE("conversionDate", "INTEGER", true),
	STATUS("status", "INTEGER", true);
	
	private String columnName;
	private String columnType;
	private boolean indexed;
	
	private DailyLogColumn(String columnName, String columnType, boolean indexed) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.indexed = indexed;
	}

	@Override
	public String getName() {
		return columnName;
	}

	@Override
	public String getType() {
		return columnType;
	}
	
	@Override
	public boolean isIndexed() {
		return indexed;
	}
}
