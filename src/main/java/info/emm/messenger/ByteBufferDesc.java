package info.emm.messenger;

import java.nio.ByteBuffer;

/**
 * A pooled buffer that an object is serialized into; buffer holds the written bytes up to its
 * limit.
 */
public class ByteBufferDesc extends AbsSerializedData {
	public ByteBuffer buffer;

	public ByteBufferDesc(int size) {
		buffer = ByteBuffer.allocate(size);
	}

	@Override
	protected ByteBuffer out(int size) {
		return buffer;
	}

	@Override
	protected ByteBuffer in() {
		return buffer;
	}
}
