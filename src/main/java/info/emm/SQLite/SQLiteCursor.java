/*
 * Wraps an Android Cursor: callers call next until it returns false, read typed values from the
 * current row, then dispose.
 */
package info.emm.SQLite;

import android.database.Cursor;

/**
 * The rows of a query, read column by column (0-based).
 */
public class SQLiteCursor {
	private final Cursor cursor;

	SQLiteCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * The cursor starts before the first row, so the first call moves to row 0.
	 */
	public boolean next() {
		return cursor.moveToNext();
	}

	public int intValue(int column) {
		return cursor.getInt(column);
	}

	public long longValue(int column) {
		return cursor.getLong(column);
	}

	public double doubleValue(int column) {
		return cursor.getDouble(column);
	}

	public String stringValue(int column) {
		return cursor.getString(column);
	}

	public byte[] byteArrayValue(int column) {
		return cursor.getBlob(column);
	}

	public void dispose() {
		cursor.close();
	}
}
