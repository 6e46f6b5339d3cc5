package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quaranix.healthcare.standin.EmulatedRadio;
import com.quaranix.healthcare.standin.StandInStethoscope;

/**
 * Finding, pairing and connecting a stethoscope on the desktop path: BlueCove's emulator as the
 * radio and the stethoscope stand-in on the far side.
 */
public class DesktopBluetoothTest {
	private static StandInStethoscope device;

	@BeforeClass
	public static void radio() throws Exception {
		Licensed.begin();
		device = EmulatedRadio.start();
	}

	@Test
	public void pairsListsAndUnpairs() {
		IBluetoothManager manager = ConfigurationFactory.getBluetoothManager();
		assertTrue(manager.hasBluetoothAntenna());

		Vector<Stethoscope> found = manager.pairDevices();
		assertEquals(1, found.size());
		assertEquals("M3200 SN4711", found.get(0).getName());
		assertEquals("4711", found.get(0).getSerialNumber());
		// The stub stack keeps the passkey it was handed, which shows that pairing passed the
		// serial number "4711" as the passkey.
		assertEquals("4711", com.intel.bluetooth.BluetoothStackBlueZDBus.lastPasskey);

		Vector<Stethoscope> paired = manager.getPairedDevices();
		assertEquals(1, paired.size());
		// A paired stethoscope's toString gives its serial number.
		assertEquals("4711", paired.get(0).toString());

		assertTrue(manager.unPairDevice(paired.get(0)));
		assertTrue(manager.getPairedDevices().isEmpty());
	}

	@Test
	public void connectReadsTheDeviceAndDisconnects() throws Exception {
		Stethoscope stethoscope = ConfigurationFactory.getBluetoothManager().pairDevices().get(0);
		try {
			// Getters throw StethoscopeException until connect has run.
			stethoscope.getBatteryLevel();
			fail("a getter before connect");
		} catch (StethoscopeException expected) {
		}

		Licensed.Events events = new Licensed.Events();
		stethoscope.addStethoscopeListener(events);
		// The emulated device serves one connection at a time, so this waits for any earlier
		// connection, for example one from another test class, to end before connecting.
		Licensed.await("the last connection to end", () -> !device.serving);
		stethoscope.connect();
		assertEquals(2.13, stethoscope.getFirmwareVersion(), 0);
		assertEquals("M3200", stethoscope.getModelNumber());
		assertEquals(device.battery, stethoscope.getBatteryLevel());
		assertTrue(stethoscope.getIsAutoBluetoothOn());
		// The timeouts array holds sleep, active, backlight, Bluetooth, automatic off and pair, in
		// that order, as the getters below read them.
		assertEquals(device.timeouts[0], stethoscope.getSleepTimeoutMinutes());
		assertEquals(device.timeouts[1], stethoscope.getActiveTimeoutDeciseconds());
		assertEquals(device.timeouts[2], stethoscope.getBacklightTimeoutDeciseconds());
		assertEquals(device.timeouts[3], stethoscope.getBluetoothTimeoutDeciseconds());
		assertEquals(device.timeouts[4], stethoscope.getAutomaticOffTimeoutDeciseconds());
		assertEquals(device.timeouts[5], stethoscope.getBluetoothPairTimeoutDeciseconds());
		assertEquals(device.level, stethoscope.getSoundAmplificationLevel());
		assertEquals(device.filter, stethoscope.getFilter().ordinal());
		assertEquals(5, stethoscope.getStartUpSoundAmplificationLevel());
		assertEquals(Filter.ExtendedRange, stethoscope.getStartUpFilter());
		assertEquals(device.rawGain, stethoscope.getRawOutputGainStep());
		assertEquals(11, stethoscope.getStartupGainStep());
		assertEquals(0x1234, stethoscope.getFineGain());
		assertEquals(12, stethoscope.getStethoscopeTracks().size());
		// connect turns the M button off
		assertEquals(6, device.buttonBits);
		try {
			stethoscope.connect();
			fail("a second connect");
		} catch (StethoscopeException expected) {
		}

		stethoscope.disconnect();
		assertFalse(stethoscope.isConnected());
		// The disconnected event arrives on another thread, so it is awaited and not asserted at
		// once.
		Licensed.await("disconnected", () -> events.count("disconnected") == 1);

		// A battery value changed while disconnected must show after reconnecting, so connect
		// reads the status again.
		device.battery = 77;
		stethoscope.connect();
		assertEquals(77, stethoscope.getBatteryLevel());
		device.battery = 90;

		// walking out of range and back
		device.setOutOfRange(true);
		Licensed.await("out of range", () -> events.count("outOfRange true") == 1);
		device.setOutOfRange(false);
		Licensed.await("back in range", () -> events.count("outOfRange false") == 1);

		// silence past the Bluetooth timeout disconnects, whatever the backlight timeout
		int[] timeouts = device.timeouts.clone();
		// A Bluetooth timeout of 50 deciseconds is 5 seconds, well inside await's 15-second limit.
		stethoscope.setBacklightTimeoutDeciseconds(0);
		stethoscope.setBluetoothTimeoutDeciseconds(50);
		device.setOutOfRange(true);
		// This counts the heartbeat disconnect on top of the explicit one above.
		Licensed.await("disconnected by the heartbeat", () -> events.count("disconnected") == 2);
		assertFalse(stethoscope.isConnected());
		device.setOutOfRange(false);
		System.arraycopy(timeouts, 0, device.timeouts, 0, timeouts.length);
	}
}
