package com.quaranix.healthcare.scope;

/**
 * Validates received packets: their length, header and trailer bytes,
 * sequence number and checksum.
 */
final class PacketValidator {

	/**
	 * Its code is compared with a packet's record code after a sequence mismatch.
	 */
	private AudioStreamRecordType audioStreamRecordType = new AudioStreamRecordType();
	
	private SequenceState sequenceState;
	
	private ChecksumCalculator checksumCalculator = new ChecksumCalculator();
	
	private ILogger logger = 
		ConfigurationFactory.getLogger("com.quaranix.healthcare.scope.PacketValidator");
	
	/**
	 * Whether the next packet is the first one; its sequence number
	 * becomes the expected one.
	 */
	private boolean firstPacket = true;
	
	PacketValidator(SequenceState sequenceState) {
		this.sequenceState = sequenceState;
	}
		
	/**
	 * Checks whether the raw packet is valid.
	 */
	final boolean isValidPacket(short[] packet) {
		boolean isValid = true;
		// Packets of 12 entries or fewer are rejected before any index is read.
		if (packet.length > 12) {
			isValid = true;
		} else {
			this.logger.warn("Packet was not valid because it did not have the enought bytes.");
			isValid = false;
		}
		if (isValid) {
			isValid = PacketConstants.SYNC_PATTERN[0] == packet[0]
				&& PacketConstants.SYNC_PATTERN[1] == packet[1]
				&& PacketConstants.SYNC_PATTERN[2] == packet[2]
				&& PacketConstants.SYNC_PATTERN[3] == packet[3];
			if ( !isValid ) {
				this.logger.warn("Packet was not valid because it did not have the header bytes"
					+ " <0x80, 0x55, 0x7f, 0xaa>.");
			}
			if (isValid) {
				// The last two entries must match the empty payload trailer.
				isValid = PacketConstants.EMPTY_PAYLOAD[0] == packet[packet.length - 2]
					&& PacketConstants.EMPTY_PAYLOAD[1] == packet[packet.length - 1];
				if ( !isValid ) {
					this.logger.warn("Packet was not valid because it did not have the header bytes"
						+ " <0x00, 0x00>.");
				}
				if (isValid) {
					// Entry 4 is the record code and entry 5 the sequence number.
					short recordCode = packet[4];
					if (this.firstPacket) {
						// The first packet sets the expected sequence, so it always matches.
						this.setExpectedSequence(packet[5]);
						this.firstPacket = false;
					}
					short sequenceNumber = packet[5];
					// If the sequence numbers match
					if (this.sequenceState.expectedSequenceNumber == sequenceNumber) {
						advanceSequence();				
					} else {
						this.logger.warn("Received Sequence Number: " + sequenceNumber
							+ " - Expected Sequence Number: " + this.sequenceState.expectedSequenceNumber);
						this.logger.warn("Packet was not valid because the expect sequence number did not match.");
						// Resynchronises to the received number so later packets follow from it.
						setExpectedSequence(sequenceNumber);
						advanceSequence();
						// After a mismatch the packet is still valid unless its record code equals
						// the audio stream record's code.
						isValid = this.audioStreamRecordType.getCode() != recordCode;
					}
					if (isValid) {
						// The checksum covers everything but the last four entries, two checksum
						// and two trailer.
						short[] rawPacket = new short[packet.length - 4];
						System.arraycopy(packet, 0, rawPacket, 0, rawPacket.length);
						short[] checksum = this.checksumCalculator.computeChecksum(rawPacket);
						short[] providedChecksum = new short[] { 
							packet[packet.length - 4], packet[packet.length - 3] };
						
						isValid = checksum[0] == providedChecksum[0] && 
							checksum[1] == providedChecksum[1];
						if ( !isValid ) {
							this.logger.warn("Packet was not valid because the checksum did not match.");
						}
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * This method advances the sequence number by 1, wrapping from 0xff to 0.
	 */
	private void advanceSequence() {
		// Sequence numbers wrap from 0xff to 0, as in 254, 255, 0.
		if (this.sequenceState.expectedSequenceNumber == 0xff) {
			this.sequenceState.expectedSequenceNumber = 0x00;
		} else {
			this.sequenceState.expectedSequenceNumber++;
		}
	}

	private void setExpectedSequence(short expectedSequence) {
		this.sequenceState.expectedSequenceNumber = expectedSequence;
	}

}
