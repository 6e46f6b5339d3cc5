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
		// Each tick raises the count; each reply resets it (ResetCommandHandler), so a growing count
		// means silence.
		this.stethoscope.sendCommand(new StartCommand());
		this.stethoscope.heartbeatCount++;
		if (!this.stethoscope.outOfRange && this.stethoscope.heartbeatCount > 3) {
			this.stethoscope.outOfRange = true;
			this.stethoscope.notifyOutOfRange();
		}
		this.stethoscope.sendCommand(new StatusCommand());
		// Converts deciseconds to one-second ticks; 300 deciseconds gives 30.
		int numberOfHeartbeatsBeforeBluetoothTimeout =
			(this.stethoscope.bluetoothTimeoutDeciseconds * 100) / 1000;
		// The disconnect check applies only when the Bluetooth timeout is non-zero.
		if (this.stethoscope.bluetoothTimeoutDeciseconds != 0
			&& this.stethoscope.heartbeatCount > numberOfHeartbeatsBeforeBluetoothTimeout) {
			// Resets the count before disconnecting so the next connection starts from zero.
			this.stethoscope.heartbeatCount = 0;
			this.stethoscope.disconnect();
		}
	}

}
