package com.quaranix.healthcare.scope;

/**
 * A set of bits held in values of 8 bits each, and the value conversions of the wire format: one
 * value is one byte on the wire, held as a short from 0 to 255.
 */
final class BitMask {
	/**
	 * Each element holds 0 to 255, and only its low 8 bits count.
	 */
	private short[] values;

	/**
	 * A mask of size values of 8 bits, all clear.
	 */
	BitMask(int size) {
		values = new short[size];
	}

	BitMask(short[] values) {
		// Cloned, so the caller's array and the mask change independently.
		this.values = values.clone();
	}

	/**
	 * Bit i is in value i / 8, with the mask 1 << (i % 8).
	 */
	final void setBit(int bit, boolean on) {
		// Bit 10 is in value 1 with mask 4.
		int mask = 1 << (bit % 8);
		int value = on ? values[bit / 8] | mask : values[bit / 8] & ~mask;
		values[bit / 8] = (short) value;
	}

	final boolean isBitSet(int bit) {
		return (values[bit / 8] & (1 << (bit % 8))) != 0;
	}

	final short[] toArray() {
		return values.clone();
	}

	static void requireInRange(int value, String name, int min, int max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException("Method or property <" + name + "> parameter has to be between "
					+ min + " and " + max + ".");
		}
	}

	static void requireNonNull(Object value, String name) {
		if (value == null) {
			throw new IllegalArgumentException("Method or property <" + name + "> parameter cannot be null.");
		}
	}

	/**
	 * Reads two values as a big-endian 16-bit word.
	 */
	static int readUInt16(short[] values, int index) {
		// {0x01, 0x2C} gives 300.
		return (values[index] & 0xFF) << 8 | (values[index + 1] & 0xFF);
	}

	static short[] toShortArray(byte[] bytes) {
		short[] values = new short[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			values[i] = (short) (bytes[i] & 0xFF);
		}
		return values;
	}

	static byte[] toByteArray(short[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values from 128 to 255 become negative bytes with the same bits.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	static byte[] objectsToByteArray(Object[] objects) {
		byte[] bytes = new byte[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Every element must be a Byte; anything else fails the cast.
			bytes[i] = (Byte) objects[i];
		}
		return bytes;
	}

	/**
	 * The four bytes of the value, least significant first.
	 */
	static short[] intToBytes(int value) {
		// 0x01020304 gives {4, 3, 2, 1}. The unsigned shift keeps the top byte of a negative value
		// within 0 to 255.
		return new short[] { (short) (value & 0xFF), (short) (value >> 8 & 0xFF), (short) (value >> 16 & 0xFF),
				(short) (value >>> 24) };
	}

	static String toHexString(short[] values) {
		StringBuilder builder = new StringBuilder();
		for (short value : values) {
			// Two hex digits per value with no separator, so {1, 255} gives "01FF".
			builder.append(String.format("%02X", value & 0xFF));
		}
		return builder.toString();
	}
}
