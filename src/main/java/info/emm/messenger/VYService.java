/*
 * Runs an Android service around a native messaging client reached through JNI methods, connecting
 * it to the server that IMClient names and keeping the link alive while the screen is off.
 * onStartCommand checks IMClient flags, then either calls connectServ directly or binds to itself
 * so that onServiceConnected hands the binder to IMClient and connects. connectServ registers a
 * PingSender receiver, arms a repeating RTC_WAKEUP alarm at the keep-alive period, creates the
 * native client, sets credentials and connects; each alarm drives one mqloop pass. Native code
 * reports back through onConnect, onLog, onDisConnect, onMessageArrival and onPublish, which
 * forward to IMClient.
 */
package info.emm.messenger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class VYService extends Service{
	
	
	/**
	 * Second instance created in onCreate and used by the binder's disconnectServ; connectServ and
	 * publishMessage act on this service object itself.
	 */
	private VYService mqTools = null;
	private MQListener mqListener = null;
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Keep-alive period in seconds, passed to connect and used for the alarm: first ping after 120
	 * - 2 = 118 s, then every 120 s.
	 */
	private static short keepAliveSeconds = 120;
	private PingSender pingSender = null;
	public static final String MQTT_PING_ACTION = "info.emm.messenger.MQTools.PING";
	/**
	 * Static and volatile, set from IMClient in onCreate and onStartCommand; the ping receiver,
	 * the PendingIntent and the self-binding all use it.
	 */
	private static volatile Context _applicationContext = null;
	private MyThread mMyThread;
	private MQtoolsBinder mBinder; 

	/**
	 * Guards sendStartBroadcast so each service instance sends the start broadcast at most once.
	 */
	private boolean _sendBroadCast = false;

	

    public VYService(){
    	
    }
    
	public native int init ();
	public native int cleanup();
	
	//cleanSession 是否清除session
	public native int mqnew(char[] clientId,boolean cleanSession);
	public native int mqloop(int timeout,int xx);
	public native void mqdestroy();
	
	public native int connect(char[] address,int port,int keepAliveInterval);
	public native int disconnect();
	public native int reconnect();
	
	public native int publish(char[] topic,int payloadlen,byte[] payload,int qos,boolean retained);
	public native int subscribe(char[] topic,int qos);

	public native int unsubscribe(char[] topic);
	
	public native int setnp(char[] name,char[] passwd);
	

	@Override
	public IBinder onBind(Intent intent) {
		if (IMClient.getInstance().isInit()) {
				FileLog.d("emm", "onBind");
		}
		// Every client gets the same MQtoolsBinder built in onCreate; its getMqToolsService
		// exposes this instance.
		return mBinder;
	}
	

	private void sendStartBroadcast() {
		if (!_sendBroadCast) {
			Intent intent = new Intent(IMClient.getInstance().getServiceStartBroadcastAction());
			sendBroadcast(intent); 
			_sendBroadCast = true;
			Log.d("emm", "send broadcast to ui***********");
		}
	}
	
	

	@Override
	public void onCreate() {
		if (IMClient.getInstance().isInit()) {
			FileLog.d("emm", "VYService onCreate b***********");
		}
		
		mBinder  = new MQtoolsBinder();
		// mqTools starts null on a new service, so each onCreate builds a VYService with the plain
		// constructor, outside the Android lifecycle, and runs native init on it.
		if (mqTools == null){
			if (IMClient.getInstance().isInit()) {
				FileLog.d("emm", "VYService onCreate i***********");
			}
			mqTools = new VYService();
			mqTools.init();
		}
		
		_applicationContext = IMClient.getInstance().getContext();
		if (IMClient.getInstance().isInit()) {
			FileLog.d("emm", "VYService onCreate e***********");
		}
		super.onCreate();
	}
	
	
	public void createPingSender(){
		
		// A second call keeps the existing receiver. If the context is still null, the receiver
		// object is kept but not registered, and deletePingSender then skips unregistering.
		if (pingSender == null){
			pingSender = new PingSender();
			IntentFilter intentFilter = new IntentFilter(MQTT_PING_ACTION);
			if (_applicationContext!=null){
				_applicationContext.registerReceiver(pingSender, intentFilter);
			}
		}
	}
	
	public void deletePingSender(){
		if (pingSender != null){
			if (_applicationContext != null){
				_applicationContext.unregisterReceiver(pingSender);
			}
			pingSender = null;
		}
	}
	
	
	//匿名内部类
	ServiceConnection conn  = new ServiceConnection(){
			// Connection used when onStartCommand binds the service to itself; a disconnection is
			// only logged.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				FileLog.d("emm", "***onServiceDisconnected");
				
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
					//绑定成功后连接服务器
					FileLog.d("emm", "***onServiceConnected");
					// Only the first connection registers the binder with IMClient and connects; a
					// later callback, with mqBinder already set, does nothing.
					if (IMClient.getInstance().mqBinder == null) {
						IMClient.getInstance().onVYServiceStarted((MQtoolsBinder)service);
						FileLog.d("emm", "service started and connect server");
						connectServ();
					}
			}
	};

    /**
     * Empty override, so the legacy onStart does nothing; startup runs in onStartCommand.
     */
    public void onStart(Intent intent, int startId) {	
    }
    
	
    @Override
	public int onStartCommand(Intent intent,int flags,int startId){
    	Log.d("emm","***onStartCommand");
    	// Every path below ends in sendStartBroadcast and START_STICKY. Only the path where
    	// IMClient is initialized, the client is activated, and neither mqStarted nor the
    	// network-start flag is set goes on to connect.
    	super.onStartCommand(intent, flags, startId);
    	
    	if (IMClient.getInstance().isInit()) {
			FileLog.d("emm", "vyservice onStartCommand return 1");
			_applicationContext = IMClient.getInstance().getContext();
    		if (!Utilities.clientActivated){
    			if (IMClient.getInstance().isInit()) {
    				FileLog.d("emm", "vyservice onStartCommand return 2");
    			}else
    				Log.d("emm", "vyservice onStartCommand wait for imclient init***************"); 
    			sendStartBroadcast();
    			return START_STICKY;
    		}
    		else if (IMClient.mqStarted){
    			if (IMClient.getInstance().isInit()) {
    				FileLog.d("emm", "vyservice onStartCommand return 3");
    			}else
    				Log.d("emm", "vyservice have started*************************");
    			
    			sendStartBroadcast();
    			return START_STICKY;
    		}
    		
    		// Set before the network check, so any later onStartCommand stops at the mqStarted
    		// branch even when this call returns early.
    		IMClient.mqStarted = true;
    		
    		if (IMClient.getInstance().isNetWorkStart()){
    			if (IMClient.getInstance().isInit()) {
    				FileLog.d("emm", "vyservice onStartCommand return 4");
    			}
    			
    			sendStartBroadcast();
    			return START_STICKY;
    		}
    		
    		IMClient.getInstance().setNetWorkStart(true);
    		// With a binder already registered the service connects at once; otherwise it binds to
    		// itself with BIND_AUTO_CREATE, and conn connects once bound.
    		if (IMClient.getInstance().mqBinder != null){
    			FileLog.d("emm", "vyservice onStartCommand connectServer");
    			connectServ();
    		}
    		else{
    			/*绑定服务，绑定成功后连接服务器*/
    			System.out.println("application="+_applicationContext);
    			Intent mIntent = new Intent(_applicationContext,VYService.class);
    			FileLog.d("emm", "vyservice onStartCommand bindService");
    			_applicationContext.bindService(mIntent, conn, Context.BIND_AUTO_CREATE);	
    		}
			sendStartBroadcast();
    		
    		return START_STICKY;
    	}
		Log.d("emm", "vyservice onStartCommand begin");
		sendStartBroadcast();
		return START_STICKY; 
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
   
    /**
     * Handed to IMClient through onServiceConnected; its methods reach this service's native
     * client and ping state.
     */
    public class MQtoolsBinder extends Binder  
    {
    	public VYService getMqToolsService(){
    		return VYService.this;
    	}
    	/*断开服务器*/
    	public void disconnectServ(){
    		// The order is disconnect, then destroy the native client, then drop the ping
    		// receiver and its alarm; connectServ sets both up again.
    		mqTools.disconnect();
    		mqTools.mqdestroy();
    		deletePingSender();
    		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pingIntent());
    	}
    	
    	public void destoryCallBack(String teString){
    		// Clears mqListener; the string argument is ignored.
    		mqListener = null;
    	}
    	
    	public int publishMessage(byte[] msgbytes,String topic){
    		FileLog.d("emm", "publish message");
    		// Always QoS 1 and not retained, with the length taken from the whole array; the
    		// native return value is passed back unchanged.
    		int ret = publish(topic.toCharArray(), msgbytes.length, msgbytes, 1, false);
    		FileLog.d("emm","publish message ret=" + ret);
    		return ret;
    	}
    }
   

	/**
	 * Registered on the context for MQTT_PING_ACTION, so each firing of the alarm from
	 * scheduleNextPing reaches it.
	 */
	public class PingSender extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			FileLog.d("emm", "PingSender onReceive 1");
			// Pings only while the screen is off; with the screen on the alarm still fires but
			// does nothing.
			if (!IMClient.getInstance().isScreenOn()){
				FileLog.d("emm", "PingSender onReceive 2");
				// One mqloop pass with a zero timeout per alarm.
				mqloop(0,0);
			}
		}
	}
	
	// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so scheduling again
	// replaces the repeating alarm instead of adding a second one, and disconnectServ cancels it.
	private PendingIntent pingIntent() {
		return PendingIntent.getBroadcast(_applicationContext, 0, new Intent(MQTT_PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void scheduleNextPing() {
		PendingIntent pendingIntent = pingIntent();
		
		Calendar wakeUpTime = Calendar.getInstance();
		//首次触发比保活周期提前2秒
		wakeUpTime.add(Calendar.SECOND, keepAliveSeconds - 2);
		
        AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Interval is 120 * 1000 = 120000 ms; the short keepAliveSeconds is widened to int before
		// the multiply, so at this value nothing overflows.
		aMgr.setRepeating(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(),keepAliveSeconds * 1000, pendingIntent);
    }
	
	public void connectServ(){
		// Without a non-empty account nothing is set up: no receiver, no alarm and no native
		// client.
		if (IMClient.getInstance().getAccount() == null || IMClient.getInstance().getAccount().isEmpty()){
			FileLog.d("emm","connectServ account is null and return ");
			return;
		}
		
		createPingSender();

		//按保活周期定时轮询
		scheduleNextPing();
		
		String clientID = IMClient.getInstance().getAccount();

		mqnew(clientID.toCharArray(),true);

		// setnp runs before connect, and only when both account and token are non-empty; otherwise
		// connect proceeds without it.
		String tokenId = IMClient.getInstance().getTokenId();
		
		//setnp用于服务器的帐号认证
		if (!clientID.isEmpty() && !tokenId.isEmpty())
			setnp(clientID.toCharArray(),tokenId.toCharArray());
		

		//开始连接服务器
		connect(IMClient.getInstance().getHost().toCharArray(), IMClient.getInstance().getPort(), keepAliveSeconds);
		
		FileLog.d("emm","port="+IMClient.getInstance().getPort()+"clientid="+clientID);
				
	}
	
	class MyThread extends Thread{
	
		@Override
		public void run() {
		}
	}
	
	
	//C回调Java的连接结果的回调
    public void onConnect(int result){
    	// Called from native code with the connect result, which is forwarded unchanged to
    	// IMClient.
    	FileLog.d("emm","VYService onConnect result=" + result);
    	IMClient.getInstance().onConnect(result);
    }
	
	//日志回调
	public void onLog(int level,String msg){
		// Forwards the native log level and message to IMClient.
		IMClient.getInstance().onLog(level, msg);
	}
	
	public void onDisConnect(int rc){
		FileLog.d("emm","VYService onDisConnect");
        // Forwards the native disconnect code unchanged to IMClient.
        IMClient.getInstance().onDisConnect(rc);
	}
	
	/**
	 * 接收到一个消息时调用
	 * @param topic
	 * @param payload
	 * @param payloadLen
	 */
	public void onMessageArrival(String topic,byte[] payload,int payloadLen){
		// payloadLen is not passed on; IMClient receives the whole array.
		IMClient.getInstance().onMessageArrival(topic, payload);
	}
	
	public void onPublish(int msgid){
		// Forwards the native message id of a published message to IMClient as its
		// acknowledgement.
		IMClient.getInstance().onPublishACK(msgid);
	}
}
