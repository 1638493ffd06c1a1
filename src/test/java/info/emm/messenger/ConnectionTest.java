/*
 * Checks what happens to a connected client when a second client logs in to the same account.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@Test
	public void loginElsewhereDropsLinkThenKicksAndLogsOut() throws Exception {
		Host.startServer();
		Host.init();
		Recorder r = Host.loginAndConnect("alice", "alice123");
		new Peer("alice", "alice123");
		Host.waitFor(() -> r.disconnected.contains(2), 30);
		// Code 2 is awaited, but 0 must be the first disconnect code recorded.
		assertEquals(0, (int) r.disconnected.get(0));
		assertFalse(IMClient.getInstance().isLoggedIn());
		assertFalse(IMClient.getInstance().isConnected());
	}
}
