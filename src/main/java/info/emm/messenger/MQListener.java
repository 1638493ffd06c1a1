/*
 * Callback contract for a message connection: command arrival with raw bytes, connect and
 * disconnect error codes, publish acknowledgements by message id, and log output.
 */
package info.emm.messenger;

 public interface MQListener
{
    /*当收到订阅消息的时候调用，message为消息内容
    */
    void onMessageArrival(String cmd,byte[] message);
    /*连接到服务器时调用，errorCode为连接结果
    */
    void onConnect(int errorCode);
    /*当和服务器断开连接的时候的时候调用，errorCode为断开连接的错误码
    */
    void onDisConnect(int errorCode);
    /*消息发布ACK，服务端回应
        参数：消息id
    */
    void onPublishACK(int messageId);

    void onLog(int type,String msg);
}
