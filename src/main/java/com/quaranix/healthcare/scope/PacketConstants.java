/*
 * Holds the sync pattern that opens every packet, and a payload of two zero values.
 */
package com.quaranix.healthcare.scope;

final class PacketConstants {
    final static short[] SYNC_PATTERN = {0x80, 0x55, 0x7F, 0xAA};
    final static short[] EMPTY_PAYLOAD = {0x00, 0x00};
}
