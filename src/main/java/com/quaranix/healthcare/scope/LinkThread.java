package com.quaranix.healthcare.scope;

/**
 * What SendThread and ReceiveThread share: the running and stopping flags and the byte counters.
 */
abstract class LinkThread extends Thread {
	protected volatile boolean running = false;
	protected volatile boolean stopping = false;
	private long totalBytes = 0;
	private long windowStart = System.currentTimeMillis();
	private int windowBytes = 0;
	private int lastWindowBytes = 0;

	@Override
	public synchronized void start() {
		// Set before the thread starts, so isRunning, and with it SendThread.flush, see true at
		// once.
		running = true;
		super.start();
	}

	final boolean isRunning() {
		return running;
	}

	/**
	 * Asks the loop to end; it does not wait for it.
	 */
	void shutdown() {
		stopping = true;
	}

	final synchronized long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * The bytes counted in the last whole second.
	 */
	final synchronized int getLastWindowBytes() {
		// Rolls the window over even when nothing is being counted.
		count(0);
		return lastWindowBytes;
	}

	final synchronized void count(int bytes) {
		long now = System.currentTimeMillis();
		// With the window from 0 counted at 1500, that count becomes the last window and the next
		// one starts at 1000. After two idle seconds or more the last window is 0.
		if (now - windowStart >= 1000) {
			lastWindowBytes = now - windowStart < 2000 ? windowBytes : 0;
			windowStart = now - (now - windowStart) % 1000;
			windowBytes = 0;
		}
		windowBytes += bytes;
		totalBytes += bytes;
	}
}
