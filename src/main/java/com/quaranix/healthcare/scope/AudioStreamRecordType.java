/*
 * Handles record code 0x008B by swapping each pair of payload values and writing the result to the
 * stethoscope's record buffer stream. It does nothing while the stethoscope is not connected, and
 * write failures are printed and logged instead of thrown.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;

class AudioStreamRecordType implements StethoscopeParser {
	private ILogger logger = ConfigurationFactory.getLogger("com.quaranix.healthcare.scope.E3kAudioStreamRecordType");
	
    @Override
    public final short getCode() {
        return 0x008B;
    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
    	if (!stethoscope.isConnected()) {
    		return;
    	}
        
        // Swap each pair of values
        short[] buffer = new short[payload.length];
        // Example: payload {0x12, 0x34, 0x56, 0x78} becomes {0x34, 0x12, 0x78, 0x56}.
        for (int a = 0; a < payload.length; a += 2) {
            buffer[a]   = payload[a+1];
            buffer[a+1] = payload[a];
        }

    	try {
            stethoscope.audioController.getRecordBuffer().getOutputStream().write(BitMask.toByteArray(buffer), 0, buffer.length);
        } catch (StethoscopeException e) {
        	e.printStackTrace();
            logger.error("Error writing to stethoscope output stream.", e);
        } catch (IOException e) {
        	e.printStackTrace();
            logger.error("Error writing to stethoscope output stream.", e);
        }
    }
}
