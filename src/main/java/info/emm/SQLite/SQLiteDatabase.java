/*
 * Opens or creates the database file and wraps Android's calls, turning runtime SQLite errors from
 * queries into the checked SQLiteException; prepared statements reach the database through the db
 * field.
 */
package info.emm.SQLite;

import android.content.Context;

/**
 * One SQLite database file, over Android's own SQLite.
 */
public class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase db;

	public SQLiteDatabase(String fileName, Context context) {
		db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(fileName, null);
	}

	public SQLitePreparedStatement executeFast(String sql) throws SQLiteException {
		return new SQLitePreparedStatement(this, sql);
	}

	public SQLiteCursor queryFinalized(String sql, String... args) throws SQLiteException {
		try {
			return new SQLiteCursor(db.rawQuery(sql, args));
		} catch (RuntimeException e) {
			throw new SQLiteException(e);
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Marking success before ending keeps the changes; rollbackTransaction ends without that mark,
	 * so its changes are discarded.
	 */
	public void commitTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void rollbackTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}
}
