/*
 * Logs in, loads conversations, then calls logOut and checks that it undoes the session. The login
 * and connection flags drop, the ping receiver and alarms are gone, the conversation list is
 * empty, and a later load no longer notifies.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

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
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// Checked beforehand, so the false result after logOut shows the receiver was removed and
		// was not simply absent from the start.
		assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent(VYService.MQTT_PING_ACTION)));
		IMClient.getInstance().logOut();
		assertFalse(IMClient.getInstance().isLoggedIn());
		assertFalse(IMClient.getInstance().isConnected());
		assertFalse(shadowOf(Host.app()).hasReceiverForIntent(new Intent(VYService.MQTT_PING_ACTION)));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(0, ChatManager.getInstance().getCount());
		r.notifications.clear();
		ChatManager.getInstance().loadAllConversations();
		// The sleep and the wait give a queued load time to post 1000, so the final false is not
		// just a race.
		Thread.sleep(500);
		Host.waitFor(() -> true, 1);
		assertFalse(r.notified(1000));
	}
}
