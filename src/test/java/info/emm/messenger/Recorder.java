/*
 * Implements the SDK's callback, connection, event and notification interfaces and records every
 * call in a copy-on-write list or the volatile success flag, so a test thread can poll results
 * that SDK threads deliver.
 */
package info.emm.messenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what the SDK reports to an app. */
public class Recorder implements VYCallBack, VYConnectionListener, VYEventListener, NotificationCenter.NotificationCenterDelegate {
	public final List<Integer> connected = new CopyOnWriteArrayList<>();
	public final List<Integer> disconnected = new CopyOnWriteArrayList<>();
	public final List<Integer> errors = new CopyOnWriteArrayList<>();
	public volatile boolean success;
	public final List<MQ.VYMessage> sent = new CopyOnWriteArrayList<>();
	public final List<MQ.VYMessage> arrived = new CopyOnWriteArrayList<>();
	public final List<Object[]> notifications = new CopyOnWriteArrayList<>();

	public void onSuccess() {
		success = true;
	}

	public void onError(int error) {
		errors.add(error);
	}

	public void onConnected(int errorCode) {
		connected.add(errorCode);
	}

	public void onDisconnected(int errorCode) {
		disconnected.add(errorCode);
	}

	public void onSendMessageResponse(MQ.VYMessage message) {
		sent.add(message);
	}

	public void onMessageArrival(MQ.VYMessage message) {
		arrived.add(message);
	}

	public void didReceivedNotification(int id, Object... args) {
		// Slot 0 holds the id, followed by the arguments: id 1005 with argument 2 becomes [1005,
		// 2], which is the shape tests read back.
		Object[] entry = new Object[args.length + 1];
		entry[0] = id;
		System.arraycopy(args, 0, entry, 1, args.length);
		notifications.add(entry);
	}

	public boolean notified(int id) {
		for (Object[] n : notifications) {
			// Slot 0 holds a boxed Integer, so equals compares its value with the boxed id.
			if (n[0].equals(id)) {
				return true;
			}
		}
		return false;
	}
}
