package info.emm.messenger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that runs the Runnables posted to it one after another, in the order posted.
 */
public class DispatchQueue extends Thread {
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	public DispatchQueue(String threadName) {
		setName(threadName);
		// As a daemon, the queue never keeps the process alive.
		setDaemon(true);
		start();
	}

	public void postRunnable(Runnable runnable) {
		queue.add(runnable);
	}

	@Override
	public void run() {
		while (true) {
			try {
				queue.take().run();
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// A failing Runnable is logged, and the loop goes on with the next one.
				FileLog.e("emm", e);
			}
		}
	}
}
