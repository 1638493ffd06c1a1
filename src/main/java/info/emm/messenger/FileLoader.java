/*
 * Builds a multipart POST with the file under "file", sends it through one shared AsyncHttpClient
 * carrying IMClient's cookie store, and turns the client's callbacks into NotificationCenter
 * events keyed by the file's path, so listeners match each event to its upload by path.
 */
package info.emm.messenger;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

/**
 * Uploads files to the server's uploadfile address with the login's session cookie, posting
 * 10008 (path, progress) while sending, then 10006 (path, the server's answer) or 10007 (path).
 */
public class FileLoader {
	private static volatile Context _applicationContext = null;
	private static final FileLoader Instance = new FileLoader();
	private final AsyncHttpClient client = new AsyncHttpClient();

	public static void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	public static FileLoader getInstance() {
		return Instance;
	}

	public void uploadFile(final String path) {
		RequestParams params = new RequestParams();
		// A file that cannot be opened posts 10007 at once and sends nothing.
		try {
			params.put("file", new File(path));
		} catch (Exception e) {
			FileLog.e("emm", e);
			NotificationCenter.getInstance().postNotificationName(10007, path);
			return;
		}
		// Set on each upload so the request carries the login's current cookies.
		client.setCookieStore(IMClient.myCookieStore);
		client.post(IMClient.getInstance().getUploadFileAddress(), params, new AsyncHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Percent as a float: 2500 of 10000 bytes gives 25.0; an unknown or zero total
				// gives 0 instead of Infinity or NaN.
				NotificationCenter.getInstance().postNotificationName(10008, path, totalSize > 0 ? bytesWritten * 100f / totalSize : 0f);
			}

			@Override
			public void onSuccess(String response) {
				NotificationCenter.getInstance().postNotificationName(10006, path, response.trim());
			}

			@Override
			public void onFailure(Throwable error, String content) {
				FileLog.e("emm", error);
				NotificationCenter.getInstance().postNotificationName(10007, path);
			}
		});
	}
}
