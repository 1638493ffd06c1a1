/*
 * Seeds the globalconfig preferences with an activated account, a session token and a stale clock
 * offset. It then checks that init restores the account and measures the offset afresh, and that
 * running the started service connects and creates the account's cache database.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Test
	public void initReloadsSavedSessionFetchesTimeAndReconnects() throws Exception {
		Host.startServer();
		// A real login supplies the token, so the seeded session is one the server accepts when
		// the client reconnects.
		JSONObject login = Host.checkUserPwd("alice", "alice123");
		final SharedPreferences prefs = Host.app().getSharedPreferences("globalconfig", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("clientActivated", true).putString("account", "1001")
				.putString("tokenid", login.getString("sessionid")).putString("prefix", "c1_")
				.putString("identification", "1001").putInt("timeDifference", 5000).commit();
		Recorder r = new Recorder();
		// The listener is added before init, so a connection report made during startup is not
		// missed.
		IMClient.getInstance().addConnectionListener(r);
		Host.init();
		assertEquals("1001", IMClient.getInstance().getAccount());
		// The seeded 5000 can only drop to within 2 if init wrote a newly measured offset over it.
		Host.waitFor(() -> Math.abs(prefs.getInt("timeDifference", 5000)) <= 2, 20);
		assertTrue(Math.abs(Utilities.timeDifference) <= 2);
		Host.runStartedService();
		Host.waitFor(() -> r.connected.contains(0), 20);
		Host.waitFor(() -> new File(Host.app().getFilesDir(), "cache_1001.db").exists(), 10);
	}
}
