/*
 * Compile errors surface from the constructor as SQLiteException; after binding, step runs the
 * statement, requery clears its bindings so it can be bound and stepped again, and dispose
 * releases it.
 */
package info.emm.SQLite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.nio.ByteBuffer;

/**
 * A statement with 1-based bound values. A statement that returns rows (a SELECT or a PRAGMA)
 * steps through a query, any other through Android's SQLiteStatement.
 */
public class SQLitePreparedStatement {
	private final SQLiteDatabase database;
	private final String sql;
	private final SQLiteStatement statement;

	SQLitePreparedStatement(SQLiteDatabase database, String sql) throws SQLiteException {
		this.database = database;
		this.sql = sql;
		int type = DatabaseUtils.getSqlStatementType(sql);
		try {
			// Compiling here makes a bad statement fail at creation, wrapped as SQLiteException,
			// not at step.
			statement = type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA ? null : database.db.compileStatement(sql);
		} catch (RuntimeException e) {
			throw new SQLiteException(e);
		}
	}

	public void requery() {
		if (statement != null) {
			statement.clearBindings();
		}
	}

	public int step() throws SQLiteException {
		try {
			if (statement == null) {
				Cursor cursor = database.db.rawQuery(sql, null);
				// moveToFirst makes the query actually run; its rows are discarded and the cursor
				// closed at once.
				cursor.moveToFirst();
				cursor.close();
			} else {
				statement.execute();
			}
			// 0 is returned on each run that does not throw.
			return 0;
		} catch (RuntimeException e) {
			throw new SQLiteException(e);
		}
	}

	public SQLitePreparedStatement stepThis() throws SQLiteException {
		step();
		return this;
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindInteger(int index, int value) {
		statement.bindLong(index, value);
	}

	public void bindDouble(int index, double value) {
		statement.bindDouble(index, value);
	}

	public void bindByteBuffer(int index, ByteBuffer buffer) {
		// Copies from index 0 up to the limit through a duplicate, so the caller's position is
		// left alone; a buffer with limit 12 and position 12 still binds all 12 bytes.
		byte[] bytes = new byte[buffer.limit()];
		buffer.duplicate().position(0).get(bytes);
		statement.bindBlob(index, bytes);
	}

	public void dispose() {
		if (statement != null) {
			statement.close();
		}
	}
}
