package com.quaranix.healthcare.scope;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.quaranix.healthcare.standin.EmulatedRadio;
import com.quaranix.healthcare.standin.StandInStethoscope;

/**
 * A test class's fixture: the stand-in's stethoscope, connected over the emulated radio for the
 * whole class, with a listener that records the events.
 */
abstract class ConnectedFixture {
	static StandInStethoscope device;
	static Stethoscope stethoscope;
	static Licensed.Events events;

	@BeforeClass
	public static void connect() throws Exception {
		events = new Licensed.Events();
		stethoscope = Licensed.connected(events);
		device = EmulatedRadio.start();
	}

	@AfterClass
	public static void disconnect() {
		stethoscope.disconnect();
	}
}
