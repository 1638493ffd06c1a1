/*
 * Plays a second user. It logs in through Host.checkUserPwd, then connects to the local MQTT port
 * using its identification as both client id and user name and its session id as password, and
 * records what the server delivers. The static pack, unpack and unpackExtra build and read
 * payloads in the SDK's field order, so tests can forge arrivals and inspect what alice sent.
 */
package info.emm.messenger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another user's client: its own checkuserpwd, then a plain MQTT connection (Paho). */
public class Peer implements MqttCallback {
	public final MqttClient client;
	/**
	 * messageArrived appends to both lists together, so the same index in each describes one
	 * message; copy-on-write lists let the test thread read while Paho's callback thread writes.
	 */
	public final List<String> topics = new CopyOnWriteArrayList<>();
	public final List<byte[]> payloads = new CopyOnWriteArrayList<>();

	public Peer(String account, String password) throws Exception {
		JSONObject login = Host.checkUserPwd(account, password);
		String id = login.getString("identification");
		// MemoryPersistence keeps in-flight QoS state in memory instead of in Paho's default file
		// store.
		client = new MqttClient("tcp://127.0.0.1:" + Host.server.mqttPort(), id, new MemoryPersistence());
		client.setCallback(this);
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(id);
		options.setPassword(login.getString("sessionid").toCharArray());
		client.connect(options);
	}

	/** A message in the SDK's msgpack layout: version, type, chat type, from, to, contents, time, then the type's extra array. */
	public static byte[] pack(int type, int chatType, String from, String to, String contents, Object... extra) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Packer packer = new MessagePack().createPacker(bytes);
		// Seven fields, or eight when extras are given; e.g. pack(1, 0, from, to, "", 4, bytes)
		// writes an outer array of 8 whose last element is the array [4, bytes].
		packer.writeArrayBegin(extra.length > 0 ? 8 : 7);
		// The version is always 1, the contents go as raw UTF-8 bytes rather than a string, and
		// the time is a fixed double.
		packer.write(1).write(type).write(chatType).write(from).write(to).write(contents.getBytes("UTF-8")).write(1700000000.0);
		if (extra.length > 0) {
			packer.writeArrayBegin(extra.length);
			for (Object o : extra) {
				packer.write(o);
			}
			packer.writeArrayEnd();
		}
		packer.writeArrayEnd();
		return bytes.toByteArray();
	}

	/** Opens a received payload after its seven common fields, checking type and sender. */
	public static Unpacker unpack(byte[] payload, int type, String from) throws Exception {
		Unpacker u = new MessagePack().createUnpacker(new ByteArrayInputStream(payload));
		u.readArrayBegin();
		// The version and, after the type check, the chat type are skipped; the returned unpacker
		// is left at the receiver field.
		u.readInt();
		org.junit.Assert.assertEquals(type, u.readInt());
		u.readInt();
		org.junit.Assert.assertEquals(from, u.readString());
		return u;
	}

	/** Opens a received payload at its type's extra array. */
	public static Unpacker unpackExtra(byte[] payload, int type, String from) throws Exception {
		Unpacker u = unpack(payload, type, from);
		// Skips the receiver, contents and time in the order pack writes them, then enters the
		// extra array.
		u.readString();
		u.readByteArray();
		u.readDouble();
		u.readArrayBegin();
		return u;
	}

	public void publish(String topic, byte[] payload) throws Exception {
		// QoS 1, not retained.
		client.publish(topic, payload, 1, false);
	}

	public void connectionLost(Throwable cause) {
	}

	public void messageArrived(String topic, MqttMessage message) {
		topics.add(topic);
		payloads.add(message.getPayload());
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
