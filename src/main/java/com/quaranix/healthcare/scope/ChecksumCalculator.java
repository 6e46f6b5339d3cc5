package com.quaranix.healthcare.scope;

/**
 * The packet checksum: the 16-bit sum of the values, high byte first.
 */
final class ChecksumCalculator {
	final short[] computeChecksum(short[] values) {
		int sum = 0;
		for (short value : values) {
			// Only the low 16 bits are kept: {255, 255, 2} sums to 512 and is sent as {2, 0}.
			sum += value & 0xFF;
		}
		return new short[] { (short) (sum >> 8 & 0xFF), (short) (sum & 0xFF) };
	}
}
