package info.emm.messenger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The tagged binary format's fields: ints, longs and doubles big-endian, a bool as one byte, a
 * string as its UTF-8 length then its bytes. Subclasses say where the bytes go and come from.
 */
public abstract class AbsSerializedData {
	/** A buffer with room for the next size bytes to be written. */
	protected abstract ByteBuffer out(int size);

	/** The buffer the next field is read from. */
	protected abstract ByteBuffer in();

	public void writeInt32(int value) {
		out(4).putInt(value);
	}

	public void writeInt64(long value) {
		out(8).putLong(value);
	}

	public void writeDouble(double value) {
		out(8).putDouble(value);
	}

	/**
	 * Writes 1 or 0. readBool takes any nonzero byte as true.
	 */
	public void writeBool(boolean value) {
		out(1).put((byte) (value ? 1 : 0));
	}

	/**
	 * The length is the UTF-8 byte count, not the char count. For example, "é" writes 2, then two
	 * bytes.
	 */
	public void writeString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt32(bytes.length);
		out(bytes.length).put(bytes);
	}

	public int readInt32() {
		return in().getInt();
	}

	public long readInt64() {
		return in().getLong();
	}

	public double readDouble() {
		return in().getDouble();
	}

	public boolean readBool() {
		return in().get() != 0;
	}

	public String readString() {
		// Reads the length writeString wrote, then exactly that many bytes. A negative length
		// throws before anything else is read.
		byte[] bytes = new byte[readInt32()];
		in().get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
