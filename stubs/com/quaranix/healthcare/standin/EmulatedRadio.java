package com.quaranix.healthcare.standin;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Stand-in for the desktop's Bluetooth radio and the stethoscope on the other side of it: sets up
 * BlueCove's emulator as the computer's radio, and a second emulated device that serves the
 * stethoscope stand-in on the serial port profile. Tests call start(); main starts the radio, then
 * runs the main method of the class named by its first argument with the rest.
 */
public final class EmulatedRadio {
	private static StandInStethoscope stethoscope;

	private EmulatedRadio() {
	}

	public static synchronized StandInStethoscope start() throws Exception {
		if (stethoscope != null) {
			return stethoscope;
		}
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", "0");
		// The manager's static block names the BlueZ D-Bus stack, whose stand-in hands on to the
		// emulator; the computer's stack is made with it.
		Class.forName("com.quaranix.healthcare.scope.BluetoothDeviceManager");
		LocalDevice.getLocalDevice();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());

		final StandInStethoscope device = new StandInStethoscope();
		final CountDownLatch serving = new CountDownLatch(1);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
							.open("btspp://localhost:0000110100001000800000805F9B34FB;name=Stethoscope");
					serving.countDown();
					while (true) {
						StreamConnection connection = notifier.acceptAndOpen();
						try {
							device.serve(connection.openInputStream(), connection.openOutputStream());
						} finally {
							connection.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		serving.await();
		stethoscope = device;
		return device;
	}

	/**
	 * Ends the process when the program ends, since the emulated device keeps serving.
	 */
	public static void main(String[] args) throws Exception {
		start();
		try {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
					(Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
