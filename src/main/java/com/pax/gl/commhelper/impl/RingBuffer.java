/*
 * Circular byte queue: head marks the oldest byte and count how many follow, so writes land at
 * (head + count) mod capacity and never overwrite unread data.
 */
package com.pax.gl.commhelper.impl;

/**
 * Fixed-size byte FIFO shared by a reader thread and recv; all methods are synchronized.
 */
class RingBuffer {
	private final byte[] buffer;
	private int head; // next byte to read
	private int count;

	RingBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	/**
	 * @return bytes stored, fewer than len when the buffer is full
	 */
	synchronized int write(byte[] data, int len) {
		// Example with capacity 8, head 6 and count 1: writing 3 bytes fills slots 7, 0 and 1, and
		// count becomes 4.
		int n = Math.min(len, buffer.length - count);
		for (int i = 0; i < n; i++) {
			buffer[(head + count + i) % buffer.length] = data[i];
		}
		count += n;
		return n;
	}

	/**
	 * @return bytes copied into dst at off, at most len
	 */
	synchronized int read(byte[] dst, int off, int len) {
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			dst[off + i] = buffer[(head + i) % buffer.length];
		}
		head = (head + n) % buffer.length;
		count -= n;
		return n;
	}

	/**
	 * @return all buffered bytes, an empty array when none
	 */
	synchronized byte[] read() {
		byte[] ret = new byte[count];
		read(ret, 0, count);
		return ret;
	}

	synchronized int available() {
		return count;
	}

	synchronized void reset() {
		head = 0;
		count = 0;
	}
}
