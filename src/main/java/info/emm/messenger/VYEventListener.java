package info.emm.messenger;

/**
 * Handle received message in your APP layer
 * 
 */
public interface VYEventListener
{
	public void onSendMessageResponse(MQ.VYMessage message);

	/**
	 * Called for each incoming chat message.
	 */
	public void onMessageArrival(MQ.VYMessage message);
}
