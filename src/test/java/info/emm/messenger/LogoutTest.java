package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Test
	public void logOutDisconnectsClearsChatsAndClosesDatabase() throws Exception {
		Host.startServer();
		Host.init();
		Host.loginAndConnect("alice", "alice123");
		Recorder r = new Recorder();
		NotificationCenter.getInstance().addObserver(r, 1000);
		ChatManager.getInstance().loadAllConversations();
		Host.waitFor(() -> r.notified(1000), 10);
		IMClient.getInstance().logOut();
		assertFalse(IMClient.getInstance().isLoggedIn());
		assertFalse(IMClient.getInstance().isConnected());
		assertEquals(0, ChatManager.getInstance().getCount());
		r.notifications.clear();
		ChatManager.getInstance().loadAllConversations();
		Thread.sleep(500);
		Host.waitFor(() -> true, 1);
		assertFalse(r.notified(1000));
	}
}
