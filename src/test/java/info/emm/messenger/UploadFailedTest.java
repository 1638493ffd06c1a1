/*
 * Logs alice in, then runs a second checkuserpwd for her, which is expected to replace the session
 * the SDK logged in with. It checks that a document sent afterwards ends FAILED with notification
 * 10001 and never gets a send response.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadFailedTest {
	@Test
	public void uploadWithoutValidSessionFailsTheMessage() throws Exception {
		Host.startServer();
		Host.init();
		Recorder r = Host.loginAndConnect("alice", "alice123");
		NotificationCenter.getInstance().addObserver(r, 10001);
		Host.checkUserPwd("alice", "alice123");
		File doc = new File(Utilities.getSystemDir(), "a.txt");
		Files.write(doc.toPath(), new byte[] {1});
		MQ.VYMessage m = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.DOCUMENT);
		m.addBody(new MQ.NormalFileMessageBody(doc));
		m.setTo("1002");
		IMClient.getInstance().SendMessage(m);
		Host.waitFor(() -> r.notified(10001), 10);
		assertEquals(MQ.VYMessage.Status.FAILED, m.getStatus());
		assertTrue(r.sent.isEmpty());
	}
}
