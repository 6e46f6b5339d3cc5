/*
 * Gets the Bluetooth manager from ConfigurationFactory and stops early if there is no radio or no
 * stethoscope. Otherwise it connects the first stethoscope that pairDevices returns, prints four
 * values it reports, and disconnects.
 */
package com.quaranix.healthcare.example;

import java.util.Vector;

import com.quaranix.healthcare.scope.ConfigurationFactory;
import com.quaranix.healthcare.scope.IBluetoothManager;
import com.quaranix.healthcare.scope.Stethoscope;

/**
 * Finds and pairs the stethoscopes in range, connects the first and prints what it reports.
 */
public class ScopeExample {
	public static void main(String[] args) throws Exception {
		IBluetoothManager manager = ConfigurationFactory.getBluetoothManager();
		if (!manager.hasBluetoothAntenna()) {
			System.out.println("No Bluetooth radio.");
			return;
		}

		// With AndroidBluetoothManager this call blocks until the discovery finishes, and it bonds
		// each stethoscope it finds.
		Vector<Stethoscope> stethoscopes = manager.pairDevices();
		if (stethoscopes.isEmpty()) {
			System.out.println("No stethoscope found.");
			return;
		}

		// Only the first stethoscope is used, though all of them found were paired above.
		Stethoscope stethoscope = stethoscopes.get(0);
		stethoscope.connect();
		System.out.println("Serial number: " + stethoscope.getSerialNumber());
		System.out.println("Model:         " + stethoscope.getModelNumber());
		System.out.println("Firmware:      " + stethoscope.getFirmwareVersion());
		System.out.println("Battery:       " + stethoscope.getBatteryLevel());
		stethoscope.disconnect();
	}
}
