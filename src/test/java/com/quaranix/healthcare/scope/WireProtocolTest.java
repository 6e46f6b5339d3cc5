/*
 * Tests the packet layer without a radio. PacketEncoder builds byte packets, and PacketReader, fed
 * one byte at a time, cuts out whole packets, returning null until a complete, valid one is ready.
 * The tests cover a packet split across reads among stray bytes, a bad checksum, a bad trailer and
 * a packet without payload. They also check that the sequence byte wraps past 255 in both the
 * encoder and the reader.
 */
package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Packets built by PacketEncoder, cut out and checked by PacketReader and PacketValidator.
 */
public class WireProtocolTest {

	@BeforeClass
	public static void licensed() throws Exception {
		Licensed.begin();
	}

	private static short[] feed(PacketReader reader, byte[] bytes) {
		for (byte b : bytes) {
			// Bytes are widened without sign, into 0 to 255.
			reader.addByte((short) (b & 0xFF));
		}
		return reader.extractPacket();
	}

	@Test
	public void packetSurvivesSplitReadsAndStrayBytes() {
		byte[] packet = new PacketEncoder(null).encode(new DeleteTrackRequest(200));
		// 16 bytes are an 8-byte head, two words of payload and a 4-byte trailer.
		assertEquals(16, packet.length);
		PacketReader reader = new PacketReader(new SequenceState());

		// These stray bytes start like a sync run but break it off, and the reader must discard
		// them.
		assertNull(feed(reader, new byte[] { 0x12, (byte) 0x80, 0x55 }));
		assertNull(feed(reader, java.util.Arrays.copyOfRange(packet, 0, 5)));
		assertNull(feed(reader, java.util.Arrays.copyOfRange(packet, 5, 13)));
		short[] read = feed(reader, java.util.Arrays.copyOfRange(packet, 13, 16));

		assertArrayEquals(BitMask.toShortArray(packet), read);
		// The command code is at index 4 and the sequence at index 5.
		assertEquals(0x23, read[4]);
		// The payload length in words comes from the low three bits of byte 6 and all of byte 7,
		// here 2.
		assertEquals(2, BitMask.readUInt16(new short[] { (short) (read[6] & 0x07), read[7] }, 0));
		assertArrayEquals(new short[] { 0, 200, 0xDE, 0x55 }, java.util.Arrays.copyOfRange(read, 8, 12));
	}

	@Test
	public void badPacketsAreRefused() {
		PacketEncoder encoder = new PacketEncoder(null);
		PacketReader reader = new PacketReader(new SequenceState());

		byte[] checksum = encoder.encode(new StatusCommand());
		// length - 3 is the low byte of the checksum, so incrementing it makes the sum disagree.
		checksum[checksum.length - 3]++;
		assertNull(feed(reader, checksum));

		byte[] trailer = encoder.encode(new StatusCommand());
		trailer[trailer.length - 1] = 1;
		assertNull(feed(reader, trailer));

		// a packet of 12 values, no payload, followed by stray bytes
		byte[] empty = encoder.encode(new RawCommand(new short[0]));
		// 12 bytes means a head and a trailer with no payload, shorter than the two-word minimum
		// that the reader cuts out.
		assertEquals(12, empty.length);
		feed(reader, empty);
		assertNull(feed(reader, new byte[] { 1, 2, 3, 4 }));

		// After the refused packets and stray bytes, a good packet must still come out.
		assertNotNull(feed(reader, encoder.encode(new StatusCommand())));
	}

	@Test
	public void sequenceWrapsOnBothSides() {
		PacketEncoder encoder = new PacketEncoder(null);
		PacketReader reader = new PacketReader(new SequenceState());
		// 258 packets carry the sequence past 255. For example, packet 256 carries 0 and packet
		// 257 carries 1, and the reader must accept both.
		for (int i = 0; i < 258; i++) {
			short[] packet = feed(reader, encoder.encode(new StartCommand()));
			assertNotNull("packet " + i, packet);
			assertEquals(i % 256, packet[5]);
		}
	}
}
