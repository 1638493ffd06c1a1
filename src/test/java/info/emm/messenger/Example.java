/*
 * Registers printing listeners, logs in and waits up to 30 seconds for a result, runs the started
 * service by hand and waits for connection code 0, optionally sends one text, then idles the main
 * looper until the stay ends so callbacks keep arriving.
 */
package info.emm.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app (left out of the default test run): logs in to the server given by im.http and
 * im.mqtt as im.account / im.password, prints connection events and arriving messages, sends
 * im.text to im.to if given, and stays im.seconds seconds. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Host.init(System.getProperty("im.http", "127.0.0.1:8080"), Integer.getInteger("im.mqtt", 1883));
		final IMClient client = IMClient.getInstance();
		// One Recorder serves as the login callback and also collects the connected codes from the
		// listener below.
		final Recorder login = new Recorder();
		client.addConnectionListener(new VYConnectionListener() {
			public void onConnected(int errorCode) {
				System.out.println("connected: " + errorCode);
				login.connected.add(errorCode);
			}

			public void onDisconnected(int errorCode) {
				System.out.println("disconnected: " + errorCode);
			}
		});
		client.registerEventListener(new VYEventListener() {
			public void onSendMessageResponse(MQ.VYMessage message) {
				System.out.println("sent: " + message.getMsgId());
			}

			public void onMessageArrival(MQ.VYMessage m) {
				MQ.VYMessageBody body = m.getBody();
				// Picks a printable field per body type; any other body is treated as a command.
				String content = body instanceof MQ.textMessageBody ? ((MQ.textMessageBody) body).getMessage()
						: body instanceof MQ.voiceMessageBody ? ((MQ.voiceMessageBody) body).getFileName()
						: body instanceof MQ.imageMessageBody ? ((MQ.imageMessageBody) body).getThumbnailFileName()
						: body instanceof MQ.NormalFileMessageBody ? ((MQ.NormalFileMessageBody) body).getFileName()
						: ((MQ.cmdMessageBody) body).action;
				System.out.println("message " + m.getType() + " from " + m.getFrom() + ": " + content);
			}
		});
		client.login(System.getProperty("im.account"), System.getProperty("im.password"), login);
		Host.waitFor(() -> login.success || !login.errors.isEmpty(), 30);
		if (!login.success) {
			System.out.println("login error: " + login.errors.get(0));
			return;
		}
		System.out.println("logged in as " + client.getAccount());
		// Under Robolectric a started service does not run by itself, so it is run here before
		// waiting for a connection.
		Host.runStartedService();
		Host.waitFor(() -> login.connected.contains(0), 30);
		String to = System.getProperty("im.to");
		if (to != null) {
			client.SendMessage(Host.text(to, System.getProperty("im.text", "hello")));
		}
		final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("im.seconds", 30);
		// With im.seconds 30, end is now plus 30000 ms; the timeout of Integer.MAX_VALUE / 1000
		// seconds (2147483) only keeps waitFor from failing first.
		Host.waitFor(() -> System.currentTimeMillis() > end, Integer.MAX_VALUE / 1000);
	}
}
