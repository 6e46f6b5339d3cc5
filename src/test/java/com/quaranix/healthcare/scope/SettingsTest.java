package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import com.quaranix.healthcare.standin.StandInStethoscope.Button;

/**
 * Settings, buttons and listener events between a connected Stethoscope and the stand-in.
 */
public class SettingsTest extends ConnectedFixture {
	private static int sent(int code) {
		// frequency iterates the synchronized list, so it must hold the list's lock.
		synchronized (device.received) {
			return Collections.frequency(device.received, code);
		}
	}

	@Test
	public void timeoutsReachTheDeviceAndComeBack() throws Exception {
		int requests = sent(0x09) + 6;
		stethoscope.setSleepTimeoutMinutes(45);
		stethoscope.setActiveTimeoutDeciseconds(900);
		stethoscope.setBacklightTimeoutDeciseconds(70);
		stethoscope.setBluetoothTimeoutDeciseconds(250);
		stethoscope.setAutomaticOffTimeoutDeciseconds(1500);
		stethoscope.setBluetoothPairTimeoutDeciseconds(0);
		// Both the values and the count are awaited, since the commands arrive asynchronously.
		Licensed.await("timeouts", () -> device.timeouts[0] == 45 && device.timeouts[1] == 900
				&& device.timeouts[2] == 70 && device.timeouts[3] == 250 && device.timeouts[4] == 1500
				&& device.timeouts[5] == 0 && sent(0x09) == requests);

		// A pair timeout of 10 and a Bluetooth timeout of 0 must throw, while a pair timeout of 0
		// and a Bluetooth timeout of 250 were accepted above.
		for (Runnable refused : new Runnable[] { () -> stethoscope.setBluetoothPairTimeoutDeciseconds(10),
				() -> stethoscope.setBluetoothTimeoutDeciseconds(0) }) {
			try {
				refused.run();
				fail("a value out of range");
			} catch (IllegalArgumentException expected) {
			}
		}
		// After the pause the count is unchanged, which shows that the refused values sent nothing
		// and the getter kept 250.
		Thread.sleep(300);
		assertEquals(requests, sent(0x09));
		assertEquals(250, stethoscope.getBluetoothTimeoutDeciseconds());

		stethoscope.disconnect();
		device.timeouts[0] = 46;
		stethoscope.connect();
		assertEquals(46, stethoscope.getSleepTimeoutMinutes());
		assertEquals(1500, stethoscope.getAutomaticOffTimeoutDeciseconds());
	}

	@Test
	public void levelFilterGainAndButtonFlagsReachTheDevice() throws Exception {
		stethoscope.setSoundAmplificationLevel(7);
		assertEquals(7, device.level);
		stethoscope.setFilter(Filter.Bell);
		assertEquals(0, device.filter);
		stethoscope.setRawOutputGainStep(15);
		// The gain setter returns before the device applies it, so its value is awaited.
		Licensed.await("gain", () -> device.rawGain == 15);

		stethoscope.setIsMButtonEnabled(true);
		// 7 sets all three bits. Clearing the filter bit (1) leaves 5, and then clearing plus and
		// minus (bit 2) leaves 1.
		assertEquals(7, device.buttonBits);
		stethoscope.setIsFilterButtonEnabled(false);
		assertEquals(5, device.buttonBits);
		stethoscope.setIsPlusAndMinusButtonsEnabled(false);
		assertEquals(1, device.buttonBits);
		// Both flags are set back for the later tests.
		stethoscope.setIsFilterButtonEnabled(true);
		stethoscope.setIsPlusAndMinusButtonsEnabled(true);
	}

	@Test
	public void buttonsReachTheListeners() throws Exception {
		stethoscope.setSoundAmplificationLevel(3);
		stethoscope.setFilter(Filter.Bell);
		for (Button button : Button.values()) {
			device.press(button, button == Button.M);
			device.release(button);
		}
		String[] expected = { "mButtonDown true", "mButtonUp", "plusButtonDown false", "plusButtonUp",
				"minusButtonDown false", "minusButtonUp", "filterButtonDown false", "filterButtonUp",
				"onAndOffButtonDown false", "onAndOffButtonUp" };
		for (String event : expected) {
			// The order of events is not checked; each one must arrive exactly once.
			Licensed.await(event, () -> events.count(event) == 1);
		}
		// plus then minus leave the level at 3; the filter moved on from Bell
		assertEquals(3, stethoscope.getSoundAmplificationLevel());
		assertEquals(Filter.Diaphragm, stethoscope.getFilter());

		device.press(Button.Plus, true);
		// The stethoscope must pick up the level that the device changed itself.
		Licensed.await("level 4", () -> stethoscope.getSoundAmplificationLevel() == 4);

		stethoscope.setIsPlusAndMinusButtonsEnabled(false);
		device.press(Button.Plus, false);
		Licensed.await("second plus", () -> events.count("plusButtonDown false") == 2);
		assertEquals(4, stethoscope.getSoundAmplificationLevel());
		stethoscope.setIsPlusAndMinusButtonsEnabled(true);
	}

	@Test
	public void batteryAndErrorFlagsReachTheListeners() throws Exception {
		device.batteryLow(12);
		Licensed.await("low battery", () -> events.count("lowBatteryLevel") == 1);
		// the status is read again before the listeners hear of it
		assertEquals(12, stethoscope.getBatteryLevel());

		// Five flag bits are raised, and each must produce its own event.
		device.raiseErrorFlags(0x0001 | 0x0002 | 0x0004 | 0x0200 | 0x2000);
		for (String event : new String[] { "underrunOrOverrunError false", "underrunOrOverrunError true",
				"error DataOverrunError", "error QueueOverflowError", "error InternalStethoscopeError" }) {
			Licensed.await(event, () -> events.count(event) == 1);
		}
		device.battery = 90;
	}

	@Test
	public void commandErrorsResendUpToThreeTimes() throws Exception {
		int before = sent(0x12);
		int gain = device.rawGain;
		// Code 0x12 carries the raw gain. Four refusals cover the first send and three resends, so
		// the gain never reaches the device.
		device.answerWithCommandError(0x12, 4);
		stethoscope.setRawOutputGainStep(3);
		Licensed.await("four errors", () -> events.count("error BadCommandParameter") == 4);
		Thread.sleep(300);
		assertEquals(before + 4, sent(0x12));
		assertEquals(gain, device.rawGain);

		// Two refusals and then an acknowledgement take 3 sends, bringing the total to before + 4
		// + 3 = before + 7.
		device.answerWithCommandError(0x12, 2);
		stethoscope.setRawOutputGainStep(5);
		Licensed.await("gain after two errors", () -> device.rawGain == 5);
		assertEquals(before + 7, sent(0x12));
		Licensed.await("six errors", () -> events.count("error BadCommandParameter") == 6);

		// a command that is waited for returns once it is dropped
		device.answerWithCommandError(0x0E, 4);
		// The setter runs on its own daemon thread, so a call that never returned would fail the
		// assertion without hanging the run.
		Thread setter = new Thread(() -> stethoscope.setSoundAmplificationLevel(2));
		setter.setDaemon(true);
		setter.start();
		setter.join(10000);
		assertFalse("the setter still waits", setter.isAlive());
	}
}
