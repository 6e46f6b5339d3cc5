package com.quaranix.healthcare.scope;

import java.util.TimerTask;

/**
 * Sends the start and status commands to the stethoscope on every tick and
 * counts the ticks. Past three ticks the stethoscope is reported out of range;
 * past the Bluetooth timeout it is disconnected.
 */
final class HeartbeatTask extends TimerTask {

	private Stethoscope stethoscope = null;

	HeartbeatTask(Stethoscope stethoscope) {
		this.stethoscope = stethoscope;
	}

	@Override
	public final void run() {
		// Each tick raises the count; a reply presumably resets it elsewhere, so a growing count
		// means silence.
		this.stethoscope.sendCommand(new StartCommand());
		this.stethoscope.sequenceNumber++;
		if (!this.stethoscope.outOfRange && this.stethoscope.sequenceNumber > 3) {
			this.stethoscope.outOfRange = true;
			this.stethoscope.notifyOutOfRange();
		}
		this.stethoscope.sendCommand(new StatusCommand());
		// Converts deciseconds to one-second ticks; 300 deciseconds gives 30.
		int numberOfHeartbeatsBeforeBluetoothTimeout =
			(this.stethoscope.bluetoothTimeoutDeciseconds * 100) / 1000;
		// The disconnect check applies only when the Bluetooth timeout is non-zero.
		if (this.stethoscope.bluetoothTimeoutDeciseconds != 0
			&& this.stethoscope.sequenceNumber > numberOfHeartbeatsBeforeBluetoothTimeout) {
			// Resets the count before disconnecting so the next connection starts from zero.
			this.stethoscope.sequenceNumber = 0;
			this.stethoscope.disconnect();
		}
	}

}
