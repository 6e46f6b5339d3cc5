package com.quaranix.healthcare.scope;

import java.util.Arrays;

/**
 * Builds the packet that PacketReader cuts out and PacketValidator accepts: sync pattern, code,
 * sequence number, payload length in words, payload, checksum and the empty trailer. Each packet
 * takes the next sequence number, wrapping from 255 to 0.
 */
final class PacketEncoder {
	private ILogger logger = ConfigurationFactory.getLogger(PacketEncoder.class);
	private ChecksumCalculator checksumCalculator = new ChecksumCalculator();
	private Stethoscope stethoscope;
	private int sequenceNumber = 0;

	PacketEncoder(Stethoscope stethoscope) {
		this.stethoscope = stethoscope;
	}

	/**
	 * A command whose getPayload throws is logged and gives no bytes.
	 */
	final byte[] encode(ParserPipeline command) {
		short[] payload;
		try {
			payload = command.getPayload(stethoscope);
		} catch (RuntimeException e) {
			logger.error("Could not encode the " + command.getClass().getSimpleName() + " command.", e);
			// An empty array: the caller writes nothing, and no sequence number is used up.
			return new byte[0];
		}

		int words = payload.length / 2;
		// An 8-byte header, the payload, then 2 bytes each of checksum and trailer, so a 4-byte
		// payload makes 16 bytes.
		short[] packet = new short[8 + payload.length + 4];
		System.arraycopy(PacketConstants.SYNC_PATTERN, 0, packet, 0, 4);
		packet[4] = command.getCode();
		packet[5] = (short) sequenceNumber;
		// The word count has 11 bits, so 2047 words at most.
		packet[6] = (short) (words >> 8 & 0x07);
		packet[7] = (short) (words & 0xFF);
		for (int i = 0; i < payload.length; i++) {
			packet[8 + i] = (short) (payload[i] & 0xFF);
		}
		// The checksum covers everything before it, the sync pattern included.
		short[] checksum = checksumCalculator.computeChecksum(Arrays.copyOf(packet, packet.length - 4));
		packet[packet.length - 4] = checksum[0];
		packet[packet.length - 3] = checksum[1];
		System.arraycopy(PacketConstants.EMPTY_PAYLOAD, 0, packet, packet.length - 2, 2);

		// Advanced only once a packet is built, so a failed command leaves the number for the next
		// one.
		sequenceNumber = (sequenceNumber + 1) & 0xFF;
		return BitMask.toByteArray(packet);
	}
}
