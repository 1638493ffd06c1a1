/*
 * Sends a command from alice to 1002 and reads the payload bob receives, then has bob publish a
 * command whose action alice's listener must receive.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.unpacker.Unpacker;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdMessageTest {
	@Test
	public void commandCarriesChatTypeAndActionBothWays() throws Exception {
		Recorder r = Host.aliceListening();
		Peer bob = new Peer("bob", "bob123");
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.CMD);
		m.addBody(new MQ.cmdMessageBody("refresh"));
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		// Waits for both bob's copy and alice's recorded send, so neither side is checked early.
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		Unpacker u = Peer.unpack(bob.payloads.get(0), 4, "1001");
		assertEquals("1002", u.readString());
		assertEquals("refresh", new String(u.readByteArray(), "UTF-8"));

		bob.publish("u/m/c1_1001/c1_1002", Peer.pack(4, 0, "1002", "1001", "logout"));
		Host.waitFor(() -> r.arrived.size() == 1, 10);
		assertEquals("logout", ((MQ.cmdMessageBody) r.arrived.get(0).getBody()).action);
	}
}
