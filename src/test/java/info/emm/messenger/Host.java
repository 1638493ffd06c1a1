package info.emm.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubs.ImServer;

/**
 * What the host does under Robolectric (runs VYService when it is started and hands its binder to
 * bindService), plus the IM server stand-in on free loopback ports, for the tests and the example.
 */
public class Host {
	public static ImServer server;
	public static Path files;

	public static ImServer startServer() throws Exception {
		// The server keeps uploaded files here, and tests can place files there to be fetched.
		files = Files.createTempDirectory("imserver-files");
		// Ports 0 take free ones; read them back with httpPort and mqttPort.
		server = new ImServer(0, 0, Paths.get("stubs/users.txt"), files);
		server.start();
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void init(String httpServer, int mqttPort) {
		// MQTT is always on loopback. httpServer is host:port without a scheme.
		IMClient.getInstance().init(app(), "127.0.0.1", mqttPort, httpServer);
	}

	public static void init() {
		init("127.0.0.1:" + server.httpPort(), server.mqttPort());
	}

	/** Idles the main looper until the condition holds; fails after the given seconds. */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// Multiplied as a long so large second counts do not overflow.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Posted main-thread work runs only when the looper is idled by hand. The sleep lets
			// background threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the VYService that was started, as Android would. */
	public static ServiceController<VYService> runStartedService() throws Exception {
		final Intent[] started = new Intent[1];
		// The assignment keeps the intent that was found, for building the service below.
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null, 10);
		ServiceController<VYService> service = Robolectric.buildService(VYService.class, started[0]).create();
		// Registers the service's binder, so bindService for VYService receives it as on a device.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VYService.class), service.get().onBind(started[0]));
		return service.startCommand(0, 1);
	}

	/** Logs in and runs the started service; returns once connected. */
	public static Recorder loginAndConnect(String account, String password) throws Exception {
		Recorder recorder = new Recorder();
		IMClient.getInstance().addConnectionListener(recorder);
		IMClient.getInstance().login(account, password, recorder);
		runStartedService();
		waitFor(() -> recorder.connected.contains(0), 20);
		return recorder;
	}

	/** The bytes at a URL the server answered. */
	public static byte[] fetch(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	/** Starts the server, logs alice in, connected, with the recorder as her event listener. */
	public static Recorder aliceListening() throws Exception {
		startServer();
		init();
		Recorder r = loginAndConnect("alice", "alice123");
		IMClient.getInstance().registerEventListener(r);
		return r;
	}

	/** A new outgoing text message. */
	public static MQ.VYMessage text(String to, String text) {
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.TEXT);
		m.addBody(new MQ.textMessageBody(text));
		m.setTo(to);
		return m;
	}

	/** A plain checkuserpwd, as another client would do it; returns the server's answer. */
	public static JSONObject checkUserPwd(String account, String password) throws Exception {
		// The same hash as the client: md5(md5(password) + md5(lowercased account)).
		String pwd = Utilities.MD5(Utilities.MD5(password) + Utilities.MD5(account.toLowerCase()));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/ClientAPI/checkuserpwd").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Values are not URL-encoded, so they must hold no & or =.
			out.write(("account=" + account + "&userpwd=" + pwd + "&deviceno=t&devicetype=0").getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
