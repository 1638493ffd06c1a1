/*
 * Turns a constructor tag read from a stream into a new object of the registered class and fills
 * it through readParams. The tag table is built once, in the constructor of the shared instance
 * that Instance() creates on first use. Callers read the tag themselves and pass it in, as
 * VYMessage.readParams does for its body. Failures are logged and come back as null instead of
 * being thrown.
 */
package info.emm.messenger;

import java.util.HashMap;

public class TLClassStore {
	/**
	 * Only classes registered in the constructor can be rebuilt; any other tag is logged in hex
	 * and yields null.
	 */
	private HashMap<Integer, Class> classStore = new HashMap<Integer, Class>();

	public TLClassStore() {

		classStore.put(MQ.VYMessage.constructor, MQ.VYMessage.class);// VY消息
		classStore.put(MQ.textMessageBody.constructor,MQ.textMessageBody.class);// 文本消息
		classStore.put(MQ.voiceMessageBody.constructor,MQ.voiceMessageBody.class);// 语音

		classStore.put(MQ.imageMessageBody.constructor, MQ.imageMessageBody.class);// 图片消息
		classStore.put(MQ.NormalFileMessageBody.constructor,MQ.NormalFileMessageBody.class);// 文件消息
		classStore.put(MQ.cmdMessageBody.constructor, MQ.cmdMessageBody.class);// 服务端命令
	}

	static TLClassStore store = null;

	public static TLClassStore Instance() {
		if (store == null) {
			store = new TLClassStore();
		}
		return store;
	}

	/**
	 * Catches any exception from reading, logs it and returns null, so a null result can mean an
	 * unknown tag or a failed read.
	 */
	public TLObject TLdeserialize(AbsSerializedData stream, int constructor) {
		try {
			return TLdeserialize(stream, constructor, null);
		} catch (Exception e) {
			FileLog.e("emm",e);
			e.printStackTrace();
		}
		return null;
	}

	public TLObject TLdeserialize(AbsSerializedData stream, int constructor,
			TLObject request) {
		TLObject response = null;
		Class objClass = classStore.get(constructor);
		if (objClass != null) {
			try {
				// Each registered class needs an accessible no-argument constructor for this call
				// to succeed.
				response = (TLObject) objClass.newInstance();
				if (response instanceof MQ.Vector) {
					if (request == null) {
						// Without a request, a vector is read as a count followed by that many
						// 32-bit ints.
						int count = stream.readInt32();
						for (int a = 0; a < count; a++) {
							((MQ.Vector) response).objects.add(stream.readInt32());
						}
						return response;
					} else {
						request.parseVector((MQ.Vector) response, stream);
					}
				} else {
					response.readParams(stream);
				}
			} catch (IllegalAccessException e) {
				FileLog.e("emm","can't create class");
				return null;
			} catch (InstantiationException e) {
				FileLog.e("emm","can't create class");
				return null;
			}

		} else {
			FileLog.e("emm",String.format("unknown class %x", constructor));
			return null;
		}
		return response;

	}
}
