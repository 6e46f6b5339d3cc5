/*
 * Runs as a daemon LinkThread. Every byte read goes into a PacketReader that shares the
 * stethoscope's receive sequence state, and is counted for the byte rates. Each whole packet is
 * parsed by the handler registered for its code, then dispatched. A read error or an interrupt
 * ends the thread, and running is cleared either way.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the stethoscope's packets, parses each with the handler registered for its code and hands
 * the handler to the dispatcher. The stream is polled, so shutdown ends the loop while the stream
 * is still open.
 */
final class ReceiveThread extends LinkThread {
	private ILogger logger = ConfigurationFactory.getLogger(ReceiveThread.class);
	private Stethoscope stethoscope;
	private MessageDispatcher dispatcher;

	ReceiveThread(Stethoscope stethoscope, MessageDispatcher dispatcher) {
		this.stethoscope = stethoscope;
		this.dispatcher = dispatcher;
		setDaemon(true);
	}

	@Override
	public final void run() {
		PacketReader reader = new PacketReader(stethoscope.receiveSequence);
		InputStream input = stethoscope.inputStream;
		byte[] buffer = new byte[4096];
		try {
			while (!stopping) {
				// available is polled instead of blocking in read, so the stopping flag is seen
				// within about 5 ms.
				int available = input.available();
				if (available <= 0) {
					Thread.sleep(5);
					continue;
				}

				// At most 4096 bytes per pass; a negative result means end of stream and ends the
				// loop.
				int read = input.read(buffer, 0, Math.min(available, buffer.length));
				if (read < 0) {
					break;
				}
				count(read);
				for (int i = 0; i < read; i++) {
					reader.addByte((short) (buffer[i] & 0xFF));
				}

				short[] packet;
				// One read can complete several packets or none, so this drains every packet that
				// is whole.
				while ((packet = reader.extractPacket()) != null) {
					handle(packet);
				}
			}
		} catch (IOException e) {
			logger.error("Could not read from the stethoscope.", e);
		} catch (InterruptedException e) {
			logger.warn("The receive thread was interrupted.");
		} finally {
			running = false;
		}
	}

	private void handle(short[] packet) {
		StethoscopeParser handler = stethoscope.responseHandlers.get(packet[4]);
		if (handler == null) {
			logger.warn("No handler for the record code " + packet[4] + ".");
			return;
		}

		try {
			// The payload lies after the eight-value header and before the two checksum and two
			// trailer values. A handler that throws is logged and not dispatched, and reading goes
			// on.
			handler.parse(stethoscope, Arrays.copyOfRange(packet, 8, packet.length - 4));
			dispatcher.dispatchRecord(handler);
		} catch (RuntimeException e) {
			logger.error("Could not handle the " + handler.getClass().getSimpleName() + " record.", e);
		}
	}
}
