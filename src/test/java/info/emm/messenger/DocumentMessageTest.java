/*
 * Sends a document from alice to 1002, checks that bob's payload names it and that its URL serves
 * the exact uploaded bytes, then has bob publish a document and checks the fields alice receives.
 */
package info.emm.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.unpacker.Unpacker;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentMessageTest {
	@Test
	public void documentIsUploadedThenPublishedAndArrives() throws Exception {
		Recorder r = Host.aliceListening();
		// Registered before sending so the 10000 event of this send is caught.
		NotificationCenter.getInstance().addObserver(r, 10000);
		Peer bob = new Peer("bob", "bob123");
		File doc = new File(Utilities.getSystemDir(), "report.txt");
		Files.write(doc.toPath(), "quarterly numbers".getBytes("UTF-8"));
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.DOCUMENT);
		m.addBody(new MQ.NormalFileMessageBody(doc));
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		assertTrue(r.notified(10000));
		Unpacker u = Peer.unpackExtra(bob.payloads.get(0), 3, "1001");
		assertEquals("report.txt", new String(u.readByteArray(), "UTF-8"));
		String url = new String(u.readByteArray(), "UTF-8");
		// The URL is not known in advance, so it is checked below by fetching it and comparing
		// bytes.
		assertEquals(doc.length(), u.readLong());
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Host.fetch(url));

		// plan.pdf has no file behind it, so its name and the size 17 can only come from the
		// payload.
		bob.publish("u/m/c1_1001/c1_1002", Peer.pack(3, 0, "1002", "1001", "", "plan.pdf".getBytes("UTF-8"), url.getBytes("UTF-8"), 17L));
		Host.waitFor(() -> r.arrived.size() == 1, 10);
		MQ.NormalFileMessageBody got = (MQ.NormalFileMessageBody) r.arrived.get(0).getBody();
		assertEquals("plan.pdf", got.getFileName());
		assertEquals(url, got.getRemoteUrl());
		assertEquals(17L, got.getFileSize());
	}
}
