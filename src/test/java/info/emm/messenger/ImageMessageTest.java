/*
 * Sends a 1600x1000 photo from alice to 1002, checks the scaled sizes, the thumbnail bytes and the
 * uploaded image in bob's payload, then has bob publish an image and checks the arriving body and
 * the chat's media list.
 */
package info.emm.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.unpacker.Unpacker;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageMessageTest {
	@Test
	public void imageIsScaledUploadedPublishedAndArrivesAsMedia() throws Exception {
		Recorder r = Host.aliceListening();
		Peer bob = new Peer("bob", "bob123");
		File photo = new File(Utilities.getSystemDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MQ.imageMessageBody body = new MQ.imageMessageBody(photo);
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.IMAGE);
		m.addBody(body);
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		// Both sizes keep the 1.6 aspect ratio: 1600x1000 becomes 800x500 and the thumbnail
		// 320x200, as the payload shows next.
		assertEquals(320, body.getThumbnailWidth());
		assertEquals(800, body.getWidth());
		Unpacker u = Peer.unpackExtra(bob.payloads.get(0), 2, "1001");
		assertEquals(320, u.readInt());
		assertEquals(200, u.readInt());
		byte[] thumb = u.readByteArray();
		// The thumbnail travels inside the payload as bytes, while the full image travels as a URL
		// whose content must match the local file.
		assertArrayEquals(Files.readAllBytes(new File(body.getThumbnailUrl()).toPath()), thumb);
		assertEquals(800, u.readInt());
		assertEquals(500, u.readInt());
		String url = new String(u.readByteArray(), "UTF-8");
		assertEquals(body.getFileSize(), u.readLong());
		assertArrayEquals(Files.readAllBytes(new File(body.getLocalUrl()).toPath()), Host.fetch(url));

		bob.publish("u/m/c1_1001/c1_1002", Peer.pack(2, 0, "1002", "1001", "", 32, 20, new byte[] {5, 6}, 640, 400, url.getBytes("UTF-8"), 1234L));
		Host.waitFor(() -> r.arrived.size() == 1, 10);
		MQ.imageMessageBody got = (MQ.imageMessageBody) r.arrived.get(0).getBody();
		// The received thumbnail bytes are written to a local file, here exactly {5, 6}.
		assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(new File(got.getThumbnailUrl()).toPath()));
		assertEquals(url, got.getRemoteUrl());
		assertEquals(640, got.getWidth());
		assertEquals(400, got.getHeight());
		assertEquals(1234L, got.getFileSize());
		// Registered just before getMedias so the 1006 event awaited below is caught.
		NotificationCenter.getInstance().addObserver(r, 1006);
		VYConversation chat = ChatManager.getInstance().getConversation("1002", MQ.VYMessage.ChatType.CHATTYPE_SINGLE);
		chat.getMedias();
		Host.waitFor(() -> r.notified(1006), 10);
		// One image was sent and one received in this chat, giving 2.
		assertEquals(2, chat.getImageMessageCount());
		assertTrue(chat.imgMessages.contains(r.arrived.get(0)));
	}
}
