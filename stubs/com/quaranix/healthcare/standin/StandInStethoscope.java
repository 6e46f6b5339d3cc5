package com.quaranix.healthcare.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the stethoscope, which is a device and not here: it speaks the device side of the
 * Bluetooth serial protocol over any pair of streams, answering each command from the state it
 * keeps. Its methods stand for what a person does to the device (buttons, a low battery, walking
 * out of range) and for its error paths (command errors, error flags).
 */
public final class StandInStethoscope {
	private static final int[] SYNC = { 0x80, 0x55, 0x7F, 0xAA };

	public enum Button {
		M(1, 6), Plus(2, 7), Minus(3, 8), Filter(4, 9), OnOff(5, 11);

		final int down;
		final int triggered;

		Button(int down, int triggered) {
			this.down = down;
			this.triggered = triggered;
		}
	}

	public static final class Track {
		public volatile String name;
		public volatile boolean locked;
		public volatile byte[] body = new byte[0];
		public volatile byte[] comment = new byte[0];
	}

	public volatile int firmwareHigh = 0x02;
	public volatile int firmwareLow = 0x13;
	public volatile int model = 3200;
	public volatile int battery = 90;
	public volatile boolean autoBluetooth = true;
	/** Sleep (minutes), active, backlight, Bluetooth, automatic off and pair (deciseconds). */
	public final int[] timeouts = { 30, 600, 50, 300, 1200, 600 };
	public volatile int level = 4;
	public volatile int filter = 1;
	public volatile int startUpLevel = 5;
	public volatile int startUpFilter = 2;
	public volatile int rawGain = 10;
	public volatile int startUpGain = 11;
	public volatile int fineGain = 0x1234;
	/** Bit 0 the M button, bit 1 the filter button, bit 2 plus and minus. */
	public volatile int buttonBits = 7;
	public final short[] display = new short[92];
	public final Track[] tracks = new Track[12];
	/** Output, input, input selector and memory switch, as last reported. */
	public final int[] switches = new int[4];
	/** The audio streamed to the device, in order. */
	public final ByteArrayOutputStream receivedAudio = new ByteArrayOutputStream();
	/** The code of each command received, in order. */
	public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

	/** True while a connection is being served. */
	public volatile boolean serving;

	private OutputStream output;
	private int sendSequence;
	private int expectedSequence;
	private volatile boolean outOfRange;
	private int errorFlags;
	private int failCode = -1;
	private int failTimes;
	private int blocksReceived;
	private ByteArrayOutputStream upload;
	private int transferIndex;
	private int transferType;
	private Thread streamer;
	private int streamed;

	public StandInStethoscope() {
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = new Track();
			tracks[i].name = String.format("TRK %02d", i);
		}
		tracks[1].body = pattern(512);
		tracks[1].comment = pattern(128);
		tracks[11].body = pattern(256);
		tracks[11].locked = true;
	}

	/**
	 * Serves one connection until its stream ends.
	 */
	public void serve(InputStream in, OutputStream out) {
		synchronized (this) {
			serving = true;
			output = out;
			sendSequence = 0;
			expectedSequence = -1;
			Arrays.fill(switches, 0);
		}
		DataInputStream data = new DataInputStream(in);
		try {
			int matched = 0;
			while (true) {
				int b = data.read();
				if (b < 0) {
					break;
				}
				matched = b == SYNC[matched] ? matched + 1 : (b == SYNC[0] ? 1 : 0);
				if (matched < 4) {
					continue;
				}
				matched = 0;
				byte[] head = new byte[4];
				data.readFully(head);
				int words = (head[2] & 0x07) << 8 | head[3] & 0xFF;
				byte[] rest = new byte[words * 2 + 4];
				data.readFully(rest);
				int sum = 0x80 + 0x55 + 0x7F + 0xAA;
				for (int i = 0; i < 4; i++) {
					sum += head[i] & 0xFF;
				}
				int[] payload = new int[words * 2];
				for (int i = 0; i < payload.length; i++) {
					payload[i] = rest[i] & 0xFF;
					sum += payload[i];
				}
				int given = (rest[payload.length] & 0xFF) << 8 | rest[payload.length + 1] & 0xFF;
				receive(head[0] & 0xFF, head[1] & 0xFF, payload, given == (sum & 0xFFFF));
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			synchronized (this) {
				switches[0] = 0;
				output = null;
				serving = false;
			}
		}
	}

	public void press(Button button, boolean triggered) {
		if (button == Button.Plus && (buttonBits & 4) != 0) {
			level = Math.min(8, level + 1);
		} else if (button == Button.Minus && (buttonBits & 4) != 0) {
			level = Math.max(0, level - 1);
		} else if (button == Button.Filter && (buttonBits & 2) != 0) {
			filter = (filter + 1) % 3;
		}
		send(0x8A, 0, triggered ? button.triggered : button.down);
	}

	public void release(Button button) {
		send(0x91, 0, button.down);
	}

	public void batteryLow(int level) {
		battery = level;
		send(0x86, 0x40, 0);
	}

	/**
	 * Sends the error-flag word now, and with the next settings request.
	 */
	public void raiseErrorFlags(int flags) {
		errorFlags = flags;
		send(0x86, flags >> 8, flags & 0xFF);
	}

	/**
	 * While out of range the device still takes commands in, but nothing it sends arrives.
	 */
	public void setOutOfRange(boolean outOfRange) {
		this.outOfRange = outOfRange;
	}

	/**
	 * Answers the next commands with this code with a command error, bad parameter.
	 */
	public synchronized void answerWithCommandError(int code, int times) {
		failCode = code;
		failTimes = times;
	}

	private void receive(int code, int sequence, int[] p, boolean checksumValid) {
		received.add(code);
		boolean inSequence = expectedSequence < 0 || sequence == expectedSequence;
		expectedSequence = (sequence + 1) & 0xFF;
		if (!checksumValid) {
			commandError(sequence, 3);
			return;
		}
		if (!inSequence) {
			commandError(sequence, 2);
			return;
		}
		synchronized (this) {
			if (code == failCode && failTimes > 0) {
				failTimes--;
				commandError(sequence, 5);
				return;
			}
		}

		switch (code) {
		case 0x01:
			send(0x81, 0, 0, 0, 0);
			break;
		case 0x03:
			send(0x85, firmwareHigh, firmwareLow, model >> 8, model & 0xFF, battery >> 8, battery & 0xFF, 0,
					autoBluetooth ? 1 : 0);
			break;
		case 0x04:
			send(0x86, errorFlags >> 8, errorFlags & 0xFF);
			errorFlags = 0;
			break;
		case 0x05:
			send(0x83, level, filter, startUpLevel, startUpFilter, rawGain, startUpGain, fineGain >> 8,
					fineGain & 0xFF);
			break;
		case 0x06:
			int[] words = new int[12];
			for (int i = 0; i < 6; i++) {
				words[2 * i] = timeouts[i] >> 8;
				words[2 * i + 1] = timeouts[i] & 0xFF;
			}
			send(0x84, words);
			break;
		case 0x09:
			for (int i = 0; i < 6; i++) {
				timeouts[i] = p[2 * i] << 8 | p[2 * i + 1];
			}
			acknowledge();
			break;
		case 0x0C:
		case 0x0D:
			for (int i = 0; i < 46; i++) {
				display[(code - 0x0C) * 46 + i] = (short) p[i];
			}
			acknowledge();
			break;
		case 0x0E:
			level = p[0];
			filter = p[1];
			acknowledge();
			break;
		case 0x0F:
			buttonBits = p[0];
			acknowledge();
			break;
		case 0x12:
			rawGain = p[0];
			acknowledge();
			break;
		case 0x13:
			break;
		case 0x14:
			for (int i = 0; i < p.length; i += 2) {
				int swapped = p[i];
				p[i] = p[i + 1];
				p[i + 1] = swapped;
			}
			audio(p);
			break;
		case 0x15:
			audio(p);
			break;
		case 0x1A:
			int[] labels = new int[96];
			for (int i = 0; i < 12; i++) {
				for (int c = 0; c < 6; c++) {
					labels[8 * i + c] = tracks[i].name.charAt(c);
				}
				// an unlocked track is marked (30, 31); any other pair reads as locked
				labels[8 * i + 6] = tracks[i].locked ? 0 : 30;
				labels[8 * i + 7] = tracks[i].locked ? 0 : 31;
			}
			send(0x8F, labels);
			break;
		case 0x1B:
			int[] lengths = new int[72];
			for (int i = 0; i < 12; i++) {
				int[] units = { tracks[i].body.length / 16, tracks[i].comment.length / 16,
						(tracks[i].body.length + tracks[i].comment.length) / 16 };
				for (int k = 0; k < 3; k++) {
					lengths[24 * k + 2 * i] = units[k] >> 8;
					lengths[24 * k + 2 * i + 1] = units[k] & 0xFF;
				}
			}
			send(0x90, lengths);
			break;
		case 0x1E:
		case 0x08:
			acknowledge();
			break;
		case 0x23:
			tracks[p[1]].body = new byte[0];
			tracks[p[1]].comment = new byte[0];
			acknowledge();
			break;
		case 0x07:
			for (int i = 0; i < 4; i++) {
				switches[i] = p[i];
			}
			acknowledge();
			stream();
			break;
		case 0x18:
			transfer(p[1], p[2], p[3]);
			break;
		case 0x20:
			char[] name = new char[6];
			for (int i = 0; i < 6; i++) {
				name[i] = (char) p[2 + i];
			}
			tracks[p[1]].name = new String(name);
			acknowledge();
			break;
		case 0x21:
			tracks[p[1]].locked = p[3] != 0;
			acknowledge();
			break;
		default:
			commandError(sequence, 1);
		}
	}

	/**
	 * Memory switch 2 takes an upload in, 1 plays a section back to the computer, 3 stores what
	 * was taken in.
	 */
	private void transfer(int index, int memorySwitch, int type) {
		acknowledge();
		if (memorySwitch == 2) {
			upload = new ByteArrayOutputStream();
			transferIndex = index;
			transferType = type;
			blocksReceived = 0;
		} else if (memorySwitch == 1) {
			byte[] section = type == 0 ? tracks[index].body : tracks[index].comment;
			for (int offset = 0; offset < section.length; offset += 128) {
				sendAudio(Arrays.copyOfRange(section, offset, Math.min(section.length, offset + 128)));
			}
			send(0x8A, 0, 10);
		} else if (memorySwitch == 3 && upload != null) {
			if (transferType == 0) {
				tracks[transferIndex].body = upload.toByteArray();
			} else {
				tracks[transferIndex].comment = upload.toByteArray();
			}
			upload = null;
		}
	}

	/**
	 * Keeps the audio and asks for 50 more blocks after every 50.
	 */
	private void audio(int[] values) {
		ByteArrayOutputStream target = upload != null ? upload : receivedAudio;
		synchronized (target) {
			for (int value : values) {
				target.write(value);
			}
		}
		if (++blocksReceived % 50 == 0) {
			send(0x8C, 0, 50, 0, 0);
		}
	}

	/**
	 * Streams counting audio to the computer while the output switch is on.
	 */
	private synchronized void stream() {
		if (switches[0] == 0 || streamer != null) {
			return;
		}
		streamer = new Thread(new Runnable() {
			public void run() {
				try {
					while (switches[0] != 0 && output != null) {
						byte[] block = new byte[128];
						for (int i = 0; i < block.length; i++) {
							block[i] = (byte) streamed++;
						}
						sendAudio(block);
						Thread.sleep(10);
					}
				} catch (InterruptedException e) {
					// stopped
				} finally {
					synchronized (StandInStethoscope.this) {
						streamer = null;
					}
				}
			}
		}, "StandInStreamer");
		streamer.setDaemon(true);
		streamer.start();
	}

	/**
	 * Audio goes out with each pair of bytes swapped.
	 */
	private void sendAudio(byte[] bytes) {
		int[] values = new int[bytes.length];
		for (int i = 0; i < bytes.length; i += 2) {
			values[i] = bytes[i + 1] & 0xFF;
			values[i + 1] = bytes[i] & 0xFF;
		}
		send(0x8B, values);
	}

	private void acknowledge() {
		send(0x88, 0, 0, 0, 0);
	}

	private void commandError(int sequence, int error) {
		send(0x89, 0, sequence, 0, sequence, 0, error);
	}

	/**
	 * A payload shorter than two words is padded to two, the least that PacketReader cuts out.
	 */
	private synchronized void send(int code, int... payload) {
		if (outOfRange || output == null) {
			return;
		}
		payload = Arrays.copyOf(payload, Math.max(4, payload.length));
		byte[] packet = new byte[12 + payload.length];
		int sum = 0;
		int[] head = { SYNC[0], SYNC[1], SYNC[2], SYNC[3], code, sendSequence, payload.length / 2 >> 8,
				payload.length / 2 & 0xFF };
		for (int i = 0; i < packet.length - 4; i++) {
			int value = i < 8 ? head[i] : payload[i - 8] & 0xFF;
			packet[i] = (byte) value;
			sum += value;
		}
		packet[packet.length - 4] = (byte) (sum >> 8);
		packet[packet.length - 3] = (byte) sum;
		sendSequence = (sendSequence + 1) & 0xFF;
		try {
			output.write(packet);
			output.flush();
		} catch (IOException e) {
			output = null;
		}
	}

	private static byte[] pattern(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		return bytes;
	}
}
