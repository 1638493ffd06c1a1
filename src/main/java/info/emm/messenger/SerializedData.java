package info.emm.messenger;

import java.nio.ByteBuffer;

/**
 * Reads the tagged binary format from a stored byte array, or writes it into one.
 */
public class SerializedData extends AbsSerializedData {
	public final ByteBuffer buffer;

	public SerializedData(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	@Override
	protected ByteBuffer out(int size) {
		// Writes and reads share one position, and size is not checked here. Writing past the
		// limit throws BufferOverflowException.
		return buffer;
	}

	@Override
	protected ByteBuffer in() {
		return buffer;
	}
}
