package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Growable in-memory pipe. The writer appends at writeIndex and the reader consumes from
 * readIndex. All index changes happen under lock. An index of -1 marks that side as closed.
 */
final class PipeBuffer {
	private PipeInputStream inputStream;
	private PipeOutputStream outputStream;
	private int compactThreshold = 524288;
	private byte[] data;
	private int readIndex;
	private int writeIndex;
	
	// Note: Due to certain threading access patterns this object must be
	//          locked by the buffer (e.g. this object) when used to
	//          synchronize access to the object.
	private Object lock = new Object();
	
	final InputStream getInputStream() {
		return inputStream;
	}
	
	final OutputStream getOutputStream() {
		return outputStream;
	}
	
	PipeBuffer() {
		inputStream = new PipeInputStream();
		outputStream = new PipeOutputStream();
		data = new byte[1048576];
		readIndex = 0;
		writeIndex = 0;
	}
	
	// Note: this method MUST be called from within a section of code that is synchronized
	//          by this object (e.g. @lock) or dragons will eat you!
	private void compact() {
		byte[] newBuffer = new byte[data.length];
		int amount = readIndex;
	
		System.arraycopy(data, readIndex, newBuffer, 0, writeIndex - readIndex);
		readIndex -= amount;
		writeIndex -= amount;
		
		data = newBuffer;
	}

	/**
	 * True when more than 19200 unread bytes are buffered.
	 */
	final boolean hasEnoughData() {
		boolean isEnough = false;
		
		synchronized (lock) {
			isEnough = (writeIndex - readIndex > 19200);
		}
		
		return isEnough;
	}

	final void clear() {
		synchronized (lock) {
			data = new byte[data.length];
			readIndex = 0;
			writeIndex = 0;
		}
	}
	
	// Note: this method MUST be called from within a section of code that is synchronized
	//          by this object (e.g. @lock) or dragons will eat you!
	private static void expandBuffer(PipeBuffer stream) {
		byte[] expanded = new byte[stream.data.length << 1];
		stream.compactThreshold = stream.data.length;
	
		stream.compact();
		// we need to allow for this to be zero in length. this occurs when all of the data
		// has been read out of the buffer by the consumer before we compact. this then
		// leaves the write index at 0 (zero)
		System.arraycopy(stream.data, 0, expanded, 0, stream.writeIndex);
		stream.data = expanded;
	};

	final class PipeInputStream extends InputStream {
		private PipeBuffer owner;

		PipeInputStream() {
			owner = PipeBuffer.this;
		}
		
		private boolean isClosed() {
			return owner.readIndex == -1;
		}
		
		/**
		 * Bytes are stored as written by either write method, so this gives back the stored byte
		 * as a value from 0 to 255. A read with no data returns -1 and does not block.
		 */
		public final int read() throws IOException {
			int c = -1;

			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed");
				}
	
				if (owner.writeIndex >= owner.readIndex + 1) {
					c = owner.data[owner.readIndex] & 0xFF;
					owner.readIndex++;
				}
	
				if (owner.readIndex > owner.compactThreshold) {
					owner.compact();
				}
			}
	
			return c;
		}
	
		public final int read(byte[] buffer) throws IOException {
			synchronized (owner.lock) {
				return read(buffer, 0, buffer.length);
			}
		}
	
		/**
		 * All or nothing: fewer than length bytes available returns -1 without consuming anything,
		 * the same as at end of data.
		 */
		public final int read(byte[] buffer, int offset, int length) throws IOException {
			int read = -1;

			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed.");
				}
	
				// If all of the remaining data has been read, return -1
				if (owner.writeIndex == owner.readIndex) {
					return -1;
				}
	
				// Make sure that there is enough data available to read
				if (owner.writeIndex >= owner.readIndex + length) {
					System.arraycopy(owner.data, owner.readIndex, buffer, offset, length);
					owner.readIndex += length;
					read = length;

					if (owner.readIndex > owner.compactThreshold) {
						owner.compact();
					}
				}
			}

			return read;
		}
	
		public final int available() throws IOException {
			int available = 0;

			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed");
				}
	
				available = owner.writeIndex - owner.readIndex;
			}
	
			return available;
		}
	
		public final boolean markSupported() {
			return false;
		}
	
		public final void mark(int readlimit) {
			throw new UnsupportedOperationException();
		}
	
		public final void reset() {
			throw new UnsupportedOperationException();
		}
	
		public final long skip(long n) throws IOException {
			long amount = 0;

			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed");
				}
	
				if (n < owner.writeIndex - owner.readIndex) {
					amount = n;
					owner.readIndex += n;
				}
				else {
					amount = owner.writeIndex - owner.readIndex;
					owner.readIndex = owner.writeIndex;
				}
			}
	
			return amount;
		}
	
		public final void close() {
			synchronized (owner.lock) {
				owner.readIndex = -1;
			}
		}
	}

	final class PipeOutputStream extends OutputStream {
		private PipeBuffer owner;

		PipeOutputStream() {
			owner = PipeBuffer.this;
		}
		
		private boolean isClosed() {
			return owner.writeIndex == -1;
		}
		
		public final void flush() throws IOException {
			if (isClosed()) {
				throw new IOException("The stream is closed.");
			}
		}
	
		public final void write(byte[] buffer) throws IOException {
			synchronized (owner.lock) {
				write(buffer, 0, buffer.length);
			}
		}
	
		public final void write(byte[] buffer, int offset, int length) throws IOException {
			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed");
				}
	
				// Uses >= so that writeIndex always stays below data.length after the write.
				while (owner.writeIndex + length >= owner.data.length) {
					expandBuffer(owner);
				}
	
				System.arraycopy(buffer, offset, owner.data, owner.writeIndex, length);
				owner.writeIndex += length;
			}
		}
	
		public final void write(int i) throws IOException {
			synchronized (owner.lock) {
				if (isClosed()) {
					throw new IOException("The stream is closed.");
				}
	
				if (owner.writeIndex + 1 >= owner.data.length) {
					expandBuffer(owner);
				}

				owner.data[owner.writeIndex] = (byte) i;
				owner.writeIndex++;
			}
		}
	
		public final void close() {
			synchronized (owner.lock) {
				owner.writeIndex = -1;
			}
		}
	}
}
