/*
 * Checks what the started service sets up: an IMSDKServiceStarted broadcast and a repeating alarm
 * with a 120000 ms interval. It then fires the ping action by hand and checks that the connection
 * still carries a message to bob, with its send response and no disconnect reported.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Test
	public void serviceBroadcastsStartAndPingKeepsConnection() throws Exception {
		Recorder r = Host.aliceListening();
		boolean started = false;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			// The |= keeps started true once any recorded broadcast matches, whatever comes after
			// it.
			started |= "IMSDKServiceStarted".equals(i.getAction());
		}
		assertTrue(started);
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(120000, alarm.getIntervalMs());

		Host.app().sendBroadcast(new Intent(VYService.MQTT_PING_ACTION));
		Host.waitFor(() -> true, 1);
		Peer bob = new Peer("bob", "bob123");
		IMClient.getInstance().SendMessage(Host.text("1002", "still here"));
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		assertTrue(r.disconnected.isEmpty());
	}
}
