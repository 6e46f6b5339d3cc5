/*
 * Describes a Bluetooth device by name, serial number and MAC address, with its streams and
 * connect or disconnect calls.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IBluetoothDevice {

	String getName();
	
	String getSerialNumber();
	
	String getMacAddress();
	
	InputStream getInputStream();
	
	OutputStream getOutputStream();
	
	void connect() throws IOException;
		
	void disconnect();
	
}
