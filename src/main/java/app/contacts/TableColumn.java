/*
 * Plain holder for one table column: position, SQL type, name.
 */
package app.contacts;

public final class TableColumn {
	public int position;
	public String columnType;
	public String columnName;
}
