/*
 * Sends a text from alice to bob's raw client and checks its topic, msgpack fields and send
 * response. Bob then publishes a direct text and a group text back while alice's event listener is
 * briefly removed. Finally alice sends to group 100.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.unpacker.Unpacker;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {
	@Test
	public void textIsPublishedAckedAndPeerTextsArrive() throws Exception {
		Recorder r = Host.aliceListening();
		Peer bob = new Peer("bob", "bob123");

		MQ.VYMessage m = Host.text("1002", "hi bob");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		// Direct topics name the receiver's prefixed id, then the sender's: c1_1002 for bob,
		// c1_1001 for alice.
		assertEquals("u/m/c1_1002/c1_1001", bob.topics.get(0));
		// After type 0 and sender 1001, the unpacker yields the receiver, then the contents as raw
		// UTF-8 bytes.
		Unpacker u = Peer.unpack(bob.payloads.get(0), 0, "1001");
		assertEquals("1002", u.readString());
		assertEquals("hi bob", new String(u.readByteArray(), "UTF-8"));
		assertEquals(MQ.VYMessage.Status.SUCCESS, r.sent.get(0).getStatus());

		IMClient.getInstance().removeEventListener(r);
		// Arrivals before a listener is registered are handed over with the next one.
		bob.publish("u/m/c1_1001/c1_1002", Peer.pack(0, 0, "1002", "1001", "first"));
		// The pause lets the first arrival be processed while no listener is registered, so it can
		// only reach r through the held-back handover.
		Thread.sleep(500);
		Host.waitFor(() -> true, 1);
		IMClient.getInstance().registerEventListener(r);
		// Chat type 1 marks a group message; its topic is g/m/ followed by the group id 100.
		bob.publish("g/m/100/c1_1002", Peer.pack(0, 1, "1002", "100", "to the group"));
		Host.waitFor(() -> r.arrived.size() == 2, 10);
		assertEquals("first", ((MQ.textMessageBody) r.arrived.get(0).getBody()).getMessage());
		MQ.VYMessage group = r.arrived.get(1);
		assertEquals(MQ.VYMessage.ChatType.CHATTYPE_GROUP, group.getChatType());
		assertEquals("1002", group.getFrom());
		assertEquals("to the group", ((MQ.textMessageBody) group.getBody()).getMessage());
		assertEquals(1, ChatManager.getInstance().getConversation("100", MQ.VYMessage.ChatType.CHATTYPE_GROUP).getUnReadCount());

		MQ.VYMessage g = Host.text("100", "hello all");
		g.setChatType(MQ.VYMessage.ChatType.CHATTYPE_GROUP);
		IMClient.getInstance().SendMessage(g);
		Host.waitFor(() -> bob.payloads.size() == 2 && r.sent.size() == 2, 10);
		assertEquals("g/m/100/c1_1001", bob.topics.get(1));
		assertTrue(ChatManager.getInstance().getConversation("1002", MQ.VYMessage.ChatType.CHATTYPE_SINGLE).getMessages().contains(m));
	}
}
