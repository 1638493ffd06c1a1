/*
 * One shared instance maps each event number to its observers; a post calls them on the posting
 * thread, in registration order, with the same args.
 */
package info.emm.messenger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts numbered events to the observers registered for each number.
 */
public class NotificationCenter {
	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	private static final NotificationCenter Instance = new NotificationCenter();
	private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

	public static NotificationCenter getInstance() {
		return Instance;
	}

	public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list == null) {
			list = new ArrayList<>();
			observers.put(id, list);
		}
		// Registering the same observer twice for one number is ignored, so it is called once per
		// post.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public void postNotificationName(int id, Object... args) {
		ArrayList<NotificationCenterDelegate> list;
		synchronized (this) {
			// Copying under the lock and calling outside it lets an observer register others
			// during a callback without disturbing this loop.
			list = observers.containsKey(id) ? new ArrayList<>(observers.get(id)) : new ArrayList<NotificationCenterDelegate>();
		}
		for (NotificationCenterDelegate observer : list) {
			observer.didReceivedNotification(id, args);
		}
	}
}
