package info.emm.SQLite;

/**
 * A statement or query that SQLite refused.
 */
public class SQLiteException extends Exception {
	private static final long serialVersionUID = -2398298479089615621L;

	/**
	 * Carries the RuntimeException from Android's SQLite as the cause.
	 */
	public SQLiteException(Throwable cause) {
		super(cause);
	}
}
