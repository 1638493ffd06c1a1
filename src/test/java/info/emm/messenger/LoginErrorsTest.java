/*
 * Checks which VYCallBack error each failed login produces: an unknown account, a wrong password,
 * two accounts in other states, a stopped server, and a server whose result code has no mapping.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {
	/**
	 * login must accept the request and then report the failure asynchronously; the first recorded
	 * error is returned, and onSuccess must not have fired.
	 */
	private static int loginError(String account, String password) throws Exception {
		Recorder r = new Recorder();
		assertTrue(IMClient.getInstance().login(account, password, r));
		Host.waitFor(() -> !r.errors.isEmpty(), 30);
		assertFalse(r.success);
		return r.errors.get(0);
	}

	@Test
	public void loginErrorsMapServerResults() throws Exception {
		// Before Host.init, login returns false at once, so nothing is awaited.
		assertFalse(IMClient.getInstance().login("alice", "alice123", new Recorder()));
		Host.startServer();
		Host.init();
		assertEquals(VYCallBack.ERROR_EXCEPTION_INCORRECT_ACCOUNT, loginError("nobody", "x"));
		assertEquals(VYCallBack.ERROR_EXCEPTION_INCORRECT_PASSWORD, loginError("alice", "wrong"));
		assertEquals(VYCallBack.ERROR_EXCEPTION_ACCOUNT_NOT_ACTIVI, loginError("carol", "carol123"));
		assertEquals(VYCallBack.ACCOUNT_HAS_BEEN_FROZEN, loginError("dave", "dave123"));
		// The port is kept so that the replacement server below listens at the address the SDK
		// already uses.
		int port = Host.server.httpPort();
		Host.server.stop();
		assertEquals(VYCallBack.ERROR_EXCEPTION_NONETWORK_ERROR, loginError("alice", "alice123"));
		assertFalse(IMClient.getInstance().isLoggedIn());

		// A server answering with a result the SDK has no code for.
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		byte[] result3 = "{\"result\":3}".getBytes();
		odd.createContext("/", ex -> {
			ex.sendResponseHeaders(200, result3.length);
			ex.getResponseBody().write(result3);
			ex.close();
		});
		odd.start();
		// An unmapped result of 3 is reported with the same code as the unreachable server.
		assertEquals(VYCallBack.ERROR_EXCEPTION_NONETWORK_ERROR, loginError("alice", "alice123"));
		odd.stop(0);
	}
}
