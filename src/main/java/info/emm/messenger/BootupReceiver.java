/*
 * Starts the VYService background service about five seconds after a broadcast arrives, through a
 * delayed handler post. The service is started only if IMClient already holds a context by then.
 */
package info.emm.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(IMClient.getInstance().getContext() != null)
				{
					Intent startServiceIntent = new Intent(IMClient.getInstance().getContext(), VYService.class);
					IMClient.getInstance().getContext().startService(startServiceIntent);
					FileLog.d("emm", "andriod service started");
				}
			}
		}, 5000);
	}
}
