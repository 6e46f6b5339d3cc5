/*
 * Handles the stethoscope's command-error packet, which getCode identifies as 0x89. parse reads an
 * error number from the third pair of payload values and turns each known number into a logged
 * error plus a Stethoscope notification carrying the matching Errors value. Apart from its logger
 * the handler keeps no state, so each call depends only on the payload passed in.
 */
package com.quaranix.healthcare.scope;

class CommandErrorHandler implements StethoscopeParser {
	private ILogger logger = ConfigurationFactory.getLogger(CommandErrorHandler.class);

	@Override
	public final short getCode()
	{
		return 0x89;
	}
	
	@Override
	public final void parse(Stethoscope stethoscope, short[] payload)
	{
		// The payload needs at least six elements, or indexing throws
		// ArrayIndexOutOfBoundsException. Each 16-bit value is read from a fresh two-element array
		// at offset 0, taken from elements 0–1, 2–3 and 4–5 in turn.
		int sequenceNumber = BitMask.readUInt16( new short[] { payload[0], payload[1] }, 0 );
		int originalSequenceNumber = BitMask.readUInt16( new short[] { payload[2], payload[3] }, 0 );
		int errorCode = BitMask.readUInt16( new short[] { payload[4], payload[5] }, 0 );

		// Error number 0 means no error, so nothing is logged or notified. Any value outside 0–10
		// matches no case and is also dropped without a log entry.
		switch (errorCode)
		{
			case 0:
				break;
			// Every case logs before notifying, so the log entry is already written if a listener
			// of notifyError throws.
			case 1:
			{
				String message = "The stethoscope has received a packet with a bad command byte.";
				logger.error(message);
				stethoscope.notifyError(Errors.BadCommandByte, message);
				break;
			}
			case 2:
			{
				String message = "A packet has been sent to the stethoscope with a bad packet sequence number.";
				logger.error(message);
				stethoscope.notifyError(Errors.BadPacketSequenceNumber, message);
				break;
			}
			case 3:
			{
				String message = "A packet has been sent to stethoscope with a bad checksum.";
				logger.error(message);
				stethoscope.notifyError(Errors.InvalidChecksumError, message);
				break;
			}
			case 4:
			{
				String message = "A packet has been sent to stethoscope with a bad packet length size.";
				logger.error(message);
				stethoscope.notifyError(Errors.InvalidRecordLengthError, message);
				break;
			}
			case 5:
			{
				String message = "The stethoscope has received an command with a bad parameter.";
				logger.error(message);
				stethoscope.notifyError(Errors.BadCommandParameter, message);
				break;
			}
			case 6:
			{
				String message = "The stethoscope has encountered an data overrun error.";
				logger.error(message);
				stethoscope.notifyError(Errors.DataOverrunError, message);
				break;
			}
			case 7:
			{
				String message = "The stethoscopes's audio recorder is busy.";
				logger.error(message);
				stethoscope.notifyError(Errors.AudioRecorderBusy, message);
				break;
			}
			case 8:
			{
				String message = "The stethoscope's audio track is locked.";
				logger.error(message);
				stethoscope.notifyError(Errors.AudioTrackLocked, message);
				break;
			}
			case 9:
			{
				String message = "The stethoscope's audio track body is empty.";
				logger.error(message);
				stethoscope.notifyError(Errors.AudioTrackBodyEmpty, message);
				break;
			}
			case 10:
			{
				String message = "The stethoscope's audio track voice is empty.";
				logger.error(message);
				stethoscope.notifyError(Errors.AudioTrackVoiceEmpty, message);
				break;
			}
		}
	}
}
