package info.emm.messenger;

/**
 * Handle the connection in your APP
 * 
 */
public interface VYConnectionListener
{
	/**
	 * The client has been connected to server
	 */
	public void onConnected(int errorCode);

	/**
	 * The client has been disconnected from server.
	 */
	public void onDisconnected(int errorCode);
}
