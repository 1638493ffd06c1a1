package info.emm.messenger;

/**
 * A pooled buffer that an object is serialized into; buffer holds the written bytes up to its
 * limit.
 */
public class ByteBufferDesc extends SerializedData {
	public ByteBufferDesc(int size) {
		// Capacity and limit both start at exactly size.
		super(new byte[size]);
	}
}
