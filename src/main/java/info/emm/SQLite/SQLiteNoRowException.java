package info.emm.SQLite;

/**
 * When a query returns no rows
 *
 */
public class SQLiteNoRowException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 4098095358028103112L;
}
