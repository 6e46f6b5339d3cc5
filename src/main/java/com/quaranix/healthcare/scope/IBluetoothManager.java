/*
 * Reports whether Bluetooth hardware exists, and pairs, lists or unpairs stethoscopes.
 */
package com.quaranix.healthcare.scope;

import java.util.Vector;

public interface IBluetoothManager {
	
	boolean hasBluetoothAntenna();
	
	Vector<Stethoscope> pairDevices();
	
	Vector<Stethoscope> getPairedDevices();
	
	boolean unPairDevice(Stethoscope scope);
	
}
