/*
 * Singleton client that ties an Android app to a messaging backend. It logs in over HTTP, keeps
 * session fields in SharedPreferences and starts VYService. Outgoing messages are packed with
 * MessagePack and published on per-conversation topics through the service binder. Incoming
 * payloads are decoded on Utilities.stageQueue, then moved to the UI thread, where they are stored
 * through updateMemoryAndDB and given to the registered VYEventListener. Image and document sends
 * take two steps: the message waits in delayedMessages, keyed by its local path, until FileLoader
 * reports the upload through NotificationCenter; only then are the remote URL and metadata packed
 * and published.
 */
package info.emm.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import info.emm.messenger.MQ.NormalFileMessageBody;
import info.emm.messenger.MQ.PhotoSize;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.VYMessage.ChatType;
import info.emm.messenger.MQ.VYMessage.Status;
import info.emm.messenger.MQ.cmdMessageBody;
import info.emm.messenger.MQ.imageMessageBody;
import info.emm.messenger.MQ.textMessageBody;
import info.emm.messenger.MQ.voiceMessageBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

public class IMClient implements NotificationCenter.NotificationCenterDelegate{
	static {
		// Runs once, when the class is first initialized; if either native library is missing,
		// class loading fails with UnsatisfiedLinkError.
		System.loadLibrary("MQ");
		System.loadLibrary("emmbase");
	}

	/**
	 * Declared volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile IMClient _Instance = null;
	/**
	 * Only one listener of each kind is kept; registering another replaces the previous one.
	 */
	private VYEventListener _messageListener = null;
	private VYCallBack _loginCbk = null;
	private VYConnectionListener _connectionCbk = null;

	/**
	 * Set only by the first successful init call; getContext returns it and every
	 * SharedPreferences, service and connectivity call depends on it.
	 */
	private volatile static Context _applicationContext = null; //全局context
	private volatile static Handler _applicationHandler = null;
	/**
	 * Shared lock for loadSession and saveSession, so a load never interleaves with a save of the
	 * same preference keys.
	 */
	private final static Integer sync = 1;

	/**
	 * Written as the first element of every outgoing MessagePack array; the receive path reads
	 * this element and discards it.
	 */
	private int _version = 1;
	private String _account = "";
	private String _password = "";
	private String _nickname = "";
	private String _identification = "";
	/**
	 * Filled from the login response's "userid" and never persisted, so it reads 0 after a restart
	 * until the next login.
	 */
	private int _userid;
	/**
	 * Prepended to user ids when building topics, for example prefix "p" and user "42" become
	 * "p42".
	 */
	private String _prefix = "";
	/**
	 * Taken from the login response's "sessionid" and persisted under "tokenid".
	 */
	private String _tokenId = "";
	
	private String _httpServerAddress = "";
	
	private String _host = "im-server.example";
	private int _port = 443;
	
	private boolean _isStarted = false;
	private boolean _isScreenOn = false;
	
	public static volatile boolean mqStarted = false;

	/**
	 * Stays null until onVYServiceStarted runs; while it is null, the send methods encode the
	 * message but skip publishing.
	 */
	public VYService.MQtoolsBinder mqBinder;
	/**
	 * Set to true only when onConnect maps the result to 0, and cleared by disConnect.
	 */
	private boolean connected = false;

	/**
	 * Blocks overlapping login calls; it is cleared by a failed loginCallback, by every onConnect
	 * and by logOut, but not by a successful login callback.
	 */
	private boolean isLogging = false;

	
	/**
	 * Double-checked locking: the unsynchronized read handles the common case, and the second read
	 * inside the lock stops two threads from both constructing an instance.
	 */
	public static IMClient getInstance() {
		IMClient localInstance = _Instance;
		if (localInstance == null) {
			synchronized (IMClient.class) {
				localInstance = _Instance;
				if (localInstance == null) {
					_Instance = localInstance = new IMClient();
				}
			}
		}
		return localInstance;
	}
	
	/**
	 * Called once the service is bound; from then on, publishMessage and disconnectServ calls
	 * reach the service.
	 */
	void onVYServiceStarted(VYService.MQtoolsBinder service) {
		mqBinder = service;      
	}
	
	private IMClient() {
	}
	
	private boolean _appInit = false;
	/**
	 * Must run before login, which returns false while _appInit is unset. A null context or a
	 * repeat call only logs and returns, so the first call's servers and context stay in force.
	 */
	public void init(Context context, String mediaServerIP, int mediaServerport, String httpServerAddress) {
		if (context == null) {
			FileLog.d("emm", "imclient init context is null");
			return ;
		}
		else if(_appInit) {
			FileLog.d("emm", "imclient already init");
			return ;
		}
		else {
			_appInit = true;
			_applicationContext = context;
		}

		// Handler on the main looper, shared with Utilities, FileLog and MediaController so their
		// posts run on the UI thread.
		_applicationHandler = new Handler(_applicationContext.getMainLooper());
		Utilities.setApplicationContext(_applicationContext);
		Utilities.setApplicationHandler(_applicationHandler);
		FileLog.setApplicationContext(_applicationContext);
		FileLog.setApplicationHandler(_applicationHandler);
		MediaController.setApplicationContext(_applicationContext);
		MediaController.setApplicationHandler(_applicationHandler);
		FileLoader.setApplicationContext(_applicationContext);
	
		FileLog.d("emm", "context value="+context.toString());
		// Subscribes to the upload and download ids that didReceivedNotification sends to the
		// upload and download handlers below.
		NotificationCenter.getInstance().addObserver(this, 10006);
		NotificationCenter.getInstance().addObserver(this, 10007);
		NotificationCenter.getInstance().addObserver(this, 10008);
		NotificationCenter.getInstance().addObserver(this, 100010);
		NotificationCenter.getInstance().addObserver(this, 100011);
		NotificationCenter.getInstance().addObserver(this, 10009);

		// Attaches a persistent cookie store to the static HTTP client, so cookies from earlier
		// responses survive restarts and go out with later requests.
		myCookieStore = new PersistentCookieStore(_applicationContext);
		if (myCookieStore != null) {
			client.setCookieStore(myCookieStore);
		}

		// Restores the saved account, token, prefix, time difference and activation flag; the
		// database opens only if the client was already activated.
		loadSession();

		if (isLoggedIn()) {
			MessagesStorage.setApplicationContext(getContext());
			MessagesStorage.getInstance().openDatabase();
		}

		// Runs after loadSession, so the address passed in replaces the saved one; it is then
		// saved and used at once for the time request.
		setHttpServerAddress( httpServerAddress);

		// Host and port of the messaging server are kept in memory only; getHost and getPort
		// expose them, and they are not saved with the session.
		_host = mediaServerIP;
		_port = mediaServerport;

		FileLog.d("emm", "imclient init,version=1.0.17");
		startService();
	}

	boolean isInit ()
	{
		return _appInit;
	}
	/** 
	 * 初始化成功之后，如果客户端已登录，启动服务
	 * 如果未登录，什么都不做。等登录成功后再启动服务
	 */
	private void startService() {
		// Posted to the UI thread. The service starts only when isLoggedIn is true; otherwise
		// loginCallback calls this again after a successful login.
		Utilities.RunOnUIThread(new Runnable()
		{
			public void run(){
				FileLog.d("emm", "startservice 1*********************");
				if (isLoggedIn()) {
					FileLog.d("emm", "startservice 2*********************");
					Intent svc = new Intent(getContext(), VYService.class); 
					getContext().startService(svc);
				}
			}
		});
	}

	/**
	 * 服务启动广播的action
	 */
	public String getServiceStartBroadcastAction(){
		// Constant action string for the broadcast that marks the service as started; callers can
		// use it to register a receiver.
		return "IMSDKServiceStarted";
	}

	/**
	 * 设置http服务器地址并保存设置信息
	 **/
	private void setHttpServerAddress(String httpServerAddress) {
		if(httpServerAddress.startsWith("http://")) {
			_httpServerAddress = httpServerAddress;
		}
		else {
			_httpServerAddress = "http://"+httpServerAddress;
		}
		// saveSession writes every session field, not just the address, so the values loaded a
		// moment earlier are written back.
		saveSession();
		
		gettime();
	}
	/**
	 * Parses the gettime response on stageQueue and records the server-minus-local clock offset in
	 * whole seconds.
	 */
	class GetTimeAsyncHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(final String response ) {
			Utilities.stageQueue.postRunnable(new Runnable() {
				public void run() {
					try {
						JSONTokener jsonParser = new JSONTokener(response);
						JSONObject jo = (JSONObject) jsonParser.nextValue();
						// A missing "result" or "time", or a result of -2, leaves the stored
						// offset unchanged; any other result value still goes on to read "time".
						if (!jo.has("result")) {
							return;
						}
						int ret = jo.getInt("result");
						if( ret == -2) {
							return ;
						}
						
						if (!jo.has("time")) {
							return;
						}
						
						long timeMessage = jo.getLong("time");
						long currentTime = System.currentTimeMillis()/1000;
		
						// Example: server time 1000 and local 990 give timeDifference 10; the
						// offset is saved, and loadSession brings it back on the next start.
						Utilities.timeDifference = (int)(timeMessage - currentTime);
						saveSession();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	
		@Override
		public void onFailure(Throwable error, String content) {
			error.printStackTrace();
		}
	}
	/** 
	 * 加载设置信息
	 **/	
	public void loadSession() {
		// Holds the shared lock so it cannot read while saveSession is half written.
		synchronized (sync) {
			try {
				FileLog.d("emm", "loadSession begin");

				SharedPreferences preferences = getContext().getSharedPreferences("globalconfig", Context.MODE_PRIVATE);

				// Defaults apply on first run: offset 0, not activated, empty strings.
				Utilities.timeDifference = preferences.getInt("timeDifference", 0);
				Utilities.clientActivated = preferences.getBoolean("clientActivated", false);

				if (Utilities.clientActivated) {
					FileLog.d("emm", "loadSession clientActivated true");
				}
				else {
					FileLog.d("emm", "loadSession clientActivated false");
				}

				// These assignments overwrite the in-memory fields; isLoggedIn calls this method,
				// so any value changed in memory but not yet saved is replaced by the stored one.
				_httpServerAddress = preferences.getString("httpserveraddress", "");
				_account = preferences.getString("account", "");
				_tokenId = preferences.getString("tokenid", "");
				_prefix = preferences.getString("prefix", "");
				_identification = preferences.getString("identification","");

			} catch (Exception e) {
				// Any failure, for example a null context before init, is only logged and leaves
				// the fields as they were.
				FileLog.d("emm", "loadSession exception");
			}
		}
	}
	
	/** 
	 * 保存设置信息
	 **/	
	private void saveSession() {
		synchronized (sync) {
			try {
				// Every field goes into the "globalconfig" file that loadSession reads.
				SharedPreferences preferences = getContext().getSharedPreferences("globalconfig", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putInt("timeDifference", Utilities.timeDifference);
				if (Utilities.clientActivated) {
					FileLog.d("emm", "saveSession clientActivated true");

				}
				else{
					FileLog.d("emm", "saveSession clientActivated false");

				}
				
				editor.putBoolean("clientActivated", Utilities.clientActivated);
				editor.putString("httpserveraddress", _httpServerAddress);
				editor.putString("account", _account);
				editor.putString("identification", _identification);
				editor.putString("tokenid", _tokenId);
				editor.putString("prefix", _prefix);
				// commit writes synchronously; any exception is swallowed, so a failed save is
				// silent.
				editor.commit();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * One static client for all HTTP calls in this class; gettime and the login post both use it
	 * and the cookie store set in init.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	static PersistentCookieStore myCookieStore = null;
	/**
	 * 
	 * 获取服务器时间，计算与本地时间的差值
	 * <server>/ClientAPI/gettime
	 */
	private void gettime() {
		// Skips the request when neither mobile nor Wi-Fi is connected; the offset then keeps its
		// saved value.
		if(!isNetworkOnline()){
			return ;
		}
		try {
			GetTimeAsyncHandler handler = new GetTimeAsyncHandler();
			String gettime = _httpServerAddress + "/ClientAPI/" + "gettime";
			client.get(gettime, handler); 
			return ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ;
	}
	
	Context getContext() {
		return _applicationContext;
	}

	String getHost(){
		return _host;
	}

	int getPort(){
		return _port;
	}

	void setScreenOn(boolean screenOn) {
		this._isScreenOn = screenOn;
	}

	boolean isScreenOn() {
		return _isScreenOn;
	}

	boolean isNetWorkStart() {
		return _isStarted;
	}

	void setNetWorkStart(boolean start) {
		_isStarted = start;
	}
	
	String getTokenId() {
		return _tokenId;
	}
	
	/**
	 * Returns false if init has not run or a login is already in progress; otherwise it starts the
	 * HTTP login and returns true before any result arrives, which later reaches callback through
	 * loginCallback.
	 */
	public boolean login(String account, String password, VYCallBack callback) {
		FileLog.d("emm", "imclient login*********************");
		if (!_appInit) {
			FileLog.d("emm","you haven't init imclient********-----1.0.17");
			return false;
		}
		
		if(isLogging) {
			return false;
		}

		isLogging = true;

		// The password sent is MD5(MD5(password) + MD5(lowercased account)), so the server never
		// receives the plain text; the account's case affects only its hash.
		String encPwd = Utilities.MD5(password);
		String encAccount = Utilities.MD5(account.toLowerCase());
		String newPwd = Utilities.MD5(encPwd+encAccount);
		
		_loginCbk = callback;
		_account = account;
		_password = newPwd;
		
		FileLog.d("emm", "imclient login step 1*********************");
		loginInternal(_account, _password);
		
		return true;
	}

	/**
	 * Reloads the preferences on every call, so it reflects the last saved activation flag rather
	 * than an unsaved in-memory change.
	 */
	public boolean isLoggedIn() {
		FileLog.d("emm","isLoggedIn:"+Utilities.clientActivated);

		loadSession();
		
		return Utilities.clientActivated;
	}

	/**
	 * isLogging is reset before the early return, so a pending login guard clears even when the
	 * client was never activated.
	 */
	public void logOut() {
		isLogging = false;
		if (!Utilities.clientActivated) {
			return;
		}

		FileLog.d("emm","loginout*******************");
		
		// The activation flag is saved before disconnecting, so a restart during the teardown
		// below does not find the client logged in.
		Utilities.clientActivated = false;
		saveSession();
		
		disConnect();
		
		ChatManager.getInstance().clear();
				
		mqStarted = false;

		// Runs after the chat manager is cleared and the MQ flag is reset, so in-memory
		// conversations are dropped before local storage is cleaned up.
		MessagesStorage.getInstance().cleanUp();
	}
	
	String getUploadFileAddress() {
		return _httpServerAddress + "/ClientAPI/" + "uploadfile";
	}

	private void setAccount(String identification) {
		_account = identification;
	}

	public String getAccount() {
		return _account;
	}

	private void setUserid(int userid) {
		_userid = userid;
	}

	int getUserid() {
		return _userid;
	}

	private void setPrefix(String prefix) {
		this._prefix = prefix;
	}

	String getPrefix() {
		return _prefix;
	}
	
	public void addConnectionListener(VYConnectionListener listener) {
		_connectionCbk = listener;
	}

	public void registerEventListener(VYEventListener listener) {
		_messageListener = listener;
		FileLog.d("emm", "registerEventListener");
	}

	public void removeEventListener(VYEventListener listener) {
		// Clears the listener whatever the argument, so removing any listener unregisters the
		// current one.
		_messageListener = null;
		FileLog.d("emm", "removeEventListener");
	}

	/**
	 * Calls disconnectServ whenever a binder exists, whether connected or not; _isStarted is
	 * cleared in all cases.
	 */
	public void disConnect() {
		if (mqBinder == null) {
			FileLog.d("emm", "disconnect no binder");
		}

		if (connected == false) {
			FileLog.d("emm", "connect is false");
		}

		if (mqBinder != null && connected == true) {
			FileLog.d("emm", "disconnect server 1");
			mqBinder.disconnectServ();
			connected = false;
		} else if (mqBinder != null) {
			FileLog.d("emm", "disconnect server 2");
			mqBinder.disconnectServ();
			connected = false;
		}
		_isStarted = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Work runs on stageQueue. A null message is ignored; otherwise it is stored through
	 * updateMemoryAndDB before it is encoded, so it shows in its conversation even if publishing
	 * later fails.
	 */
	public void SendMessage(final VYMessage MSG) {
		Utilities.stageQueue.postRunnable(new Runnable() {
			public void run(){
				if (MSG == null) {
					return ;
				}
			   
				updateMemoryAndDB(MSG);
				
				// Text, voice and command messages are published at once; image and document
				// messages are published only after their file upload completes.
				if (MSG.getType() == VYMessage.Type.TEXT) {
					sendTextMessage(MSG);
				} else if (MSG.getType() == VYMessage.Type.VOICE) {
					sendVoiceMessage(MSG);
				} else if(MSG.getType() == VYMessage.Type.IMAGE) {
					sendImageMessage(MSG);
				} else if(MSG.getType() == VYMessage.Type.DOCUMENT) {
					sendDocumentMessage(MSG);
				} else if(MSG.getType() == VYMessage.Type.CMD){
					sendCmdMessage(MSG);
				}
			}
		});
	}

	/**
	 * Maps the publish id returned by the binder to its message until onPublishACK arrives; every
	 * read and write of this map happens on stageQueue.
	 */
	private SparseArray<VYMessage> msgMap = new SparseArray<>();
	/**
	 * Messages waiting for a file upload, keyed by local file path; entries are added on
	 * stageQueue and read or removed on the UI thread.
	 */
	private ConcurrentHashMap<String, VYMessage>  delayedMessages = new ConcurrentHashMap<>();
	private void sendCmdMessage(VYMessage MSG) {
		cmdMessageBody body = (cmdMessageBody)MSG.getBody();
		String message = body.action;
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		Packer packer = msgPack.createPacker(byteOutputStream);
		try {
			// A null action publishes nothing, though SendMessage has already stored the message.
			if(message != null) {
				// Seven-element array: version, type ordinal, chat type ordinal, sender,
				// recipient, UTF-8 content bytes, message time. The receive path reads the same
				// order.
				packer.writeArrayBegin(7);
				packer.write(_version);
				packer.write(MSG.getType().ordinal());
				packer.write(MSG.getChatType().ordinal());
				packer.write(MSG.getFrom());
				packer.write(MSG.getTo());
				packer.write(message.getBytes("UTF-8"));
				packer.write(MSG.getMsgTime());
				packer.writeArrayEnd();

				byte[] bytes = byteOutputStream.toByteArray();
				String topic = "";
				// Group topic "g/m/<to>/<prefix><from>", direct topic
				// "u/m/<prefix><to>/<prefix><from>"; with prefix "p", to "42" and from "7" the
				// direct topic is "u/m/p42/p7".
				if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
					topic = "g/m/" + MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
				} else {
					topic = "u/m/" + getPrefix()+MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
				}

				if (mqBinder != null) {
					// Only ids above 0 are tracked, so a message that gets 0 or a negative id
					// never receives a success status from onPublishACK.
					int networkMsgID = mqBinder.publishMessage(bytes, topic);
					if (networkMsgID > 0) {
						msgMap.put(networkMsgID, MSG);
					}
				}
			}
		} catch (IOException e) {
			FileLog.e("emm", e);
			e.printStackTrace();
		}
	}
	/**
	 * Same seven-element layout and topic rule as sendCmdMessage, with the text body as the
	 * content field.
	 */
	private void sendTextMessage(VYMessage MSG) {
		textMessageBody body = (textMessageBody)MSG.getBody();
		String message = body.getMessage();
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		Packer packer = msgPack.createPacker(byteOutputStream);
		try {
			if(message != null) {
				packer.writeArrayBegin(7);
				packer.write(_version);
				packer.write(MSG.getType().ordinal());
				packer.write(MSG.getChatType().ordinal());
				packer.write(MSG.getFrom());
				packer.write(MSG.getTo());
				packer.write(message.getBytes("UTF-8"));
				packer.write(MSG.getMsgTime());
				packer.writeArrayEnd();

				byte[] bytes = byteOutputStream.toByteArray();
				String topic = "";
				if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
					topic = "g/m/" + MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
				} else {
					topic = "u/m/" + getPrefix()+MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
				}

				if (mqBinder != null) {
					int networkMsgID = mqBinder.publishMessage(bytes, topic);
					if (networkMsgID > 0) {
						msgMap.put(networkMsgID, MSG);
					}
				}
			}
		} catch (IOException e) {
			FileLog.e("emm", e);
			e.printStackTrace();
		}
	}

	private void sendVoiceMessage(VYMessage MSG) {
		voiceMessageBody body = (voiceMessageBody)MSG.getBody();

		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		Packer packer = msgPack.createPacker(byteOutputStream);
		try {
			// Eight elements: the same seven header fields with an empty content field, followed
			// by a two-element array of duration and the raw audio bytes.
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(2);
			packer.write(body.getDuration());
			// The whole recording is read into memory and sent inline; no upload step is involved.
			byte []data = Utilities.readFileBytesPath(body.getFullPath());
			packer.write(data);
			packer.writeArrayEnd();
			packer.writeArrayEnd();

			byte[] bytes = byteOutputStream.toByteArray();
			String topic = "";
			if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g/m/" + MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			} else {
				topic = "u/m/" + getPrefix()+MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			}

			if (mqBinder != null) {
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) {
					msgMap.put(networkMsgID, MSG);
				}
			}
		} catch (IOException e) {
			FileLog.e("emm", e);
			e.printStackTrace();
		}
	}

	/**
	 * Records the message under its local path, then starts the upload; the publish happens later,
	 * in uploadFileComplete.
	 */
	private void sendDocumentMessage(final VYMessage MSG) {
		final NormalFileMessageBody body = (NormalFileMessageBody)MSG.getBody();
		putToDelayedMessages(body.getLocalUrl(), MSG);
		FileLoader.getInstance().uploadFile(body.getLocalUrl());
	}

	/**
	 * Called on stageQueue once the upload has filled in the remote URL; the trailing array
	 * carries file name, remote URL and size, matching type 3 on the receive side.
	 */
	private void sendDelayDocumentMessage(final VYMessage MSG) {
		final NormalFileMessageBody body = (NormalFileMessageBody)MSG.getBody();

		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		Packer packer = msgPack.createPacker(byteOutputStream);
		try {
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(3);

			packer.write(body.getFileName().getBytes("UTF-8"));
			packer.write(body.getRemoteUrl().getBytes("UTF-8"));
			packer.write(body.getFileSize());

			packer.writeArrayEnd();
			packer.writeArrayEnd();

			byte[] bytes = byteOutputStream.toByteArray();
			String topic = "";
			if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g/m/" + MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			} else {
				topic = "u/m/" + getPrefix()+MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			}

			if (mqBinder != null) {
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) {
					msgMap.put(networkMsgID, MSG);
				}
			}
		} catch (IOException e) {

			FileLog.e("emm", e);
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the first message registered for a path; a later message with the same path is not
	 * stored, though its upload is still started.
	 */
	private void putToDelayedMessages(String location, VYMessage message) {
		VYMessage MSG = delayedMessages.get(location);
		if(MSG == null) {
			delayedMessages.put(location, message);
		}
	}

	private void sendImageMessage(VYMessage MSG) {
		imageMessageBody body = (imageMessageBody)MSG.getBody();
		// generatePhotoSizes may replace the body's local URL with the rescaled file, so the
		// delayed-message key and the uploaded file are both that new path.
		generatePhotoSizes(body);
		putToDelayedMessages(body.getLocalUrl(), MSG);
		FileLoader.getInstance().uploadFile(body.getLocalUrl());
	}
	
	/**
	 * The trailing seven-element array carries thumbnail width, thumbnail height, thumbnail bytes,
	 * full width, full height, remote URL and file size, the order read for type 2.
	 */
	private void sendDelayImageMessage(VYMessage MSG) {
		
		imageMessageBody body = (imageMessageBody)MSG.getBody();

		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		Packer packer = msgPack.createPacker(byteOutputStream);
		try {
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(7);

			packer.write(body.getThumbnailWidth());
			packer.write(body.getThumbnailHeight());
			// The thumbnail travels inline, so the receiver can show it before fetching the full
			// image from the remote URL.
			byte []b =  Utilities.readFileBytesPath(body.getThumbnailUrl());
			packer.write(b);
			packer.write(body.getWidth());
			packer.write(body.getHeight());
			packer.write(body.getRemoteUrl().getBytes("UTF-8"));
			packer.write(body.getFileSize());

			packer.writeArrayEnd();
			packer.writeArrayEnd();

			byte[] bytes = byteOutputStream.toByteArray();
			String topic = "";
			if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g/m/" + MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			} else {
				topic = "u/m/" + getPrefix()+MSG.getTo()+"/"+getPrefix()+MSG.getFrom();
			}

			if (mqBinder != null) {
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) {
					msgMap.put(networkMsgID, MSG);
				}
			}
		} catch (IOException e) {
			
			FileLog.e("emm", e);
			e.printStackTrace();
		}		
	}
	
	private void generatePhotoSizes(imageMessageBody body) {
		boolean bScale = true;
		// Files of 100 KiB (102400 bytes) or less load with bScale false: an 80 KB photo is not
		// scaled while loading, a 150 KB one is.
		if(body.getFileSize() <= 100 * 1024) {
			bScale = false;
		}
		
		String path = body.getLocalUrl();
		Bitmap bitmap = Utilities.loadBitmap(path, 800, 800, bScale);
		
		// Writes a thumbnail bounded by 320x320 at quality 87; if it fails, the thumbnail fields
		// are left unset.
		PhotoSize size = Utilities.scaleAndSaveImage(bitmap, 320, 320, 87, true);
		if(size != null) {
			body.setThumbnailFileName(size.filename);
			body.setThumbnailUrl(size.localurl);
			body.setThumbnailFileSize(size.size);
			body.setThumbnailWidth(size.w);
			body.setThumbnailHeight(size.h);
		}
		
		// Writes the sent image bounded by 800x800 and points the body's name, path, size and
		// dimensions at the new file.
		size = Utilities.scaleAndSaveImage(bitmap, 800, 800, 87, false);
		if(size != null) {
			body.setFileName(size.filename);
			body.setLocalUrl(size.localurl);
			body.setFileSize(size.size);
			body.setWidth(size.w);
			body.setHeight(size.h);
		}

        // The bitmap is recycled explicitly only below API level 11.
        if (Build.VERSION.SDK_INT < 11) {
            if (bitmap != null) {
                bitmap.recycle();
				FileLog.d("emm","recycle bitmap");
            }
        }
	}
	
	/**
	 * Maps the raw code on the UI thread: 0 stays 0 and sets connected, 0x6e becomes 1, 0x0f
	 * becomes 2, and any other rc becomes 10+rc, so rc 4 gives 14, which is handled as being
	 * signed in elsewhere.
	 */
	void onConnect(final int rc) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run(){
				FileLog.d("emm","onConnect rc="+rc);
				int ret = rc;
				if(rc != 0 && rc != 0x6e && rc != 0x0f) {
					ret = 0x0a+rc;
				}
				else {
					if (ret == 0x6e) {
						ret = 1;
					}
					else if(ret == 0x0f) {
						ret = 2;
					}
				}

				if (ret != 14) {
					if (ret == 0) {
						connected = true;
						FileLog.d("emm","connect server success*****************");
					}

					if(_connectionCbk != null) {
						_connectionCbk.onConnected(ret);
					}
				} else {
					// 同一账号在别处登录，被踢下线
					if (_connectionCbk != null) {
						FileLog.d("emm","have same account login,you have been kicked");
						_connectionCbk.onDisconnected(2);
					}

					// Logs the user out after the listener is told, which clears activation and
					// disconnects.
					IMClient.getInstance().logOut();           
				}
				// Every connect result ends a pending login, successful or not.
				isLogging = false;
			}
		});
	}
	/**
	 * The code reported is 0 if mobile or Wi-Fi is connected when the task runs and 1 otherwise;
	 * the check runs on stageQueue and the callback on the UI thread.
	 */
	void onDisConnect(final int rc) {
		Utilities.stageQueue.postRunnable(new Runnable() {
			public void run() {
				// 网络在线为0，无网络为1
				if(isNetworkOnline()){
					connectionState = 0;
				}else{
					connectionState = 1;
				}
				final int stateCopy = connectionState;
				FileLog.d("emm","onDisConnect rc="+stateCopy);
				Utilities.RunOnUIThread(new Runnable(){
					public void run(){
						if(_connectionCbk != null) {
							_connectionCbk.onDisconnected(stateCopy);
						}
					}
				});
			}
		});
	}
	/**
	 * Starts at 2 and is overwritten with 0 or 1 on each disconnect.
	 */
	private volatile int connectionState = 2;

	/**
	 * Runs on the UI thread after a publish is acknowledged: it marks the message as sent, saves
	 * it again and sets the conversation's send state to 1.
	 */
	private void onSendMessageResponse(VYMessage MSG) {
		VYConversation dia = null;
		if (MSG.getDirect() == VYMessage.Direct.SEND) {
			dia = ChatManager.getInstance().getConversation(MSG.getTo(), MSG.getChatType());
		} else {
			dia = ChatManager.getInstance().getConversation(MSG.getFrom(), MSG.getChatType());
		}
		MSG.setStatus(Status.SUCCESS);
		
		updateMemoryAndDB(MSG);

		dia.updateMessageSendState(MSG.getMsgId(), 1);
		if(_messageListener != null) {
			_messageListener.onSendMessageResponse(MSG);
		}
	}

	/**
	 * An ack whose id is not in msgMap, including a repeated ack after removal, is ignored.
	 */
	void onPublishACK(final int msgID) {
		Utilities.stageQueue.postRunnable(new Runnable() {
            public void run() {
                if (msgMap.get(msgID) != null) {
                    final VYMessage MSG = msgMap.get(msgID);
                    MSG.setStatus(Status.SUCCESS);
                    msgMap.remove(msgID);

                    Utilities.RunOnUIThread(new Runnable() {
                        public void run() {
                            onSendMessageResponse(MSG);
                        }
                    });
                }
            }
        });
	}
	
	/**
	 * Holds incoming messages that arrive while no event listener is registered.
	 */
	private ArrayList<VYMessage> _delayMsgList = new ArrayList<>();

	private void onMessageArrival(VYMessage MSG) {
		FileLog.d("emm", "onMessageArrival");
		// Messages buffered here skip the storage step below and are handed out at the next
		// arrival after a listener is registered.
		if (_messageListener == null) {
			FileLog.d("emm", "messagelist is empty");
			_delayMsgList.add(MSG);
			return;
		}

		if(MSG.getType() == VYMessage.Type.IMAGE) {
			imageMessageBody im = (imageMessageBody)MSG.getBody();
			FileLog.d("emm", "RemoteUrl=" + im.getRemoteUrl());
		}

		FileLog.d("emm", "receive msg");
		
		updateMemoryAndDB(MSG);

		if (_messageListener != null) {
			// Buffered messages are delivered first, in arrival order, then the current one, and
			// the buffer is emptied.
			for (int j = 0; j < _delayMsgList.size(); j++) {
				VYMessage delayMsg = _delayMsgList.get(j);
				_messageListener.onMessageArrival(delayMsg);
			}

			_messageListener.onMessageArrival(MSG);
		}
		_delayMsgList.clear();
	}

	/**
	 * Decodes the seven header fields on stageQueue, then reads the type-specific tail; type 0 is
	 * text, 1 voice, 2 image, 3 document and 4 command, and any other type is consumed without
	 * producing a message.
	 */
	void onMessageArrival(String topic, final byte[] payload) {
		Utilities.stageQueue.postRunnable(new Runnable() {
           public void run(){
            MessagePack msgPack = new MessagePack();
            ByteArrayInputStream in = new ByteArrayInputStream(payload);
            Unpacker unpacker = msgPack.createUnpacker(in);
               try {
                   unpacker.readArrayBegin();
                   unpacker.readInt();
                   int type = unpacker.readInt();
                   int chattype = unpacker.readInt();
                   String from_id = unpacker.readString();
                   String toid = unpacker.readString();
                   byte[] contents = unpacker.readByteArray();
                   // Time is read as a double and cast to long, so any fraction is dropped.
                   long msgtime = (long) unpacker.readDouble();
                   if (type == 0) {
                       unpacker.readArrayEnd();
                       String content = new String(contents, "UTF-8");

					   textMessageBody body = new textMessageBody(content);
					   final VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.TEXT);
					   MSG.addBody(body);
					   MSG.setFrom(from_id);
					   MSG.setTo(toid);
					   // Chat type 0 is a direct chat; any other value is treated as a group.
					   if (chattype == 0) {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					   } else {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					   }
					   MSG.setMsgTime(msgtime);
					   Utilities.RunOnUIThread(new Runnable() {
						   public void run() {
							   onMessageArrival(MSG);
						   }
					   });
				   } else if (type == 1) {
					   // The voice tail is duration and audio bytes; the audio goes to a new
					   // "<uuid>.m4a" file in the system directory, and only the file name is
					   // stored in the body.
					   unpacker.readArrayBegin();
					   int duration = unpacker.readInt();
					   byte[] audio_data = unpacker.readByteArray();
					   unpacker.readArrayEnd();
					   unpacker.readArrayEnd();
					   String fileName = Utilities.getUUID() + ".m4a";
					   String mountPath = Utilities.getSystemDir().getAbsolutePath() + "/" + fileName;
					   Utilities.BytesWriteToFile(Utilities.getSystemDir().getAbsolutePath(), fileName, audio_data);

					   voiceMessageBody body = new voiceMessageBody();
					   body.setDuration(duration);
					   body.setFileName(fileName);

					   final VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.VOICE);
					   MSG.addBody(body);
					   MSG.setFrom(from_id);
					   MSG.setTo(toid);
					   if (chattype == 0) {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					   } else {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					   }
					   MSG.setMsgTime(msgtime);
					   Utilities.RunOnUIThread(new Runnable() {
						   public void run() {
							   onMessageArrival(MSG);
						   }
					   });
				   } else if(type == 2) {
					   // The image tail is thumbnail width, height and bytes, full width and
					   // height, remote URL and size; only the thumbnail is written locally.
					   unpacker.readArrayBegin();
					   int small_w = unpacker.readInt();
	                   int small_h = unpacker.readInt();
	                   byte[] image_data = unpacker.readByteArray();
	                   int big_w = unpacker.readInt();
	                   int big_h = unpacker.readInt();
	                   byte[] url = unpacker.readByteArray();
	                   String sUrl = new String(url, "UTF-8");
	                   long size = unpacker.readLong();
					   unpacker.readArrayEnd();
					   unpacker.readArrayEnd();

					   imageMessageBody body = new imageMessageBody();
	                   File f = Utilities.getFileFromBytes(image_data);

					   body.setThumbnailFileName(f.getName());	
					   body.setThumbnailFileSize(f.length());
					   body.setThumbnailWidth(small_w);
					   body.setThumbnailHeight(small_h);
					   body.setThumbnailUrl(f.getAbsolutePath());
					   body.setHeight(big_h);
					   body.setWidth(big_w);
					   body.setRemoteUrl(sUrl);
	                   body.setFileSize(size);
	                   
					   final VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.IMAGE);
					   MSG.addBody(body);
					   MSG.setFrom(from_id);
					   MSG.setTo(toid);
					   if (chattype == 0) {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					   } else {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					   }

					   MSG.setMsgTime(msgtime);
					   Utilities.RunOnUIThread(new Runnable() {
						   public void run() {
							   onMessageArrival(MSG);
						   }
					   });
				   } else if(type == 3) {
					   // The document tail is file name, remote URL and size; no file content is
					   // carried, so download fetches it later.
					   unpacker.readArrayBegin();
					   byte [] filename = unpacker.readByteArray();
					   String sOrgFileName = new String(filename, "UTF-8");

					   byte [] remoteFileUrl = unpacker.readByteArray();
					   String sRemoteFileUrl = new String(remoteFileUrl, "UTF-8");
					   long fileSize=  unpacker.readLong();
					   unpacker.readArrayEnd();

					   unpacker.readArrayEnd();

					   NormalFileMessageBody body = new NormalFileMessageBody();
					   body.setFileName(sOrgFileName);
					   body.setRemoteUrl(sRemoteFileUrl);
					   body.setFileSize(fileSize);

					   final VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.DOCUMENT);
					   MSG.addBody(body);
					   MSG.setFrom(from_id);
					   MSG.setTo(toid);
					   if (chattype == 0) {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					   } else {
						   MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					   }
					   MSG.setMsgTime(msgtime);
					   Utilities.RunOnUIThread(new Runnable() {
						   public void run() {
							   onMessageArrival(MSG);
						   }
					   });
				   } else if(type == 4) {
					   // Command messages reuse the header's content field as the action string
					   // and have no tail array.
					   String content = new String(contents, "UTF-8");
					   cmdMessageBody body = new cmdMessageBody(content);
					   final VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.CMD);
					   MSG.addBody(body);
					   MSG.setFrom(from_id);
					   MSG.setTo(toid);
					   if (chattype == 0) {
						   MSG.setChatType(ChatType.CHATTYPE_SINGLE);
					   } else {
						   MSG.setChatType(ChatType.CHATTYPE_GROUP);
					   }
					   MSG.setMsgTime(msgtime);
					   Utilities.RunOnUIThread(new Runnable() {
						   public void run() {
							   onMessageArrival(MSG);
						   }
					   });
				   }
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
        });
	}

	void onLog(int level, String content) {
		FileLog.d("emm", content);
	}
	
	/**
	 * Checks mobile first, then Wi-Fi; any other network type, or an exception such as a null
	 * context, counts as offline.
	 */
	boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return status;
	}

	void uploadFileComplete(final String location, final String url) {
		// The server returns a path, which is appended to the HTTP address to form the remote URL
		// placed in the message.
		final String fullUrl = _httpServerAddress + url;
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				// A reply of "0" or "-2" is treated as a failed upload and sent to
				// uploadFileFailed.
				if (url.compareTo("0") == 0 || url.compareTo("-2") == 0) {
					FileLog.d("emm", "failed upload file,actually web webserver can't write disk and return value="+url);
					uploadFileFailed(location);
				} 
				else {
					final VYMessage MSG = delayedMessages.get(location);
					if(MSG.getType() == VYMessage.Type.IMAGE) {		
						imageMessageBody body = (imageMessageBody)MSG.getBody();
						body.setRemoteUrl(fullUrl);
						FileLog.d("emm", fullUrl);

						Utilities.stageQueue.postRunnable(new Runnable() {
							public void run() {
								sendDelayImageMessage(MSG);
							}
						});
					} else if(MSG.getType() == VYMessage.Type.DOCUMENT) {
						NormalFileMessageBody body = (NormalFileMessageBody)MSG.getBody();
						body.setRemoteUrl(fullUrl);
						System.out.println("fullUrl="+fullUrl);

						Utilities.stageQueue.postRunnable(new Runnable() {
							public void run() {
								sendDelayDocumentMessage(MSG);
							}
						});
					}
					// Posted and removed after the publish is queued; the queued task keeps its
					// own reference to the message, so removing the entry does not affect it.
					NotificationCenter.getInstance().postNotificationName(10000, location);
					delayedMessages.remove(location);
				}
			}
		});
	}
	
	/**
	 * Marks the pending message FAILED, saves it, drops it from delayedMessages and posts 10001
	 * with the path; unknown paths are ignored.
	 */
	void uploadFileFailed(final String location) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				VYMessage MSG = delayedMessages.get(location);
				if(MSG != null) {
					MSG.setStatus(Status.FAILED);
					updateMemoryAndDB(MSG);
					delayedMessages.remove(location);
					NotificationCenter.getInstance().postNotificationName(10001, location);
				}
			}
		});
	}
	
	/**
	 * Progress is forwarded as 10002 only while the path is still pending.
	 */
	void uploadFileProgress(final String location, final float progress) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				VYMessage MSG = delayedMessages.get(location);
				if(MSG != null) {
					NotificationCenter.getInstance().postNotificationName(10002, location, progress);
				}
			}
		});
	}
	/*
	 * 下载文件进度
	 */
	void downFileProgress(final String location, final float progress) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				// Sent on the UI thread as 10003 with the path and progress, with no lookup in
				// delayedMessages.
				NotificationCenter.getInstance().postNotificationName(10003, location, progress);
			}
		});
	}
	
	void downFileFailed(final String location) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				// Removing by this key also clears a pending upload under the same path;
				// downloadInner calls this with the remote URL as the key.
				delayedMessages.remove(location);
				NotificationCenter.getInstance().postNotificationName(10005, location);
			}
		});
	}
	
	void downFileComplete(final String location ) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				delayedMessages.remove(location);
				NotificationCenter.getInstance().postNotificationName(10004, location);
			}
		});
	}
	/**
	 * Upload ids 10006, 10007 and 10008 are exclusive branches; download ids 10009, 100010 and
	 * 100011 are tested separately. Each expects the path first and, for progress, a Float second.
	 */
	public void didReceivedNotification(int id, Object... args) {
		if (id == 10006) {
			uploadFileComplete((String)args[0], (String)args[1]);
		} else if (id == 10007) {
			uploadFileFailed((String) args[0]);
		} else if(id == 10008) {
			uploadFileProgress((String)args[0], (Float)args[1]);
		}
		
		if(id == 10009) {
			downFileProgress((String)args[0], (Float)args[1]);
		}
		
		if(id == 100010) {
			downFileComplete((String)args[0]);
		}
		
		if(id == 100011) {
			downFileFailed((String)args[0]);
		}
	}
	/*
	 * 登录到http服务器
	 */
	private void loginInternal(String account, String password) {
		// The device id and device type "0" go with the hashed credentials to checkuserpwd.
		String deviceID = Utilities.getDeviceID();
	
		RequestParams params = new RequestParams();
		params.put("account", account);
		params.put("userpwd", password);
		params.put("deviceno", deviceID);
		params.put("devicetype", "0");

		FileLog.d("emm","account="+account);

		String loginAddress = _httpServerAddress + "/ClientAPI/" + "checkuserpwd";
		FileLog.d("emm","imclient login step 2*********************" + loginAddress);
		sendLoginRequest(loginAddress, params);
	}
	
	private void loginCallback(final int rc) {
		Utilities.RunOnUIThread(new Runnable() {
			public void run() {
				if (_loginCbk != null) {
					if(rc == 0) {
						// The flag is saved before startService because startService checks
						// isLoggedIn, which reloads the flag from preferences.
						Utilities.clientActivated = true;
						saveSession();

						startService();															
						_loginCbk.onSuccess();

						MessagesStorage.setApplicationContext(getContext());
						MessagesStorage.getInstance().openDatabase();
						FileLog.d("emm","imclient login step 7*********************");
					}
					else {
						FileLog.d("emm","imclient login step 8*********************" + rc);
						// Only failures clear isLogging here; on success the guard stays set until
						// onConnect.
						isLogging = false;

						_loginCbk.onError(rc);
					}
				}
			}
		});
	}
	
	/**
	 * The request is posted to stageQueue and the response is parsed there too; every result goes
	 * back through loginCallback on the UI thread.
	 */
	private void sendLoginRequest(final String httpUrl, final RequestParams params) {
		Runnable runnable = new Runnable() {
			public void run(){
				FileLog.d("emm","imclient login step 3*********************");

				if(client == null){
					FileLog.d("emm","imclient login step 4*********************");
					return ;
				}

				client.setTimeout(10);
				client.post(httpUrl, params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(final String response ) {
						FileLog.d("emm", "login response received");
						FileLog.d("emm","imclient login step 5*********************");
						Utilities.stageQueue.postRunnable(new Runnable() {
							public void run() {
								try {
									JSONTokener jsonParser = new JSONTokener(response);
									JSONObject ret = (JSONObject) jsonParser.nextValue();
									if (ret.has("result")) {
										if (ret.getInt("result") == -2) {
											loginCallback(VYCallBack.ERROR_EXCEPTION_SESSION_EXPIRED);
											return ;
										}
									}
									// A response without "result" counts as 0 and takes the
									// success path.
									int bRet =0;
									if(ret.has("result")) {
										bRet = ret.getInt("result");
									}

									if(bRet == 0) {
										// setAccount runs before parseUserResult saves the
										// session, so the saved account is the server's
										// identification rather than the name typed in.
										if(ret.has("identification")) {
											String id = ret.getString("identification");
											setAccount(id);
										}

										if(ret.has("userid")){
											setUserid(ret.getInt("userid"));
										}

										if(ret.has("prefix")){
											setPrefix(ret.getString("prefix"));
										}
										parseUserResult(ret);

										loginCallback(0);
									} else if(bRet == 6) {
										loginCallback(VYCallBack.ERROR_EXCEPTION_INCORRECT_ACCOUNT);
									} else if(bRet == 5) {
										loginCallback(VYCallBack.ERROR_EXCEPTION_INCORRECT_PASSWORD);
									} else if(bRet == 1) {
										loginCallback(VYCallBack.ERROR_EXCEPTION_ACCOUNT_NOT_ACTIVI);
									} else if(bRet == 2) {
										loginCallback(VYCallBack.ACCOUNT_HAS_BEEN_FROZEN);
									} else if(bRet == 7) {
										loginCallback(VYCallBack.TWO_LEVEL_DOMAIN_NAME_ERROR);
									} else if(bRet == 8) {
										loginCallback(VYCallBack.COMPANY_DOES_NOT_HAVE_THIS_USER);
									} else {
										loginCallback(VYCallBack.ERROR_EXCEPTION_NONETWORK_ERROR);
									}
								} catch (Exception e) {
									FileLog.d("emm","imclient login step 6*********************");
									e.printStackTrace();
									loginCallback(VYCallBack.ERROR_EXCEPTION_NONETWORK_ERROR);
								}
							}
						});
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Utilities.stageQueue.postRunnable(new Runnable() {
							public void run() {
								FileLog.d("emm","login failure");
								loginCallback(VYCallBack.ERROR_EXCEPTION_NONETWORK_ERROR);
							}
						});
					}
				});
			}
		};
		Utilities.stageQueue.postRunnable(runnable);
	}
	/**
	 * Throws JSONException if "firstname" or "sessionid" is missing, which turns a server success
	 * into the no-network error.
	 */
	private void parseUserResult(JSONObject jo) throws JSONException {
		_nickname = jo.getString("firstname");
		_tokenId = jo.getString("sessionid");
		FileLog.d("emm", "web return sessionid");
		saveSession();
	}
	
	/**
	 * Returns the existing conversation or creates one, so a caller never receives null from the
	 * manager's lookup alone.
	 */
	private VYConversation getChat(String chatID, ChatType chatType) {
		VYConversation chat = ChatManager.getInstance().findConversation(chatID, chatType);
		if (chat == null) {
			chat = ChatManager.getInstance().createConversation(chatID, chatType);
		}
		return chat;
	}
		
	private void updateMemoryAndDB(VYMessage MSG) {
		VYConversation dia = null;
		// Group conversations are keyed "g" plus the recipient; direct ones are "u" plus the peer,
		// which is the recipient for sent messages and the sender for received ones, so "7"
		// becomes "u7".
		if (MSG.getChatType() == ChatType.CHATTYPE_GROUP) {
			dia = getChat("g" + MSG.getTo(), MSG.getChatType());
		} else if (MSG.getDirect() == VYMessage.Direct.SEND) {
			dia = getChat("u" + MSG.getTo(), MSG.getChatType());
		} else {
			dia = getChat("u" + MSG.getFrom(), MSG.getChatType());
		}
		if (dia != null) {
			dia.setDate(MSG.getMsgTime());
			dia.setLastMid(MSG.getMsgId());
			dia.setMessage(MSG);
			dia.addMessage(MSG);
			// Only received messages raise the unread count; calling this again for the same
			// received message raises it again.
			if (MSG.getDirect() == VYMessage.Direct.RECEIVE) {
				dia.setUnReadCount(dia.getUnReadCount() + 1);
			}
		}

		// Always saved to storage, even if no conversation was resolved.
		MessagesStorage.getInstance().putDialogsAndMessages(MSG);
	}

	/**
	 * Blocking download into "<external storage>/file/<name>"; download runs it on a worker
	 * thread, and progress and completion are posted to the UI thread.
	 */
	public void downloadInner(final VYMessage MSG) {
		NormalFileMessageBody body = (NormalFileMessageBody)MSG.getBody();
		String urlStr = body.getRemoteUrl();
		String folderName = "file";
		String fileName = body.getFileName();

		OutputStream output = null;
		File file = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			String SDCard = Environment.getExternalStorageDirectory() + "";
			String pathName = SDCard + "/" + folderName + "/" + fileName;

			file = new File(pathName);
			String baseDir = new File(SDCard + "/" + folderName).getCanonicalPath();
			// A name that resolves outside the download folder, for example one containing "../",
			// throws and ends in downFileFailed.
			if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
				throw new IOException("file name leaves download folder: " + fileName);
			}
			body.setLocalUrl(pathName);

			InputStream input = conn.getInputStream();
			long size = body.getFileSize();
			String dir = SDCard + "/" + folderName;
			File pathFile = new File(dir);
			// Creates the folder if needed; an existing file is opened and overwritten.
			pathFile.mkdir();
			file.createNewFile();

			output = new FileOutputStream(file);
			/*读取大文件*/
			System.out.println("size="+size);
			byte[] bs = new byte[1024];
			int len;
			float prolen = 0;
			while ((len = input.read(bs)) != -1) {
				output.write(bs, 0, len);
				prolen += len;
				output.flush();
				// Progress counts bytes over the declared size: size 2048 gives 50 after the first
				// 1024-byte read. A size of 0 makes the float division Infinity, and the int cast
				// then yields Integer.MAX_VALUE.
				final float percent = (prolen / size) * 100;
				
				Utilities.RunOnUIThread(new Runnable() {
					public void run(){
						MSG.setProgress((int)(percent));
						// Posted without arguments, unlike downFileProgress, so observers have to
						// read the progress from the message.
						NotificationCenter.getInstance().postNotificationName(10003);
					}
				});
				
			}
			
			FileLog.d("emm", "download success");
			
			Utilities.RunOnUIThread(new Runnable() {
				public void run(){
					MessagesStorage.getInstance().putDialogsAndMessages(MSG);

					NotificationCenter.getInstance().postNotificationName(10004);
				}
			});
			
			return ;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; the remote URL is used as the failure key.
		downFileFailed(urlStr);
		return ;
	}
	/**
	 * Starts a new thread for each call, with no limit on how many downloads run at once.
	 */
	public void download(final VYMessage MSG) {
        new Thread(new Runnable() {
            public void run() {
            	downloadInner(MSG);
            }
        }).start();
	}
}
