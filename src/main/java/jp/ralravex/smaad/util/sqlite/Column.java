/*
 * Describes one table column for TableHelper: its SQL name, its SQL type and whether it gets an
 * index.
 */
package jp.ralravex.smaad.util.sqlite;

public interface Column {
	public String getName();
	public String getType();
	public boolean isIndexed();
}
