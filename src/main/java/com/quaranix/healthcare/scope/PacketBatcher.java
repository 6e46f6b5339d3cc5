/*
 * Collects commands until capacity is reached, then encodes them in insertion order and writes
 * them to the output stream as one byte array; flush writes a partial batch.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.OutputStream;

final class PacketBatcher {
	private int capacity = 0;
	private int count = 0;
	private ParserPipeline[] blocks;
	private PacketEncoder encoder;
	private OutputStream output;
	
	PacketBatcher(PacketEncoder encoder, OutputStream output, int capacity) {
		this.encoder = encoder;
		this.output = output;
		this.capacity = capacity;
		
		blocks = new ParserPipeline[this.capacity];
	}
	
	final int addBlock(ParserPipeline data) throws IOException {
		// Every write resets count to 0, so count never passes capacity. The method returns 0
		// until the batch fills, then the number of bytes written.
		blocks[count++] = data;
	
		if (count < capacity) {
			return 0;
		}
			
		return writeBlocks();
	}
	
	final int flush() throws IOException {
		int length = 0;
		
		if (count > 0) {
			length = writeBlocks();
		}
		
		return length;
	}
	
	/**
	 * Empty slots are skipped. For example, blocks encoding to 5, 5 and 6 bytes give one 16-byte
	 * write and a return of 16.
	 */
	private int writeBlocks() throws IOException {
		count = 0;
		int size = 0;
		
		byte[][] tempBlocks = new byte[capacity][];
		for (int i = 0; i < blocks.length; i++) {
			ParserPipeline block = blocks[i];
			
			if (block != null) {
				byte[] bytes = encoder.encode(block);
				tempBlocks[i] = bytes;
				size += bytes.length;
			}
		}
		
		byte[] bytes = new byte[size];
		int offset = 0;
		for (byte[] block : tempBlocks) {
			if (block != null) {
				System.arraycopy(block, 0, bytes, offset, block.length);
				offset += block.length;
			}
		}
		
		blocks = new ParserPipeline[capacity];
		output.write(bytes);
		return bytes.length;
	}
}
