package com.intel.bluetooth;

import java.io.IOException;

/**
 * Stand-in for BlueCove's BlueZ D-Bus stack, which BluetoothDeviceManager names on Linux: there is
 * no BlueZ and no radio here, so the radio is BlueCove's emulator. The emulator refuses pairing;
 * this stack accepts it and drops it again on request.
 */
public class BluetoothStackBlueZDBus extends BluetoothEmulator {
	/** The passkey of the last pairing. */
	public static volatile String lastPasskey;

	@Override
	public boolean authenticateRemoteDevice(long address, String passkey) throws IOException {
		lastPasskey = passkey;
		return true;
	}

	@Override
	public void removeAuthenticationWithRemoteDevice(long address) throws IOException {
	}
}
