package com.quaranix.healthcare.scope;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import com.quaranix.healthcare.standin.EmulatedRadio;
import com.quaranix.healthcare.standin.StandInStethoscope;

/**
 * Test helpers: the one way past the licence check (a licence stream and a validator that accepts,
 * set through reflection), waiting for a condition, and a listener that records its events.
 */
final class Licensed {
	/**
	 * Only static members, so there are no instances.
	 */
	private Licensed() {
	}

	static void begin() throws Exception {
		// The anonymous subclass accepts any stream without reading it.
		setValidator(new LicenseValidator() {
			@Override
			synchronized boolean validate(InputStream stream) {
				return true;
			}
		});
		// The stream must be non-null, since with none getBluetoothManager refuses with "Could not
		// find license.xml file". Its content is never read by the validator above.
		ConfigurationFactory.setLicenseFile(new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * Past the licence check, with the emulated radio up: the stand-in's stethoscope, paired and
	 * connected, with the listener added.
	 */
	static Stethoscope connected(IStethoscopeListener listener) throws Exception {
		// begin must come first, because getBluetoothManager checks the licence.
		begin();
		StandInStethoscope device = EmulatedRadio.start();
		// The emulated device serves one connection at a time, so this waits for any earlier
		// connection to end.
		await("the last connection to end", () -> !device.serving);
		Stethoscope stethoscope = ConfigurationFactory.getBluetoothManager().pairDevices().get(0);
		// The listener is added before connect so that events raised during connect are recorded.
		stethoscope.addStethoscopeListener(listener);
		stethoscope.connect();
		return stethoscope;
	}

	static void setValidator(LicenseValidator validator) throws Exception {
		// The field is static, so set takes a null target.
		Field field = ConfigurationFactory.class.getDeclaredField("licenseValidator");
		field.setAccessible(true);
		field.set(null, validator);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 s, which is longer than any timeout the tests set.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so one that comes true right at the
		// deadline still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/**
	 * Records each event as its method name, with the argument where there is one.
	 */
	static final class Events implements IStethoscopeListener {
		/**
		 * Callbacks add to the list while the test thread counts it, so the list is synchronized.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<String>());

		int count(String event) {
			// frequency iterates the list, and iteration over a synchronized list must hold its
			// lock.
			synchronized (list) {
				return Collections.frequency(list, event);
			}
		}

		/**
		 * Each entry is the method name followed by its argument, for example "mButtonDown true".
		 */
		public void mButtonDown(boolean triggered) { list.add("mButtonDown " + triggered); }
		public void mButtonUp() { list.add("mButtonUp"); }
		public void plusButtonDown(boolean triggered) { list.add("plusButtonDown " + triggered); }
		public void plusButtonUp() { list.add("plusButtonUp"); }
		public void minusButtonDown(boolean triggered) { list.add("minusButtonDown " + triggered); }
		public void minusButtonUp() { list.add("minusButtonUp"); }
		public void filterButtonDown(boolean triggered) { list.add("filterButtonDown " + triggered); }
		public void filterButtonUp() { list.add("filterButtonUp"); }
		public void onAndOffButtonDown(boolean triggered) { list.add("onAndOffButtonDown " + triggered); }
		public void onAndOffButtonUp() { list.add("onAndOffButtonUp"); }
		public void lowBatteryLevel() { list.add("lowBatteryLevel"); }
		public void disconnected() { list.add("disconnected"); }
		/**
		 * Only the error constant is kept, as in "error BadCommandParameter", and the message is
		 * dropped.
		 */
		public void error(Errors error, String message) { list.add("error " + error); }
		public void endOfOutputStream() { list.add("endOfOutputStream"); }
		public void endOfInputStream() { list.add("endOfInputStream"); }
		public void outOfRange(boolean outOfRange) { list.add("outOfRange " + outOfRange); }
		public void underrunOrOverrunError(boolean underrun) { list.add("underrunOrOverrunError " + underrun); }
	}
}
