/*
 * Forwards debug and error lines to android.util.Log; the throwable variant logs an empty message
 * with the stack trace. The setters store context and handler in volatile fields so other threads
 * see them.
 */
package info.emm.messenger;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * The SDK's log: every line goes to Android's log under the caller's tag.
 */
public class FileLog {
	private static volatile Context _applicationContext = null;
	private static volatile Handler _applicationHandler = null;

	public static void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	public static void setApplicationHandler(Handler handler) {
		_applicationHandler = handler;
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, "", e);
	}
}
