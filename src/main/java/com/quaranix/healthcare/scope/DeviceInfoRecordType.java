/*
 * Decodes record code 0x0085 into the stethoscope's firmware version, model name, battery level
 * and auto-Bluetooth flag. It clears the low-battery notice once a positive level arrives.
 */
package com.quaranix.healthcare.scope;

class DeviceInfoRecordType implements StethoscopeParser {
	
    @Override
    public final short getCode() {
        return 0x0085;
    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        // Each of the first two values gives two nibbles printed in decimal on either side of a
        // point, so 0x12 and 0x05 give "12.05". A nibble above 9 prints as two digits.
        int firmwareNibble1 = (payload[0] & 0xf0) >> 4;
        int firmwareNibble2 = payload[0] & 0x0f;
        int firmwareNibble3 = (payload[1] & 0xf0) >> 4;
        int firmwareNibble4 = payload[1] & 0x0f;
        
        short[] word;
        word = new short[] { payload[2], payload[3],};
        double firmwareVersion = Double.parseDouble(""+firmwareNibble1+firmwareNibble2+"."+firmwareNibble3+firmwareNibble4); 
        int modelNumber = BitMask.readUInt16(word, 0);
        String modelName = "M"+modelNumber;
        word = new short[] { payload[4], payload[5],};
        int batteryLife = BitMask.readUInt16(word, 0);
        word = new short[] { payload[6], payload[7],};
        int isAutoBluetoothOn = BitMask.readUInt16(word, 0);
        
        stethoscope.firmwareVersion = firmwareVersion;
        stethoscope.modelNumber = modelName;
        stethoscope.batteryLevel = batteryLife;
        stethoscope.isAutoBluetoothOn = (isAutoBluetoothOn == 0) ? false : true;
        
        if (stethoscope.batteryLevel > 0 && stethoscope.lowBatteryNotified == true) {
        	stethoscope.lowBatteryNotified = false;
        }
        
    }
}
