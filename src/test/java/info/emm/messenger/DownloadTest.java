/*
 * Downloads a document that the stub server serves from its files folder into the external storage
 * "file" folder, checking progress and the local path, and checks that a name leading out of that
 * folder is refused.
 */
package info.emm.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Recorder r = new Recorder();

	@Before
	public void setUp() throws Exception {
		// Host.server is static, so the server starts once and both tests share it.
		if (Host.server == null) {
			Host.startServer();
			Host.init();
		}
		NotificationCenter.getInstance().addObserver(r, 10003);
		NotificationCenter.getInstance().addObserver(r, 10004);
	}

	/**
	 * Stores the bytes on the server as stored.bin while the body names the file differently, so
	 * the local name must come from the body.
	 */
	private MQ.VYMessage receivedDocument(String name, byte[] content) throws Exception {
		Files.write(Host.files.resolve("stored.bin"), content);
		MQ.NormalFileMessageBody body = new MQ.NormalFileMessageBody();
		body.setFileName(name);
		body.setRemoteUrl("http://127.0.0.1:" + Host.server.httpPort() + "/files/stored.bin");
		body.setFileSize(content.length);
		MQ.VYMessage m = MQ.VYMessage.createReceiveMessage(MQ.VYMessage.Type.DOCUMENT);
		m.addBody(body);
		m.setFrom("1002");
		return m;
	}

	@Test
	public void downloadWritesExternalFileWithProgress() throws Exception {
		byte[] content = new byte[5000];
		// A nonzero last byte means an all-zero file of the right length fails the comparison.
		content[4999] = 42;
		MQ.VYMessage m = receivedDocument("big.bin", content);
		IMClient.getInstance().download(m);
		Host.waitFor(() -> r.notified(10004), 10);
		assertEquals(100, m.getProgress());
		assertTrue(r.notified(10003));
		File file = new File(Environment.getExternalStorageDirectory(), "file/big.bin");
		assertEquals(file.getPath(), ((MQ.NormalFileMessageBody) m.getBody()).getLocalUrl());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadRefusesNameLeavingFolder() throws Exception {
		MQ.VYMessage m = receivedDocument("../escape.bin", new byte[] {1});
		IMClient.getInstance().download(m);
		// A refusal posts nothing to wait for, so the test gives the download a second before
		// checking.
		Thread.sleep(1000);
		Host.waitFor(() -> true, 1);
		assertFalse(r.notified(10004));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.bin").exists());
		assertEquals("", ((MQ.NormalFileMessageBody) m.getBody()).getLocalUrl());
	}
}
