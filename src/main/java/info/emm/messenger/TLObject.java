/*
 * Base for serializable objects; getObjectSize reuses serializeToStream against a counting stream.
 */
package info.emm.messenger;

import java.nio.ByteBuffer;

/**
 * Base of every object in the tagged binary format.
 */
public class TLObject {
	public void readParams(AbsSerializedData stream) {
	}

	public void serializeToStream(AbsSerializedData stream) {
	}

	public void parseVector(MQ.Vector vector, AbsSerializedData stream) {
		int count = stream.readInt32();
		for (int a = 0; a < count; a++) {
			// Each element is preceded by its own int32, read here and passed with the stream to
			// TLClassStore.
			vector.objects.add(TLClassStore.Instance().TLdeserialize(stream, stream.readInt32()));
		}
	}

	/** The number of bytes serializeToStream writes. */
	public int getObjectSize() {
		final int[] size = {0};
		serializeToStream(new AbsSerializedData() {
			@Override
			protected ByteBuffer out(int count) {
				// Counts instead of storing: writeString("abc") asks out(4) then out(3), giving 7;
				// the scratch buffer only absorbs the put.
				size[0] += count;
				return ByteBuffer.allocate(count);
			}

			@Override
			protected ByteBuffer in() {
				return null;
			}
		});
		return size[0];
	}
}
