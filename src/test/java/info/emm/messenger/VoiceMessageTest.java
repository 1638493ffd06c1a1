/*
 * Sends a voice file from alice and reads bob's copy at the extra array: duration 7, then the
 * file's five bytes inline. Bob then sends type 1 with duration 4 and three bytes, and the SDK is
 * expected to store them in an .m4a file with exactly those contents.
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
public class VoiceMessageTest {
	@Test
	public void voiceBytesAndDurationTravelBothWays() throws Exception {
		Recorder r = Host.aliceListening();
		Peer bob = new Peer("bob", "bob123");
		byte[] audio = {1, 2, 3, 4, 5};
		// The body only carries the name hello.m4a, so the file must already exist in
		// Utilities.getSystemDir for its bytes to be sent.
		Files.write(new File(Utilities.getSystemDir(), "hello.m4a").toPath(), audio);
		MQ.voiceMessageBody body = new MQ.voiceMessageBody();
		body.setFileName("hello.m4a");
		body.setDuration(7);
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.VOICE);
		m.addBody(body);
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> bob.payloads.size() == 1 && r.sent.size() == 1, 10);
		Unpacker u = Peer.unpackExtra(bob.payloads.get(0), 1, "1001");
		assertEquals(7, u.readInt());
		assertArrayEquals(audio, u.readByteArray());

		// The extra array is [4, {9, 8, 7}]: the duration, then the audio bytes, in the same order
		// as the sent payload read back above.
		bob.publish("u/m/c1_1001/c1_1002", Peer.pack(1, 0, "1002", "1001", "", 4, new byte[] {9, 8, 7}));
		Host.waitFor(() -> r.arrived.size() == 1, 10);
		MQ.voiceMessageBody got = (MQ.voiceMessageBody) r.arrived.get(0).getBody();
		assertEquals(4, got.getDuration());
		assertTrue(got.getFileName().endsWith(".m4a"));
		assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(got.getFullPath()).toPath()));
	}
}
