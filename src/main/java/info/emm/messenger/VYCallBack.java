package info.emm.messenger;

/**
 * Callback for the result of an operation.
 */
public interface VYCallBack
{
	/**
	 * Negative codes passed to onError.
	 */
	int ERROR_EXCEPTION_NONETWORK_ERROR = -10000;
	int ERROR_EXCEPTION_SESSION_EXPIRED = -10001;
	int ERROR_EXCEPTION_INCORRECT_ACCOUNT = -10002;
	int ERROR_EXCEPTION_INCORRECT_PASSWORD = -10003;
	int ERROR_EXCEPTION_ACCOUNT_NOT_ACTIVI=-10004;
	int ACCOUNT_HAS_BEEN_FROZEN=-10005;
	int TWO_LEVEL_DOMAIN_NAME_ERROR=-10006;
	int COMPANY_DOES_NOT_HAVE_THIS_USER=-10007;

	/**
	 * A field in an interface is implicitly static final, so this is always null.
	 */
	public Object data = null;

	/**
	 * Indicates if the operation was done successfully
	 */
	public void onSuccess();

	/**
	 * Indicates if the operation was done unsuccessfully
	 * 
	 * @param error
	 *            Error code
	 */
	public void onError(int error);

}
