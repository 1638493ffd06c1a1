/*
 * Pools serialization buffers under one lock; reuseFreeBuffer puts back buffers that getFreeBuffer
 * later draws from.
 */
package info.emm.messenger;

import java.util.ArrayList;

/**
 * Hands out serialization buffers and takes them back for reuse.
 */
public class BuffersStorage {
	private final ArrayList<ByteBufferDesc> freeBuffers = new ArrayList<>();

	public synchronized ByteBufferDesc getFreeBuffer(int size) {
		for (int a = 0; a < freeBuffers.size(); a++) {
			ByteBufferDesc desc = freeBuffers.get(a);
			// First fit: with pooled capacities 64 and 1024, a request for 100 takes the 1024
			// buffer, reset to position 0 and limit 100.
			if (desc.buffer.capacity() >= size) {
				freeBuffers.remove(a);
				desc.buffer.clear();
				desc.buffer.limit(size);
				return desc;
			}
		}
		return new ByteBufferDesc(size);
	}

	public synchronized void reuseFreeBuffer(ByteBufferDesc buffer) {
		if (buffer != null) {
			freeBuffers.add(buffer);
		}
	}
}
