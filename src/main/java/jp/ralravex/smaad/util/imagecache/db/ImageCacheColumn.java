/*
 * Defines the imagecache table's columns, each with its SQL name, its SQL type and whether
 * TableHelper should index it.
 */
package jp.ralravex.smaad.util.imagecache.db;

import jp.ralravex.smaad.util.sqlite.Column;

public enum ImageCacheColumn implements Column {
	/**
	 * TableHelper skips any column named _id, so this indexed flag never produces an index.
	 */
	ID("_id","INTEGER",true),
	URL("url","TEXT",true),
	EXPIRES("expires","INTEGER",false);
	private String columnName;
	private String columnType;
	private boolean indexed;
	ImageCacheColumn(String columnName,String columnType,boolean indexed){
		this.columnName=columnName;
		this.columnType=columnType;
		this.indexed=indexed;
	}
	@Override
	public String getName(){
		return columnName;
	}

	@Override
	public String getType(){
		return columnType;
	}

	@Override
	public boolean isIndexed(){
		return indexed;
	}
}
