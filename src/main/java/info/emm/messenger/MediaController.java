package info.emm.messenger;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the application context and handler that IMClient hands to the media side.
 */
public class MediaController {
	/**
	 * Volatile, so a value set on one thread is seen by the others.
	 */
	private static volatile Context _applicationContext = null;
	private static volatile Handler _applicationHandler = null;

	public static void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	public static void setApplicationHandler(Handler handler) {
		_applicationHandler = handler;
	}
}
