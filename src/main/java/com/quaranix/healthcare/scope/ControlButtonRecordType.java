/*
 * Decodes record code 0x0091, whose first two payload values form a 16-bit button code. Codes 1 to
 * 5 become the matching button-up notification, and any other code is logged as a warning with its
 * hex bytes.
 */
package com.quaranix.healthcare.scope;

class ControlButtonRecordType implements StethoscopeParser {
	private ILogger logger = ConfigurationFactory.getLogger(ControlButtonRecordType.class);
	
    @Override
    public final short getCode() {
        return 0x0091;
    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        // For example {0x00, 0x04} gives code 4, a filter button release.
        short[] field = { payload[0], payload[1],};
        int type = BitMask.readUInt16(field, 0);
        switch(type) {
            case 0x0001:
                stethoscope.notifyButtonUp();
                break;
            case 0x0002:
                stethoscope.notifyPlusButtonUp();
                break;
            case 0x0003:
                stethoscope.notifyMinusButtonUp();
                break;
            case 0x0004:
                stethoscope.notifyFilterButtonUp();
                break;
            case 0x0005:
                stethoscope.notifyOnAndOffButtonUp();
                break;
            default:
                String buttonBytes = BitMask.toHexString(field);
                logger.warn("Could not deserialize button bytes <"+buttonBytes+">");
        }
    }
}
