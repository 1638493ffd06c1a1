/*
 * Logs alice in through Host.loginAndConnect and checks that the SDK reports success, counts
 * itself logged in and connected, and keeps the account and prefix that the login returned.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginSavesSessionStartsServiceAndConnects() throws Exception {
		Host.startServer();
		Host.init();
		Recorder r = Host.loginAndConnect("alice", "alice123");
		assertTrue(r.success);
		assertTrue(IMClient.getInstance().isLoggedIn());
		assertEquals("1001", IMClient.getInstance().getAccount());
		assertEquals("c1_", IMClient.getInstance().getPrefix());
		assertTrue(IMClient.getInstance().isConnected());
	}
}
