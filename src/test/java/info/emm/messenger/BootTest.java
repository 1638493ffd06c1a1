/*
 * Checks that a boot-completed broadcast starts VYService only after the main looper has run for
 * five seconds.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	@Test
	public void bootStartsServiceFiveSecondsLater() throws Exception {
		Host.init("127.0.0.1:9", 9);
		Host.waitFor(() -> true, 1);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(Host.app()).getNextStartedService());
		// 4900 + 200 = 5100 ms, past the five seconds, so the service start must now be recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(VYService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}
}
