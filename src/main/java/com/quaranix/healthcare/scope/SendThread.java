package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes the queued commands to the stethoscope, encoded by PacketEncoder and batched by
 * PacketBatcher. The batch is written whenever the queue runs empty.
 */
final class SendThread extends LinkThread {
	private ILogger logger = ConfigurationFactory.getLogger(SendThread.class);
	private Stethoscope stethoscope;
	private LinkedList<ParserPipeline> queue = new LinkedList<ParserPipeline>();
	/**
	 * Commands queued and not yet written.
	 */
	private int unwritten = 0;

	SendThread(Stethoscope stethoscope) {
		this.stethoscope = stethoscope;
		setDaemon(true);
	}

	final void enqueue(ParserPipeline command) {
		synchronized (queue) {
			queue.add(command);
			unwritten++;
			queue.notifyAll();
		}
	}

	/**
	 * Returns once everything queued before the call is written, or the thread has ended.
	 */
	final void flush() {
		synchronized (queue) {
			// Stops waiting when the thread ends, so a dead link never blocks the caller.
			while (running && unwritten > 0) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					Thread.interrupted();
					return;
				}
			}
		}
	}

	/**
	 * What is queued is still written before the loop ends.
	 */
	@Override
	final void shutdown() {
		// Under the lock, so notifyAll wakes a run loop that is waiting on the queue.
		synchronized (queue) {
			super.shutdown();
			queue.notifyAll();
		}
	}

	@Override
	public final void run() {
		PacketBatcher batcher = new PacketBatcher(new PacketEncoder(stethoscope), stethoscope.outputStream, 16);
		int taken = 0;
		try {
			while (true) {
				ParserPipeline command;
				synchronized (queue) {
					command = queue.poll();
				}

				if (command != null) {
					taken++;
					count(batcher.addBlock(command));
					continue;
				}

				count(batcher.flush());
				stethoscope.outputStream.flush();
				synchronized (queue) {
					// Counted down only after the bytes are flushed, so flush() never returns
					// before they have left.
					unwritten -= taken;
					taken = 0;
					queue.notifyAll();
					// Checked under the lock, so a command queued after the poll above is never
					// missed by the wait.
					if (queue.isEmpty()) {
						// Stopping takes effect only once the queue is empty, so queued commands
						// are written first.
						if (stopping) {
							break;
						}
						queue.wait();
					}
				}
			}
		} catch (IOException e) {
			logger.error("Could not write to the stethoscope.", e);
		} catch (InterruptedException e) {
			logger.warn("The send thread was interrupted.");
		} finally {
			synchronized (queue) {
				// Callers waiting in flush see running as false and return.
				running = false;
				queue.notifyAll();
			}
		}
	}
}
