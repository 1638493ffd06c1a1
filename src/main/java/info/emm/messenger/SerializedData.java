package info.emm.messenger;

import java.nio.ByteBuffer;

/**
 * Reads the tagged binary format from a stored byte array.
 */
public class SerializedData extends AbsSerializedData {
	private final ByteBuffer buffer;

	public SerializedData(byte[] data) {
		buffer = ByteBuffer.wrap(data);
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
