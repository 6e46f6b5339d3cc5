package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Accumulates received values and cuts sync-delimited packets out of them, one per call.
 */
final class PacketReader {
    private ArrayList<Short> buffer = new ArrayList<Short>();
    private PacketValidator validator;

    PacketReader(SequenceState sequenceState) {
        validator = new PacketValidator(sequenceState);
    }
    
    /**
     * Looks for a full packet in the buffer and splices it out of the buffer, and then the packet is 
     * returned if it is valid.  Otherwise this method returns null.
     * 
     * @return a byte array packet
     */
    final short[] extractPacket() {
        int packetStart = -1;
        short[] packet = null;
        
        int syncPatternLength = PacketConstants.SYNC_PATTERN.length;
        
        // The scan stops 3 values short of the end so all four sync values can be compared.
        for (int position = 0; position <= buffer.size() - syncPatternLength; position++) {
            if (    buffer.get(position)   == PacketConstants.SYNC_PATTERN[0] && 
                    buffer.get(position+1) == PacketConstants.SYNC_PATTERN[1] &&
                    buffer.get(position+2) == PacketConstants.SYNC_PATTERN[2] &&
                    buffer.get(position+3) == PacketConstants.SYNC_PATTERN[3]) {
                packetStart = position;
                break;
            }
        }
        
        // Nothing found.  No packets available.
        if (packetStart == -1) {
            return packet;
        }
        
        // If the packetStart isn't at 0, then we have bytes in the buffer that don't belong there.  Remove up to the packetStart index.
        if (packetStart > 0) {
            for (int position = 0; position < packetStart; position++) {
                buffer.remove(0);
            }
        }
        
        // At least 16 values are needed to read the packet length.
        if (buffer.size() < PacketConstants.SYNC_PATTERN.length + 12) {
            return packet;
        }
        
        // Let's look at the packet length.      
        short payloadWordLengthHighByte = (short) (buffer.get(6) & 0x07);
        short payloadWordLengthLowByte  = buffer.get(7);
        int payloadWordLength = BitMask.readUInt16(new short[] {payloadWordLengthHighByte, payloadWordLengthLowByte}, 0);
        // The length field counts 16-bit words, so it is doubled to get values; a length of 5
        // gives 10 payload values and a 22-value packet.
        int payloadByteLength = payloadWordLength << 1;
        // Payload length plus 8 leading and 4 trailing values.
        int packetLength = payloadByteLength + 8 + 4;
        if (buffer.size() < packetLength) {
            return packet;
        }
        
        // We now have a full packet in the buffer.  Let's splice it out.
        packet = new short[packetLength];
        // The packet is removed from the buffer before validation, so an invalid packet is
        // discarded rather than retried.
        for (int position = 0; position < packetLength; position++) {
            packet[position] = buffer.remove(0);
        }
        
        if (!validator.isValidPacket(packet)) {
            packet = null;
        }
        
        return packet;
    }   
    
    final void addByte(short b) {
        buffer.add(b);
    }
}
