/*
 * Before each test, licensedAndroid grants the Bluetooth permissions, hands the Robolectric
 * application to ConfigurationFactory, calls Licensed.begin and creates one device with a
 * stethoscope name. The first test takes AndroidBluetoothManager through discovery, pairing,
 * bonded listing, connecting, reading values and unpairing. The others check that the Android
 * logger and bitmap classes are chosen and match the Android log and JavaBitmap.
 */
package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import com.quaranix.healthcare.standin.StandInStethoscope;

/**
 * The Android branch under Robolectric: this test's JVM reports java.vm.name Dalvik (pom.xml).
 * Robolectric's Bluetooth shadows are the host, the stethoscope stand-in serves the shared shadow
 * socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTest {
	private Application context;
	private BluetoothDevice stethoscopeDevice;

	@Before
	public void licensedAndroid() throws Exception {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		ConfigurationFactory.setContext(context);
		Licensed.begin();
		stethoscopeDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(stethoscopeDevice).setName("M3200 SN4711");
	}

	@Test
	public void findPairConnectAndUnpair() throws Exception {
		IBluetoothManager manager = ConfigurationFactory.getBluetoothManager();
		assertEquals("AndroidBluetoothManager", manager.getClass().getSimpleName());
		assertTrue(manager.hasBluetoothAntenna());

		// the system's discovery, as broadcasts
		shadowOf(stethoscopeDevice).setCreatedBond(true);
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(other).setName("Headset");
		Vector<Stethoscope> found = new Vector<Stethoscope>();
		// pairDevices blocks on its latch, so it runs on its own thread while this one sends the
		// broadcasts; found is a Vector because that thread fills it.
		Thread pairing = new Thread(() -> found.addAll(manager.pairDevices()));
		pairing.start();
		// Broadcasts sent before pairDevices registers its receiver and starts discovery would be
		// lost, so the test waits for discovery first.
		Licensed.await("discovery", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
		for (BluetoothDevice device : new BluetoothDevice[] { other, stethoscopeDevice }) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Robolectric delivers the broadcasts only when the main looper runs, so idling it runs
		// onReceive for both devices and for the finished event.
		shadowOf(Looper.getMainLooper()).idle();
		pairing.join(10000);
		// The headset's name lacks the prefix, so only the stethoscope is kept.
		assertEquals(1, found.size());
		assertEquals("4711", found.get(0).getSerialNumber());
		assertArrayEquals("4711".getBytes(), shadowOf(stethoscopeDevice).getPin());
		assertEquals(BluetoothDevice.BOND_BONDED, stethoscopeDevice.getBondState());

		// Both devices are bonded here, so getPairedDevices must filter them the same way
		// pairDevices does.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(other, stethoscopeDevice)));
		List<Stethoscope> paired = manager.getPairedDevices();
		assertEquals(1, paired.size());
		Stethoscope stethoscope = paired.get(0);
		assertEquals("M3200 SN4711", stethoscope.getName());

		// the stand-in on the far side of the shared shadow socket
		StandInStethoscope device = new StandInStethoscope();
		// connect uses this device's shared socket, so the serving thread answers it from the far
		// side; as a daemon it cannot keep the JVM alive.
		ShadowBluetoothSocket socket = shadowOf(stethoscopeDevice.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		Thread serving = new Thread(() -> device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
		serving.setDaemon(true);
		serving.start();
		stethoscope.connect();
		assertEquals(90, stethoscope.getBatteryLevel());
		assertEquals(2.13, stethoscope.getFirmwareVersion(), 0);
		stethoscope.disconnect();
		assertFalse(stethoscope.isConnected());

		assertTrue(manager.unPairDevice(stethoscope));
		assertEquals(BluetoothDevice.BOND_NONE, stethoscopeDevice.getBondState());
		// With the bond already removed, a second unpair returns false.
		assertFalse(manager.unPairDevice(stethoscope));
	}

	@Test
	public void loggerWritesToAndroidLog() {
		ILogger logger = ConfigurationFactory.getLogger("ScopeTest");
		assertEquals("AndroidLogger", logger.getClass().getSimpleName());
		Exception problem = new Exception("problem");
		logger.warn("warning");
		logger.error("failure", problem);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScopeTest");
		// Exactly the two calls above were logged under the tag: warn first, then error with its
		// throwable kept.
		assertEquals(2, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("warning", logs.get(0).msg);
		assertEquals(Log.ERROR, logs.get(1).type);
		assertEquals(problem, logs.get(1).throwable);
	}

	@Test
	public void bitmapsFromStreamAndAsset() throws Exception {
		IBitmap fromAsset = BitmapFactory.createBitmap("Bell.bmp");
		assertEquals("AndroidBitmap", fromAsset.getClass().getSimpleName());
		IBitmap desktop;
		try (InputStream stream = getClass().getClassLoader().getResourceAsStream("Bell.bmp")) {
			// JavaBitmap, read from the same resource, supplies the reference pixels both Android
			// bitmaps must match.
			desktop = new JavaBitmap(stream);
		}
		IBitmap fromStream;
		try (InputStream stream = getClass().getClassLoader().getResourceAsStream("Bell.bmp")) {
			fromStream = BitmapFactory.createBitmap(stream);
		}
		for (IBitmap bitmap : new IBitmap[] { fromAsset, fromStream }) {
			assertEquals(46, bitmap.getWidth());
			assertEquals(16, bitmap.getHeight());
			assertEquals(1, bitmap.getBitDepth());
			assertArrayEquals(desktop.getStethoscopeBitmapPixels(), bitmap.getStethoscopeBitmapPixels());
		}
	}
}
