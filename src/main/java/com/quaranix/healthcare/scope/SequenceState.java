package com.quaranix.healthcare.scope;

/**
 * The sequence number expected on the next packet received from the stethoscope.
 */
final class SequenceState {
	/**
	 * Held by Stethoscope.receiveSequence and handed to each new PacketReader.
	 */
	short expectedSequenceNumber;
}
