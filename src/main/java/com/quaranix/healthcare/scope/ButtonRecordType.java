/*
 * Decodes record code 0x008A, whose first two payload values form a 16-bit button code, into one
 * of the stethoscope's button-down notifications. Code 0x000A ends the current audio transfer
 * instead: during a download it signals end of input, during an upload end of output, and in any
 * other stream state it does nothing. Unknown codes are logged as a warning with their hex bytes
 * and otherwise ignored.
 */
package com.quaranix.healthcare.scope;

class ButtonRecordType implements StethoscopeParser {
    private ILogger logger = ConfigurationFactory.getLogger(ButtonRecordType.class.getName());
	
    @Override
    public final short getCode() {
        return 0x008A;
    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        // Only the first two payload values are read; a shorter payload throws
        // ArrayIndexOutOfBoundsException.
        short[] field = {payload[0], payload[1],};
        // For example {0x00, 0x07} gives 7, a triggered plus-button down.
        int type = BitMask.readUInt16(field, 0);
        // Codes 1 to 5 report a button down as not triggered and codes 6 to 9 and 11 as triggered;
        // the same notify methods serve both.
        switch(type) {
            case 0x0001:
                stethoscope.notifyButtonDown(false);
                break;
            case 0x0002:
                stethoscope.notifyPlusButtonDown(false);
                break;
            case 0x0003:
                stethoscope.notifyMinusButtonDown(false);
                break;
            case 0x0004:
                stethoscope.notifyFilterButtonDown(false);
                break;
            case 0x0005:
                stethoscope.notifyOnAndOffButtonDown(false);
                break;
            case 0x0006:
                stethoscope.notifyButtonDown(true);
                break;
            case 0x0007:
                stethoscope.notifyPlusButtonDown(true);
                break;
            case 0x0008:
                stethoscope.notifyMinusButtonDown(true);
                break;
            case 0x0009:
                stethoscope.notifyFilterButtonDown(true);
                break;
            case 0x000A:
            		if (stethoscope.audioController.getStreamState() == AudioStreamState.DownloadingAudioFromStethoscopeToPC) {
            			stethoscope.notifyEndOfInputStream();
            			
            		} else if (stethoscope.audioController.getStreamState() == AudioStreamState.UploadingAudioFromPCToStethoscope) {
            			stethoscope.notifyEndOfOutputStream();
            		}
                break;
            case 0x000B:                
                stethoscope.notifyOnAndOffButtonDown(true);
                break;
            default:
                String buttonBytes = BitMask.toHexString(field);
                logger.warn("Could not deserialize button bytes <"+buttonBytes+">");
        }
    }
}
