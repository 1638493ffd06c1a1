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
		Host.startServer();
		Host.init();
		Recorder r = Host.loginAndConnect("alice", "alice123");
		boolean started = false;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			started |= "IMSDKServiceStarted".equals(i.getAction());
		}
		assertTrue(started);
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(120000, alarm.getIntervalMs());

		Host.app().sendBroadcast(new Intent(VYService.MQTT_PING_ACTION));
		Host.waitFor(() -> true, 1);
		Peer bob = new Peer("bob", "bob123");
		IMClient.getInstance().registerEventListener(r);
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.TEXT);
		m.addBody(new MQ.textMessageBody("still here"));
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		assertTrue(r.disconnected.isEmpty());
	}
}
