package com.quaranix.healthcare.scope;

/**
 * Maps the first payload word to a button press notification.
 */
class ButtonRecordType implements StethoscopeParser {
    private ILogger logger = ConfigurationFactory.getLogger(ButtonRecordType.class.getName());
	
    @Override
    public final short getCode() {
        return (short)0x008A;
    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        short[] field = {payload[0], payload[1],};
        int type = BitMask.readUInt16(field, 0);
        boolean isEnabled = false;
        // Codes 1 to 5 report buttons with false and codes 6 to 9 and 11 report them with true;
        // the same notify methods serve both.
        switch(type) {
            case 0x0001:
                isEnabled = false;
                stethoscope.notifyButtonDown(isEnabled);
                break;
            case 0x0002:
                isEnabled = false;
                stethoscope.notifyPlusButtonDown(isEnabled);
                break;
            case 0x0003:
                isEnabled = false;
                stethoscope.notifyMinusButtonDown(isEnabled);
                break;
            case 0x0004:
                isEnabled = false;
                stethoscope.notifyFilterButtonDown(isEnabled);
                break;
            case 0x0005:
                isEnabled = false;
                stethoscope.notifyOnAndOffButtonDown(isEnabled);
                break;
            case 0x0006:
                isEnabled = true;
                stethoscope.notifyButtonDown(isEnabled);
                break;
            case 0x0007:
                isEnabled = true;
                stethoscope.notifyPlusButtonDown(isEnabled);
                break;
            case 0x0008:
                isEnabled = true;
                stethoscope.notifyMinusButtonDown(isEnabled);
                break;
            case 0x0009:
                isEnabled = true;
                stethoscope.notifyFilterButtonDown(isEnabled);
                break;
            // Code 10 ends the audio stream in whichever direction is active; in any other state
            // it does nothing.
            case 0x000A:
            		if (stethoscope.audioController.getStreamState() == AudioStreamState.DownloadingAudioFromStethoscopeToPC) {
            			stethoscope.notifyEndOfInputStream();
            			
            		} else if (stethoscope.audioController.getStreamState() == AudioStreamState.UploadingAudioFromPCToStethoscope) {
            			stethoscope.notifyEndOfOutputStream();
            		}
                break;
            case 0x000B:                
                isEnabled = true;
                stethoscope.notifyOnAndOffButtonDown(isEnabled);
                break;
            default:
                String buttonBytes = BitMask.toHexString(field);
                logger.warn("Could not deserialize button bytes <"+buttonBytes+">");
        }
    }
}
