/*
 * Decodes the stethoscope's status packet (code 0x86), a 16-bit error bitmask held in the first
 * two payload elements. parse always marks recording as stopped. When the mask is non-zero it
 * tests bits 0 to 14 in ascending order and logs or notifies the Stethoscope once for each set
 * bit. Several bits can be reported from a single packet.
 */
package com.quaranix.healthcare.scope;

class StethoscopeErrorHandler implements StethoscopeParser {
	private ILogger logger = ConfigurationFactory.getLogger(StethoscopeErrorHandler.class);
		
	@Override
	public final short getCode()
	{
		return 0x86;
	}
	
	@Override
	public final void parse(Stethoscope stethoscope, short[] payload)
	{
		// This is cleared before the zero check, so even an all-zero packet ends the recording
		// state.
		stethoscope.isRecording = false;
		if (payload[0] == 0 && payload[1] == 0)
		{
			return;
		}
		
		// The two elements are handed to BitMask in swapped order, and the bit numbers tested
		// below refer to that swapped pair.
		short[] payloadReversed = new short[2];
		payloadReversed[0] = payload[1];
		payloadReversed[1] = payload[0];
		BitMask errors = new BitMask(payloadReversed);
		
		// The checks are independent ifs rather than else-if. A mask with bits 0 and 14 set first
		// sends an overflow notification and then a low-battery notification.
		if (errors.isBitSet(0))
		{
			logger.error("The stethoscope has encountered an audio overflow error.");
			// Overflow passes false and underflow passes true to the same callback, which tells
			// the two cases apart.
			stethoscope.notifyUnderrunOrOverrunError(false);
		}
		if (errors.isBitSet(1))
		{
			logger.error("The stethoscope has encountered an audio underflow error.");
			stethoscope.notifyUnderrunOrOverrunError(true);
		}
		if (errors.isBitSet(2))
		{
			String message = "The stethoscope has encountered a data overrun error.";
			logger.error(message);
			stethoscope.notifyError(Errors.DataOverrunError, message);
		}
		if (errors.isBitSet(3))
		{
			String message = "A packet has been sent to the stethoscope with a bad packet length size.";
			logger.error(message);
			stethoscope.notifyError(Errors.InvalidRecordLengthError, message);
		}
		if (errors.isBitSet(4))
		{
			String message = "A packet has been sent to the stethoscope with a bad checksum.";
			logger.error(message);
			stethoscope.notifyError(Errors.InvalidChecksumError, message);
		}
		if (errors.isBitSet(5))
		{
			String message = "A packet has been sent to the stethoscope with a bad packet sequence number.";
			logger.error(message);
			stethoscope.notifyError(Errors.BadPacketSequenceNumber, message);
		}
		if (errors.isBitSet(6))
		{
			String message = "The stethoscope has encountered an error while attempting to record audio.";
			logger.error(message);
			stethoscope.notifyError(Errors.StethoscopeRecordingAudioError, message);
		}
		if (errors.isBitSet(7))
		{
			String message = "The stethoscope has encountered an error while attempting to play audio.";
			logger.error(message);
			stethoscope.notifyError(Errors.StethoscopePlayingAudioError, message);
		}
		// Bits 8 and 10–12 only log a warning and send no notification.
		if (errors.isBitSet(8))
		{
			logger.warn("The stethoscope has sent an error that is not known.");
		}
		if (errors.isBitSet(9))
		{
			String message = "Too many commands were sent to the stethoscope at one time causing some commands to be discarded.";
			logger.error(message);
			stethoscope.notifyError(Errors.QueueOverflowError, message);
		}
		if (errors.isBitSet(10) || errors.isBitSet(11) || errors.isBitSet(12))
		{
			logger.warn("The stethoscope has sent an error that is not known.");
		}
		if (errors.isBitSet(13))
		{
			String message = "The stethsocope has encountered an internal error.";
			logger.error(message);
			stethoscope.notifyError(Errors.InternalStethoscopeError, message);
		}
		// Bit 14 notifies without logging anything, and bit 15 is never examined.
		if (errors.isBitSet(14))
		{
			stethoscope.notifyLowBatteryLevel();
		}
	}
}
