package info.emm.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Shared state and helpers of the SDK: the stage queue, the server time offset, the login flag,
 * hashing, ids, and the files kept in the SDK's own folder.
 */
public class Utilities {
	private static volatile Context _applicationContext = null;
	private static volatile Handler _applicationHandler = null;
	/**
	 * Started at class load and shared by the whole SDK; the work posted to it runs one at a time.
	 */
	public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
	/** Server time less local time, in seconds. */
	public static volatile int timeDifference = 0;
	public static volatile boolean clientActivated = false;
	private static long lastMessageId = 0;

	public static void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	public static void setApplicationHandler(Handler handler) {
		_applicationHandler = handler;
	}

	public static void RunOnUIThread(Runnable runnable) {
		// setApplicationHandler must have been called first. The runnable runs on that handler's
		// thread.
		_applicationHandler.post(runnable);
	}

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255, so negative bytes also print as two digits; the result is
				// 32 hex chars.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			FileLog.e("emm", e);
			// Null, never an exception, when hashing fails.
			return null;
		}
	}

	public static String getDeviceID() {
		String id = Settings.Secure.getString(_applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty string when the system has no Android ID.
		return id == null ? "" : id;
	}

	/** Unique and increasing, also across restarts: message pages are cut by mid. */
	public static synchronized long generateMessageId() {
		// Microseconds of the clock, or one more than the last id if the clock has not moved on or
		// went back. For example, two calls at 5 ms give 5000 and 5001.
		lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis() * 1000);
		return lastMessageId;
	}

	/** The server's time in seconds. */
	public static int getCurrentTime() {
		// Local time is cut to whole seconds before the offset is added.
		return (int) (System.currentTimeMillis() / 1000) + timeDifference;
	}

	public static File getSystemDir() {
		File dir = new File(_applicationContext.getFilesDir(), "emm");
		// Creates the folder when missing; the result is not checked.
		dir.mkdirs();
		return dir;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static void BytesWriteToFile(String dir, String fileName, byte[] data) {
		// Replaces any existing file of that name. An IO error is only logged.
		try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
			out.write(data);
		} catch (IOException e) {
			FileLog.e("emm", e);
		}
	}

	/** A new file in the SDK's folder holding the bytes. */
	public static File getFileFromBytes(byte[] data) {
		// Always named .jpg, whatever the bytes hold.
		File file = new File(getSystemDir(), getUUID() + ".jpg");
		BytesWriteToFile(file.getParent(), file.getName(), data);
		return file;
	}

	public static byte[] readFileBytesPath(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			FileLog.e("emm", e);
			return null;
		}
	}

	/** Decodes the image, halving it while scale is set and it is larger than maxWidth x maxHeight. */
	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, boolean scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while halving again still reaches the maximum. For example, 1600x1000
		// with a maximum of 400x400 gives sample 4, which decodes 400x250.
		while (scale && (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Scales the bitmap down to fit maxWidth x maxHeight and saves it as a JPEG in the SDK's folder. */
	public static MQ.PhotoSize scaleAndSaveImage(Bitmap bitmap, int maxWidth, int maxHeight, int quality, boolean cache) {
		if (bitmap == null) {
			return null;
		}
		// The ratio is at least 1, so small bitmaps are never enlarged. For example, 1600x1000
		// into 800x800 gives ratio 2, which is 800x500.
		float ratio = Math.max(1, Math.max(bitmap.getWidth() / (float) maxWidth, bitmap.getHeight() / (float) maxHeight));
		// At least one pixel per side, even for very thin images.
		int w = Math.max(1, (int) (bitmap.getWidth() / ratio));
		int h = Math.max(1, (int) (bitmap.getHeight() / ratio));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		MQ.PhotoSize size = new MQ.PhotoSize();
		size.filename = getUUID() + ".jpg";
		File file = new File(getSystemDir(), size.filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			FileLog.e("emm", e);
			return null;
		}
		size.localurl = file.getAbsolutePath();
		// The size of the compressed file on disk, not of the bitmap.
		size.size = (int) file.length();
		size.w = w;
		size.h = h;
		return size;
	}
}
