/*
 * stethoscope, device and events come from ConnectedFixture. Each test drives the library through
 * stethoscope, then checks the effect in device's state or in counts of listener events. Commands
 * and audio cross the link on other threads, so asynchronous effects are checked through
 * Licensed.await with a condition.
 */
package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Tracks, audio streams and track transfers between a connected Stethoscope and the stand-in.
 */
public class AudioTracksTest extends ConnectedFixture {
	/**
	 * Passes only if exactly this type is thrown, since a subclass fails the equality check. If
	 * the call returns, fail throws an AssertionError, which is not a RuntimeException and so
	 * escapes the catch.
	 */
	private static void refused(Class<? extends RuntimeException> type, Runnable call) {
		try {
			call.run();
			fail("expected " + type.getSimpleName());
		} catch (RuntimeException e) {
			assertEquals(type, e.getClass());
		}
	}

	/**
	 * Byte i is i * 13 + seed, cut to a byte; seed 5 gives 5, 18, 31, so different seeds give
	 * different audio.
	 */
	private static byte[] audio(int length, int seed) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (i * 13 + seed);
		}
		return bytes;
	}

	/**
	 * Waits until length bytes are available, then expects a single read to return all of them.
	 */
	private static byte[] read(InputStream input, int length) throws Exception {
		byte[] bytes = new byte[length];
		Licensed.await(length + " bytes of audio", () -> {
			try {
				return input.available() >= length;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		assertEquals(length, input.read(bytes));
		return bytes;
	}

	@Test
	public void tracksAreListedRenamedLockedAndDeleted() throws Exception {
		List<StethoscopeTrack> tracks = stethoscope.getStethoscopeTracks();
		assertEquals(12, tracks.size());
		assertEquals("TRK 05", tracks.get(5).getName());
		assertTrue(tracks.get(11).getIsLocked());
		assertFalse(tracks.get(1).getIsLocked());
		assertEquals(512, tracks.get(1).getBodySoundLength());
		assertEquals(128, tracks.get(1).getVoiceCommentLength());

		StethoscopeTrack track = tracks.get(1);
		track.setName("ab");
		// A short name comes back upper-cased and padded with spaces to six characters, both here
		// and on the device.
		assertEquals("AB    ", track.getName());
		assertEquals("AB    ", device.tracks[1].name);
		// A name over six characters, or one with a character such as a brace, counts as a bad
		// argument, not a device error.
		refused(IllegalArgumentException.class, () -> track.setName("TOOLONG"));
		refused(IllegalArgumentException.class, () -> track.setName("a{"));
		// Locking track 3 fails with StethoscopeException, unlike the bad names above.
		refused(StethoscopeException.class, () -> tracks.get(3).setIsLocked(true));

		track.setIsLocked(true);
		assertTrue(device.tracks[1].locked);
		// A locked track cannot be deleted; once unlocked, delete empties its body both here and
		// on the device.
		refused(StethoscopeException.class, track::delete);
		track.setIsLocked(false);
		track.delete();
		assertEquals(0, track.getBodySoundLength());
		assertEquals(0, device.tracks[1].body.length);
	}

	@Test
	public void audioInputStreamsUntilStopped() throws Exception {
		stethoscope.startAudioInput();
		Licensed.await("the output switch", () -> device.switches[0] == 1);
		InputStream input = stethoscope.getAudioInputStream();
		byte[] bytes = read(input, 1280);
		for (int i = 1; i < bytes.length; i++) {
			// Each input byte is one more than the last, wrapping in byte arithmetic, so a lost or
			// reordered byte fails here.
			assertEquals((byte) (bytes[i - 1] + 1), bytes[i]);
		}
		Licensed.await("audio each second", () -> stethoscope.getBytesReadPerSecond() > 5000);
		// a byte read alone is the next byte, as a value from 0 to 255
		assertEquals((bytes[bytes.length - 1] + 1) & 0xFF, input.read());

		stethoscope.stopAudioInput();
		Licensed.await("the output switch off", () -> device.switches[0] == 0);
	}

	@Test
	public void audioOutputReachesTheDeviceInOrder() throws Exception {
		long written = stethoscope.getTotalBytesWritten();
		byte[] bytes = audio(19328, 0);
		stethoscope.startAudioOutput();
		// The encoding cannot change while output is running.
		refused(StethoscopeException.class, () -> stethoscope.setIsULawEncoded(true));
		stethoscope.getAudioOutputStream().write(bytes);
		Licensed.await("the audio", () -> device.receivedAudio.size() == bytes.length);
		assertArrayEquals(bytes, device.receivedAudio.toByteArray());
		// Each packet adds eight header and four trailing values, so the total written grows by
		// more than the audio alone.
		Licensed.await("the bytes written", () -> stethoscope.getTotalBytesWritten() > written + bytes.length);
		Licensed.await("audio in a second", () -> stethoscope.getBytesWrittenPerSecond() > bytes.length);
		stethoscope.stopAudioOutput();
		Licensed.await("the input switch off", () -> device.switches[1] == 0);

		// u-Law audio goes out as given, through RawCommand
		stethoscope.setIsULawEncoded(true);
		device.receivedAudio.reset();
		stethoscope.startAudioOutput();
		stethoscope.getAudioOutputStream().write(bytes);
		Licensed.await("the u-Law audio", () -> device.receivedAudio.size() == bytes.length);
		assertArrayEquals(bytes, device.receivedAudio.toByteArray());
		stethoscope.stopAudioInputAndOutput();
		stethoscope.setIsULawEncoded(false);
		synchronized (device.received) {
			// received is locked while counted because the device side adds to it. The count is
			// taken over packets with RawCommand's code; 19328 is 151 × 128.
			assertEquals(151, Collections.frequency(device.received, 0x15));
		}
	}

	@Test
	public void uploadAndDownloadATrack() throws Exception {
		byte[] bytes = audio(19328, 5);
		stethoscope.startUploadTrack(2, AudioType.Body);
		stethoscope.getAudioOutputStream().write(bytes);
		Licensed.await("the upload", () -> Arrays.equals(bytes, device.tracks[2].body));
		Licensed.await("the new length", () -> stethoscope.getStethoscopeTracks().get(2).getBodySoundLength() == 19328);
		// Track 11 was listed as locked above, so uploading into it is refused.
		refused(StethoscopeException.class, () -> stethoscope.startUploadTrack(11, AudioType.Body));

		// The event count before any download, so each finished transfer shows up as one more.
		int ends = events.count("endOfInputStream");
		stethoscope.startDownloadTrack(2, AudioType.Body);
		Licensed.await("the end of the download", () -> events.count("endOfInputStream") == ends + 1);
		// The downloaded audio is read only after the end event, all in one read.
		assertArrayEquals(bytes, read(stethoscope.getAudioInputStream(), bytes.length));

		stethoscope.startDownloadTrack(2, AudioType.VoiceComment);
		// Downloading a section with no audio still ends with exactly one more endOfInputStream
		// event.
		Licensed.await("an empty section", () -> events.count("endOfInputStream") == ends + 2);

		// without an index: track 0, body
		byte[] body = audio(19328, 9);
		stethoscope.startUploadTrack();
		stethoscope.getAudioOutputStream().write(body);
		Licensed.await("the upload to track 0", () -> Arrays.equals(body, device.tracks[0].body));
		stethoscope.startDownloadTrack();
		Licensed.await("the download of track 0", () -> events.count("endOfInputStream") == ends + 3);
		assertArrayEquals(body, read(stethoscope.getAudioInputStream(), body.length));
	}

	@Test
	public void tracksNeedFirmwareAbove201() throws Exception {
		stethoscope.disconnect();
		// With the low firmware byte at 0x01 the stethoscope reports 2.01 instead of 2.13, and
		// every track call below is refused.
		device.firmwareLow = 0x01;
		try {
			stethoscope.connect();
			assertEquals(2.01, stethoscope.getFirmwareVersion(), 0);
			refused(StethoscopeException.class, stethoscope::getStethoscopeTracks);
			refused(StethoscopeException.class, () -> stethoscope.startDownloadTrack(1, AudioType.Body));
			refused(StethoscopeException.class, () -> stethoscope.startUploadTrack(1, AudioType.Body));
		} finally {
			// Restores the firmware byte and reconnects, so the test ends with the stethoscope
			// connected at 2.13.
			device.firmwareLow = 0x13;
			stethoscope.disconnect();
			stethoscope.connect();
		}
	}
}
