package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class represents and is used to access the functionality of a stethoscope.
 */
public class Stethoscope implements Comparable<Stethoscope>{
	
	private ILogger logger = ConfigurationFactory.getLogger(Stethoscope.class);
    private ExecutorService executor;
    private java.util.Timer timer;
    private SendThread sendThread;
    private ReceiveThread receiveThread;
    private MessageDispatcher dispatcher = new MessageDispatcher(this);
    private Object filterLock = new Object();
    private Object plusButtonLock = new Object();
    private Object minusButtonLock = new Object();
    private Object disconnectLock = new Object();

    private CopyOnWriteArrayList<IStethoscopeListener> listeners = new CopyOnWriteArrayList<IStethoscopeListener>();
    IBitmap display;
    private DisplayBitmapLoader displayBitmapLoader = new DisplayBitmapLoader();

    IBluetoothDevice device;
    SequenceState receiveSequence = new SequenceState();

    /**
     * The heartbeats sent since the stethoscope last answered one.
     */
    int heartbeatCount;
    
    /**
     * The audio amplification level.
     */
    int soundAmplificationLevel;

    /**
     * The stethoscope filter setting.
     */
    Filter filter;

    /**
     * The Raw Out gain step.
     */
    int rawOutputGainStep;

    /**
     * The audio amplification level at startup.
     */
    int startUpSoundAmplificationLevel;

    /**
     * The stethoscope filter setting at startup.
     */
    Filter startUpFilter;

    /**
     * The gain step at startup.
     */
    int startupGainStep;
    int fineGain;
    
    /**
     * The stethoscope firmware version.
     */
    double firmwareVersion;

    /**
     * The stethoscope model number.
     */
    String modelNumber;

    /**
     * The battery level.
     */
    int batteryLevel;

    /**
     * A value indicating if Bluetooth automatically comes on when the stethoscope is turned on, or if the M button
     * takes this action.
     */
    boolean isAutoBluetoothOn;

    /**
     * The timeout value in minutes after which the stethoscope goes into sleep mode.
     */
    int sleepTimeoutMinutes;

    /**
     * The timeout value in deciseconds after which the stethoscope goes into power saving mode.
     */
    int activeTimeoutDeciseconds;

    /**
     * The value of how long the back light will stay in the off state after each use of any button on the
     * stethoscope.
     */
    int backlightTimeoutDeciseconds;

    /**
     * The timeout value in deciseconds of how long the stethoscope's Bluetooth radio remains on before it is shut
     * off.
     */
    int bluetoothTimeoutDeciseconds;

    /**
     * The timeout value in deciseconds after which the stethoscope shuts off.
     */
    int automaticOffTimeoutDeciseconds;

    /**
     * The timeout value in deciseconds after which the stethoscope stops the Bluetooth radio while it is in standby
     * mode.
     */
    int bluetoothPairTimeoutDeciseconds;

    /**
     * Enables or disables use of the M button.
     */
    boolean isMButtonEnabled = true;

    /**
     * Enables or disables use of the Filter button.
     */
    boolean isFilterButtonEnabled = true;

    /**
     * Enables or disables use of the plus and minus buttons.
     */
    boolean isPlusAndMinusButtonsEnabled = true;

    AudioManager audioController;
    Hashtable<Short, StethoscopeParser> responseHandlers = new Hashtable<Short, StethoscopeParser>();
    ArrayList<StethoscopeTrack> stethoscopeTracks = new ArrayList<StethoscopeTrack>();
    private boolean connected = false;

    boolean isRecording = false;
    boolean lowBatteryNotified = false;

    InputStream inputStream;
    OutputStream outputStream;
    boolean outOfRange = false;


    /**
     * The threads are created here but not started. Connect replaces them before use.
     */
    public Stethoscope(IBluetoothDevice device){
 	   this.device = device;
 	   createThreads();
       this.executor = Executors.newCachedThreadPool();
    }
    
    /**
     * Gets a value indicating if the stethoscope is connected.
     * 
     * @return (boolean) True if the stethoscope is connected to Bluetooth, false otherwise.
     */
    public boolean isConnected(){
    	return this.connected;
    }
    
    public String getSerialNumber(){
    	// The serial is trimmed, so ordering and toString ignore surrounding whitespace.
    	return this.device.getSerialNumber().trim();
    }
    
    public String getName(){
    	return this.device.getName();
    }
    

	/**
     * Gets the stethoscope firmware version.
     * 
     * @return (double) The firmware version.
     */
	public double getFirmwareVersion() {
		checkConnected();
		return firmwareVersion;
	}

	/**
	 * Gets the stethoscope model number.
	 * 
	 * @return (String) The model number.
	 */
	public String getModelNumber() {
		checkConnected();
		return modelNumber;
	}

	/**
	 * Gets the battery level.
	 * 
	 * @return (int) The battery level.
	 */
	public int getBatteryLevel() {
		checkConnected();
		return  batteryLevel;
	}

	/**
	 * Gets a value indicating if Bluetooth automatically comes on when the stethoscope is turned on, or if the M button
	 * takes this action.
	 * 
	 * @return (boolean) True if Bluetooth automatically comes on when the stethoscope is turned on; otherwise, the M
	 *         button should be pressed.
	 */
	public boolean getIsAutoBluetoothOn() {
		checkConnected();
		return this.isAutoBluetoothOn;
	}

	/**
	 * Gets the timeout value after which the stethoscope goes into sleep mode.
	 * 
	 * @return (int min) The timeout value.
	 */
	public int getSleepTimeoutMinutes() {
		checkConnected();
		return sleepTimeoutMinutes;
	}

	/**
	 * Sets the timeout value after which the stethoscope goes into sleep mode.
	 * 
	 * @param value
	 *            (int min) Timeout value in minutes (range: 0 - 1440).
	 */
	public void setSleepTimeoutMinutes(int value) {
		checkConnected();
		// 1440 minutes is 24 hours. The field is updated before the request is sent.
		BitMask.requireInRange(value, "value", 0, 1440);
		sleepTimeoutMinutes = value;
		sendCommand(new FilterRequest());
	}

    /**
     * Gets the timeout value after which the stethoscope goes into power saving mode.
     * 
     * @return (int deciseconds) The timeout value in deciseconds.
     */
    public int getActiveTimeoutDeciseconds() {
    	checkConnected();
		return activeTimeoutDeciseconds;
	}

    /**
     * Sets the timeout value after which the stethoscope goes into power saving mode.
     * 
     * @param value
     *            (int deciseconds) Timeout value in deciseconds (range: 0 - 18000).
     */
	public void setActiveTimeoutDeciseconds(int value) {
		checkConnected();
		// 18000 deciseconds is 30 minutes.
		BitMask.requireInRange(value, "value", 0, 18000);
		this.activeTimeoutDeciseconds = value;
		sendCommand(new FilterRequest());
	}

	/**
	 * Gets the value of how long the back light will stay in the off state after each use of any button on the
	 * stethoscope.
	 * 
	 * @return (int deciseconds) The timeout value in deciseconds.
	 */
	public int getBacklightTimeoutDeciseconds() throws StethoscopeException {
		checkConnected();
		return this.backlightTimeoutDeciseconds;
	}

	/**
	 * Sets the value of how long the back light will stay in the off state after each use of any button on the
	 * stethoscope.
	 * 
	 * @param value
	 *            (int deciseconds) Timeout value in deciseconds (range: 0 - 100).
	 */
	public void setBacklightTimeoutDeciseconds(int value) {
		checkConnected();
		// 100 deciseconds is 10 seconds.
		BitMask.requireInRange(value, "value", 0, 100);
		this.backlightTimeoutDeciseconds = value;
		sendCommand(new FilterRequest());
	}

    /**
     * Gets the timeout value of how long the stethoscope's Bluetooth radio remains on before it is shut off.
     * 
     * @return (int deciseconds) The timeout value in deciseconds.
     */
    public int getBluetoothTimeoutDeciseconds(){
    	checkConnected();
		return bluetoothTimeoutDeciseconds;
	}
    
    /**
     * Sets the timeout value of how long the stethoscope's Bluetooth radio remains on before it is shut off.
     * 
     * @param value
     *            (int deciseconds) Timeout value in deciseconds (range: 20 - 18000).
     * @throws StethoscopeException 
     */
    public void setBluetoothTimeoutDeciseconds(int value) throws StethoscopeException    {
    	checkConnected();
    	// The range is 20 to 18000 deciseconds, which is 2 s to 30 min. Unlike the other timeouts,
    	// 0 is rejected here.
    	BitMask.requireInRange(value, "value", 20, 18000);
		this.bluetoothTimeoutDeciseconds = value;
		sendCommand(new FilterRequest());
    }

	/**
	 * Gets the timeout value after which the stethoscope shuts off.
	 * 
	 * @return (int deciseconds) The timeout value in deciseconds.
	 */
	public int getAutomaticOffTimeoutDeciseconds() {
		checkConnected();
		return this.automaticOffTimeoutDeciseconds;
	}

	/**
	 * Sets the timeout value after which the stethoscope shuts off.
	 * 
	 * @param value
	 *            (int deciseconds) Timeout value in deciseconds (range: 0 - 1800).
	 */
	public void setAutomaticOffTimeoutDeciseconds(int value) {
		checkConnected();
		// 1800 deciseconds is 3 minutes.
		BitMask.requireInRange(value, "value", 0, 1800);
		this.automaticOffTimeoutDeciseconds = value;
		sendCommand(new FilterRequest());
	}

	/**
	 * Gets the timeout value after which the stethoscope stops the Bluetooth radio while it is in standby mode.
	 * 
	 * @return (int deciseconds) The timeout value in deciseconds.
	 */
	public int getBluetoothPairTimeoutDeciseconds() {
		checkConnected();
		return this.bluetoothPairTimeoutDeciseconds;
	}

	/**
	 * Sets the timeout value after which the stethoscope stops the Bluetooth radio while it is in standby mode.
	 * 
	 * @param value
	 *            (int deciseconds) Timeout value in deciseconds (0 or range: 20 - 1800).
	 */
	public void setBluetoothPairTimeoutDeciseconds(int value) {
		checkConnected();
		// A value of 0 is accepted on its own. Any other value must lie between 20 and 1800
		// deciseconds, which is 2 s to 3 min, so values from 1 to 19 throw.
		if(value != 0)
		BitMask.requireInRange(value, "value", 20, 1800);
		this.bluetoothPairTimeoutDeciseconds = value;
		sendCommand(new FilterRequest());
	}
	
    /**
     * Gets the audio amplification level at startup.
     * 
     * @return (int) The audio amplification level at startup.
     */
    public int getStartUpSoundAmplificationLevel(){
    	checkConnected();
		return startUpSoundAmplificationLevel;
	}

    /**
     * Gets the audio amplification level.
     * 
     * @return (int) The audio amplification level.
     */
	public int getSoundAmplificationLevel() {
		checkConnected();
		return this.soundAmplificationLevel;
	}

    /**
     * Sets the audio amplification level.
     * 
     * @param value
     *            (int) Audio amplification level (range: 0 - 8).
     */
	public void setSoundAmplificationLevel(int value) {
		 checkConnected();
		 // The level is stored before the request is sent, and the call waits for the reply.
		 BitMask.requireInRange(value, "value", 0, 8);

        this.soundAmplificationLevel = value;
        VolumeRequest request = new VolumeRequest();
        sendCommandAndWait(request);
	}

    /**
     * Gets the stethoscope filter setting at startup.
     * 
     * @return (Filter) The stethoscope filter settings at startup.
     */
    public Filter getStartUpFilter(){
    	checkConnected();
		return startUpFilter;
	}

	/**
	 * Gets the stethoscope filter setting.
	 * 
	 * @return (Filter) The stethoscope filter settings.
	 */
	public Filter getFilter() {
		checkConnected();
		return filter;
	}

    /**
     * Sets the stethoscope filter setting.
     * 
     * @param value
     *            (Filter) The filter setting.
     */
	public void setFilter(Filter value) {
		checkConnected();
		// A null value is not rejected here.
		filter = value;
        VolumeRequest request = new VolumeRequest();
        sendCommandAndWait(request);
	}

    /**
     * Gets the gain step at startup.
     * 
     *  @return (int) The gain step.
     */
    public int getStartupGainStep(){
    	checkConnected();
		return startupGainStep;
	}

    public int getFineGain(){
    	checkConnected();
		return fineGain;
	}
    
    /**
     * Gets the Raw Out gain step.
     * 
     * @return (int) The gain step.
     */
	public int getRawOutputGainStep() {
		checkConnected();
		return this.rawOutputGainStep;
	}

    /**
     * Sets the Raw Out gain step.
     * 
     * @param newStep
     *            (int) The gain step (range: 0 - 22).
     */
	public void setRawOutputGainStep(int newStep) {
		checkConnected();
		// The step is stored and then sent without waiting for a reply.
		BitMask.requireInRange(newStep, "newStep", 0, 22);
		this.rawOutputGainStep = newStep;
		GainPacket gain = new GainPacket();
		sendCommand(gain);
	}

    /**
     * Gets a value indicating if the filter button changes the filter setting.
     */
    public boolean getIsFilterButtonEnabled(){
    	checkConnected();
		return this.isFilterButtonEnabled;
	}

    /**
     * Sets a value indicating if the filter button changes the filter setting.
     * 
     * @param value
     *            (boolean) The value indicating if the filter button changes the filter setting.
     */
	public void setIsFilterButtonEnabled(boolean value) {
		checkConnected();
		this.isFilterButtonEnabled = value;
		VolumeEqPacket vol = new VolumeEqPacket();
		// The three button-enable setters share one packet and wait for its reply.
		sendCommandAndWait(vol);
	}

    /**
     * Loads an image to the stethoscope's display.
     * 
     * @param image
     *            (IBitmap) The image to load, 46 x 16 pixels.
     */
	public void setDisplay(IBitmap image) throws IllegalArgumentException {
		checkConnected();

		// The size is checked before the image is stored, so a wrong-sized image leaves the
		// current display unchanged. The image goes out as two packets, in order.
		if (image.getWidth() != 46 || image.getHeight() != 16)
			throw new IllegalArgumentException(
					"The dimensions of a stethoscope display image is required to be 46  x 16 pixels.");

		this.display = image;
		FirstBitmapPacket bitmap = new FirstBitmapPacket();
		sendCommand(bitmap);
		SecondBitmapPacket bitmap2 = new SecondBitmapPacket();
		sendCommand(bitmap2);
	}

    /**
     * Sets the stethoscope's display.
     * 
     * @param value
     *            (BuiltInDisplay) The display to use.
     */
	public void setBuiltInDisplay(BuiltInDisplay value) {
		checkConnected();
		try {
			// If the resource cannot be loaded, the error is only logged and the display stays as
			// it was.
			setDisplay(displayBitmapLoader.loadBitmap(value));
		} catch (IOException e) {
			logger.warn("Could not find embedded resource.", e);
		}
	}

    /**
     * Gets a value indicating if the plus and minus buttons control the audio output level.
     * 
     * True if the plus and minus buttons control the output audio level.
     */
	public boolean getIsPlusAndMinusButtonsEnabled() {
		checkConnected();
		return this.isPlusAndMinusButtonsEnabled;
	}

    /**
     * Sets a value indicating if the plus and minus buttons control the audio output level.
     * 
     * @param value
     *            (boolean) A value indicating if the plus and minus buttons control the audio output level.
     */
	public void setIsPlusAndMinusButtonsEnabled(boolean value) {
		checkConnected();
		this.isPlusAndMinusButtonsEnabled = value;
		VolumeEqPacket vol = new VolumeEqPacket();
		sendCommandAndWait(vol);
	}

    /**
     * Gets a value indicating if the M button is enabled.
     */
    public boolean getIsMButtonEnabled(){
    	checkConnected();
		return this.isMButtonEnabled;
	}

    /**
     * Sets a value indicating if the M button is enabled.
     * 
     * @param value
     *            (boolean) A value indicating if the M button is enabled.
     */
	public void setIsMButtonEnabled(boolean value) {
		checkConnected();
		this.isMButtonEnabled = value;
		VolumeEqPacket vol = new VolumeEqPacket();
		sendCommandAndWait(vol);
	}
    
    /**
     * The number of bytes received since the connection process was started.
     */
    public long getTotalBytesRead(){
        // This returns 0 only if there is no thread. Counts come from the current thread, so they
        // restart when connect creates new threads.
        if (this.receiveThread != null) {
            return this.receiveThread.getTotalBytes();
        }

        return 0;
    }

    /**
     * The number of bytes written to the stethoscope since the connection process was started.
     */
	public long getTotalBytesWritten() {
		if (this.sendThread != null) {
			return this.sendThread.getTotalBytes();
		}

		return 0;
	}

	/**
	 * The number of bytes received per second over Bluetooth from the stethoscope.
	 */
	public int getBytesReadPerSecond() {
		if (this.receiveThread != null) {
			return this.receiveThread.getLastWindowBytes();
		}

		return 0;
	}

    /**
     * The number of bytes per second written to the stethoscope.
     */
    public int getBytesWrittenPerSecond() {
        if (this.sendThread != null) {
            return this.sendThread.getLastWindowBytes();
        }

        return 0;
    }
    
    /**
     * Gets the audio input stream from the stethoscope.
     * 
     * @return (InputStream) The audio input stream.
     */
    public InputStream getAudioInputStream() {
        checkConnected();
        // Requires a prior connect, which creates the audio manager.
        return this.audioController.getRecordBuffer().getInputStream();
    }

	/**
	 * Gets the audio output stream to the stethoscope.
	 */
	public OutputStream getAudioOutputStream() {
		checkConnected();
		return this.audioController.getPlaybackBuffer().getOutputStream();
	}
    
    /**
     * The stethoscope tracks.
     */
    public ArrayList<StethoscopeTrack> getStethoscopeTracks() {
    	checkConnected();
    	// The live list is returned, not a copy.
    	checkFirmwareSupportsTracks();
        return stethoscopeTracks;
    }


    /**
     * Gets a value indicating if uploaded audio is recorded and streamed as u-Law audio. If false, uploaded audio is
     * uncompressed.
     */
	public boolean getIsULawEncoded() {
		checkConnected();
		return this.isULawEncoded;
	}

    /**
     * Set a value indicating if uploaded audio is recorded and streamed as u-Law audio. If false, uploaded audio is
     * uncompressed.
     * 
     * @param value
     *            Is a value indicating if uploaded audio is recorded and streamed as u-Law audio. If false, uploaded
     *            audio is uncompressed.
     */
	public void setIsULawEncoded(boolean value) {
		checkConnected();

		// The encoding cannot change while the computer is streaming audio to the stethoscope. In
		// any other stream state, the value is simply stored.
		if (this.audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscope
				|| this.audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC) {
			throw new StethoscopeException(
					"setIsULawEncoded property cannot be set if the computer is streaming audio to stethoscop.");
		}

		this.isULawEncoded = value;
	}

	private boolean isULawEncoded = false;
    
    /**
     * Throws if the selected stethoscope track is locked.
     * 
     * @param trackIndex
     *            The track index of the selected track.
     */
    private void checkTrackNotLocked(int trackIndex) throws StethoscopeException {
        StethoscopeTrack track;

        // The index must be valid for the track list, or get throws IndexOutOfBoundsException.
        track = this.stethoscopeTracks.get(trackIndex);
        if (track.getIsLocked()) {
            String message = new StringBuilder("The audio track<").append(trackIndex).append("> is locked.")
                    .toString();

            throw new StethoscopeException(message);
        }
    }

    /**
     * Throws if the stethoscope is not connected.
     */
    final void checkConnected() throws StethoscopeException {
        if (!this.isConnected()) {
            throw new StethoscopeException("Method or property cannot be accessed if the stethoscope is not connected.");
        }
    }

    /**
     * Throws if the firmware version does not support stethoscope tracks.
     */
	private void checkFirmwareSupportsTracks() throws StethoscopeException {
		// Firmware of 2.01 or lower is rejected. For example, 2.01 throws and 2.02 passes.
		if (getFirmwareVersion() <= 2.01) {
			throw new StethoscopeException("Method or property is not valid for your version of the firmware.");
		}
	}

    private void createThreads() {
        this.sendThread = new SendThread(this);
        this.sendThread.setName("SendThread");
        this.receiveThread = new ReceiveThread(this, this.dispatcher);
        this.receiveThread.setName("ReceiveThread");
    }

    private void registerResponseHandler(StethoscopeParser responseHandler) {
        this.responseHandlers.put(responseHandler.getCode(), responseHandler);
    }

    /**
     * This call does not wait. The command is handed to the dispatcher and then queued for
     * writing, so its reply, however soon it comes, can be matched to it.
     */
    final void sendCommand(ParserPipeline command) {
        this.dispatcher.registerCommand(command);
        sendThread.enqueue(command);
    }

    final void sendCommandAndWait(ParserPipeline command) {
        sendCommandWithTimeout(command, 0);
    }

    final void sendCommandWithTimeout(ParserPipeline command, int waitTimeout) {
        // Replies are read and dispatched on the receive thread. If that thread waited for a
        // reply, nothing would deliver it.
        if (Thread.currentThread() == this.receiveThread)
            throw new StethoscopeException("Commands cannot be sent synchronuously using the receive thread.");

        // The command is handed to the dispatcher before it is queued for sending, and its lock is
        // held until the caller waits, so a fast reply can neither miss it nor wake it too early. A
        // timeout of 0 is what sendCommandAndWait passes.
        synchronized (command) {
            dispatcher.registerCommand(command);
            sendThread.enqueue(command);
            dispatcher.registerCommandAndWait(command, waitTimeout);
        }
    }

    final void flushSendQueue() {
        this.sendThread.flush();
    }

	/**
	 * Listeners run on the executor rather than the calling thread, so a slow listener cannot hold
	 * up the receive thread. The method is synchronized so that submissions are queued one at a
	 * time.
	 */
	final synchronized void notifyButtonDown(final boolean triggered) {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.mButtonDown(triggered);
				}
			}
		});
	}

	final synchronized void notifyButtonUp() {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.mButtonUp();
				}
			}
		});
	}

	final synchronized void notifyPlusButtonDown(final boolean triggered) {
		executor.submit(new Runnable() {
			public final void run() {
				// The lock keeps this handler and the matching button-up handler for the same
				// button from running at the same time. The down work finishes before the up
				// listeners run, unless the up task gets the lock first.
				synchronized (plusButtonLock) {
					if (isPlusAndMinusButtonsEnabled) {
						// While the computer streams audio to the stethoscope, the level is
						// tracked locally and clamped to 0..8. For example, a press at level 8
						// leaves it at 8.
						if (audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscope
								|| audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC) {
							if (soundAmplificationLevel < 8)
								soundAmplificationLevel++;
						} else {
							try {
								// Otherwise the handler waits 170 ms and then asks the stethoscope
								// for its level. If interrupted, it restores the interrupt flag,
								// logs the interruption, and still sends the request.
								Thread.sleep(170);
							} catch (InterruptedException e) {
								Thread.interrupted();
								logger.warn("The thread was interrupted while waiting for the stethoscope to update its sound amplification level.");
							}
							sendCommandAndWait(new SettingsCommand());
						}
					}
					for (IStethoscopeListener listener : listeners) {
						listener.plusButtonDown(triggered);
					}
				}
			}
		});
	}

	final synchronized void notifyPlusButtonUp() {
		executor.submit(new Runnable() {
			public final void run() {
				synchronized (plusButtonLock) {
					for (IStethoscopeListener listener : listeners) {
						listener.plusButtonUp();
					}
				}
			}
		});
	}

	final synchronized void notifyMinusButtonDown(final boolean triggered) {
		executor.submit(new Runnable() {
			public final void run() {
				synchronized (minusButtonLock) {
					if (isPlusAndMinusButtonsEnabled) {
						if (audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscope
								|| audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC) {
							// The same local tracking applies here, with a floor of 0. A press at
							// level 0 leaves it at 0.
							if (soundAmplificationLevel > 0)
								soundAmplificationLevel--;
						} else {
							try {
								Thread.sleep(170);
							} catch (InterruptedException e) {
								Thread.interrupted();
								logger.warn("The thread was interrupted while waiting for the stethoscope to update its sound amplification level.");
							}
							sendCommandAndWait(new SettingsCommand());
						}
					}
					for (IStethoscopeListener listener : listeners) {
						listener.minusButtonDown(triggered);
					}
				}
			}
		});
	}
    
	final synchronized void notifyMinusButtonUp() {
		executor.submit(new Runnable() {
			public final void run() {
				synchronized (minusButtonLock) {
					for (IStethoscopeListener listener : listeners) {
						listener.minusButtonUp();
					}
				}
			}
		});
	}

	final synchronized void notifyFilterButtonDown(final boolean triggered) {
		executor.submit(new Runnable() {
			public final void run() {
				synchronized (filterLock) {
					if (isFilterButtonEnabled) {
						if (audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscope
								|| audioController.getStreamState() == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC) {
							// The filter cycles by ordinal through the first three values and
							// wraps around: 0 goes to 1, 1 to 2, and 2 back to 0.
							int filterNumber = filter.ordinal();

							if (filterNumber == 2)
								filterNumber = 0;
							else
								filterNumber++;

							filter = Filter.values()[filterNumber];
						} else {
							try {
								Thread.sleep(170);
							} catch (InterruptedException e) {
								Thread.interrupted();
								logger.warn("The thread was interrupted while waiting for the stethoscope to update its filter.");
							}
							// With no PC-to-stethoscope stream, the device state is queried after
							// the same 170 ms wait.
							sendCommandAndWait(new SettingsCommand());
						}
					}
					for (IStethoscopeListener listener : listeners) {
						listener.filterButtonDown(triggered);
					}
				}
			}
		});
	}

	final synchronized void notifyFilterButtonUp() {
		executor.submit(new Runnable() {
			public final void run() {
				synchronized (filterLock) {
					for (IStethoscopeListener listener : listeners) {
						listener.filterButtonUp();
					}
				}
			}
		});
	}

	final synchronized void notifyOnAndOffButtonDown(final boolean triggered) {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.onAndOffButtonDown(triggered);
				}
			}
		});
	}

	final synchronized void notifyOnAndOffButtonUp() {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.onAndOffButtonUp();
				}
			}
		});
	}

	final synchronized void notifyLowBatteryLevel() {
		// The low battery event is sent at most once per connection. The flag is set at submission
		// time, so repeated reports are ignored even before the task runs.
		if (!lowBatteryNotified) {
			executor.submit(new Runnable() {
				public final void run() {
					// Status is refreshed before the listeners are told, so they can read the
					// current battery level.
					sendCommandAndWait(new StatusCommand());

					for (IStethoscopeListener listener : listeners) {
						listener.lowBatteryLevel();
					}
				}
			});
			lowBatteryNotified = true;
		}
	}

	private synchronized void notifyDisconnected() {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.disconnected();
				}
			}
		});
	}

	final synchronized void notifyError(final Errors code, final String description) {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.error(code, description);
				}
			}
		});
	}

	final synchronized void notifyUnderrunOrOverrunError(final boolean underrun) {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.underrunOrOverrunError(underrun);
				}
			}
		});
	}

	final synchronized void notifyEndOfOutputStream() {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.endOfOutputStream();
				}
			}
		});
	}
    
	final synchronized void notifyEndOfInputStream() {
		executor.submit(new Runnable() {
			public final void run() {
				// The end of the input stream during a track download also ends the download,
				// before the listeners hear about it.
				if (audioController.getStreamState() == AudioStreamState.DownloadingAudioFromStethoscopeToPC) {
					stopDownloadTrack();
				}

				for (IStethoscopeListener listener : listeners) {
					listener.endOfInputStream();
				}
			}
		});
	}
    
	final synchronized void notifyOutOfRange() {
		executor.submit(new Runnable() {
			public final void run() {
				for (IStethoscopeListener listener : listeners) {
					listener.outOfRange(outOfRange);
				}
			}
		});
	}

    final void requestSettingsUpdate() {
    	// Only firmware newer than 2.01 gets this request. For example, 2.01 sends nothing and
    	// 2.02 sends it.
    	if(this.firmwareVersion > 2.01){
    		  PlayRequest playRequest = new PlayRequest();
    	      sendCommandWithTimeout(playRequest, 0);
    	}
    }

    final void requestAudioBlocks(final int count) {
    	// Audio blocks are requested on the executor, so the caller does not wait for them.
    	executor.execute(new Runnable() {
			public final void run() {
				audioController.requestAudioBlocks(count, true);
			}
		});
    }

    /**
     * Opens an active connection to the stethoscope.
     * 
     * @throws IOException
     */
    public void connect() throws IOException {
        if (this.isConnected()) {
            this.logger.warn("This stethoscope is already connected.");
            throw new StethoscopeException("This stethoscope is already connected.");
        }

        this.device.connect();
        this.inputStream = this.device.getInputStream();
        this.outputStream = this.device.getOutputStream();
        this.audioController = new AudioManager(this);

        // register all response handlers by their code
        this.registerResponseHandler(new StatusRecordType());
        this.registerResponseHandler(new AudioStreamRecordType());
        this.registerResponseHandler(new ButtonRecordType());
        this.registerResponseHandler(new IgnoredRecordType());
        this.registerResponseHandler(new DeviceInfoRecordType());
        this.registerResponseHandler(new PanicCommandHandler());
        this.registerResponseHandler(new ResetCommandHandler());
        this.registerResponseHandler(new CalibrationParser());
        this.registerResponseHandler(new SettingsRecordType());
        this.registerResponseHandler(new StethoscopeErrorHandler());
        this.registerResponseHandler(new CommandErrorHandler());
        this.registerResponseHandler(new TrackLabelParser());
        this.registerResponseHandler(new TrackPositionParser());
        this.registerResponseHandler(new ControlButtonRecordType());
        createThreads();

        // The connection threads are created again here because a Java thread can only be started
        // once. The ones made by the constructor, or left over after a disconnect, cannot be
        // restarted.
        this.sendThread.start();
        receiveThread.start();

        // A start-up step that throws leaves the threads and the link open, so they are closed
        // through disconnect, which acts only on a connection marked as open.
        try {
            // The startup requests below are sent one at a time and each waits for its reply, so they
            // reach the stethoscope in this order. Any call that starts with checkConnected still
            // throws during this sequence, because connected only becomes true near the end.
            SettingsRequest settingRequest = new SettingsRequest();
            sendCommandWithTimeout(settingRequest, 0);

            StatusCommand status = new StatusCommand();
            sendCommandWithTimeout(status, 0);

            ModeRequest modeRequest = new ModeRequest();
            sendCommandWithTimeout(modeRequest, 0);

            ReportSettingsCommand settingsCommand = new ReportSettingsCommand();
            sendCommandWithTimeout(settingsCommand, 0);

            SettingsCommand volumeSettingsRequest = new SettingsCommand();
            sendCommandWithTimeout(volumeSettingsRequest, 0);

            // Additional requests for firmware newer than 2.01
            if(this.firmwareVersion > 2.01){
            	StopRequest stopRequest = new StopRequest();
            	 sendCommandWithTimeout(stopRequest, 0);
        	 
            	PlayRequest playRequest = new PlayRequest();
                sendCommandWithTimeout(playRequest, 0);
        	
            	ResetPacket resetRequest = new ResetPacket();
            	 sendCommandWithTimeout(resetRequest, 0);
            }
   
            // Turns off the M button
            this.isMButtonEnabled = false;
            VolumeEqPacket vol = new VolumeEqPacket();
            sendCommandWithTimeout(vol, 0);
        } catch (RuntimeException e) {
            this.connected = true;
            disconnect();
            throw e;
        }
        // The heartbeat starts only after the connection is marked as open. It runs immediately
        // and then every 1000 ms until disconnect cancels the timer.
        this.connected = true;
        timer = new java.util.Timer();
        timer.scheduleAtFixedRate(new HeartbeatTask(this), 0, 1000);

    }

    /**
     * Disconnects an active Bluetooth connection.
     */
    public void disconnect() {
        if (!this.isConnected())
            return;

        // The connected flag is checked again inside the lock, so if two threads call disconnect,
        // only the first one tears down the connection.
        synchronized (disconnectLock) {
            if (!this.isConnected())
                return;

            if (this.timer != null) {
                this.timer.cancel();
            }

            // Any running upload, download or stream is stopped, and a final command is queued,
            // before the send thread is asked to shut down. A command queued after shutdown may
            // never be written.
            if (this.sendThread != null && this.sendThread.isRunning()) {
                AudioStreamState streamState = this.audioController.getStreamState();

                if (streamState == AudioStreamState.UploadingAudioFromPCToStethoscope
                        || streamState == AudioStreamState.DownloadingAudioFromStethoscopeToPC) {
                    this.stopUploadAndDownloadTrack();
                } else if (streamState == AudioStreamState.StreamingAudioFromStethoscopeToPC
                        || streamState == AudioStreamState.StreamingAudioFromPCToStethoscope
                        || streamState == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC) {
                    this.stopAudioInputAndOutput();
                }

                sendCommand(new SimpleCommand());
                this.sendThread.shutdown();
            }

            if (this.receiveThread != null && this.receiveThread.isRunning()) {
                this.receiveThread.shutdown();
            }

            try {
                // A thread that calls join on itself waits forever. So the join is skipped when
                // disconnect runs on the send or receive thread itself, for example from a
                // response handler.
                if (Thread.currentThread().getId() != this.sendThread.getId()) {
                    this.sendThread.join();
                }

                if (Thread.currentThread().getId() != this.receiveThread.getId()) {
                    this.receiveThread.join();
                }
            } catch (InterruptedException e) {
                Thread.interrupted();
                this.logger.error("Error trying to join threads on stop.", e);
            }

            // Buffers are closed and connected is cleared only after both threads have stopped or
            // been skipped. Clearing lowBatteryNotified lets the next connection report a low
            // battery again.
            this.audioController.closeBuffers();
            this.connected = false;
            lowBatteryNotified = false;
            this.device.disconnect();
            this.inputStream = null;
            this.outputStream = null;
            // Commands still waiting for replies are dropped, so no waiter stays tied to the
            // closed link. The button flags go back to their connect-time defaults.
            this.dispatcher.sentCommands.clear();
            isPlusAndMinusButtonsEnabled = true;
            isFilterButtonEnabled = true;
            isMButtonEnabled = false;
            this.notifyDisconnected();
        }
    }

    /**
     * Starts streaming audio from the stethoscope to the computer.
     */
    public void startAudioInput() {
    	startAudioInput(AudioInputSwitch.BeforeFilter);
    }

    /**
     * Starts streaming audio from the stethoscope sensor to the computer.
     * 
     * @param switchPosition
     *            (AudioInputSwitch) The switch position.
     */
    public void startAudioInput(AudioInputSwitch switchPosition) {
        checkConnected();
        // Stopping goes through stopAudioInput. The no-argument overload uses BeforeFilter.
        this.audioController.setOutputFilter(switchPosition);
    }

    /**
     * Starts Bluetooth audio streaming from the computer to stethoscope.
     */
    public void startAudioOutput(){
    	// The defaults are BeforeFilter and the computer as the headset source.
    	startAudioOutput(AudioOutputSwitch.BeforeFilter, HeadsetAudioSource.Computer);
    }

    /**
     * Starts Bluetooth audio streaming from the computer to stethoscope.
     * 
     * @param switchPosition
     *            (audio Output Switch) The switch position
     */
    public void startAudioOutput(AudioOutputSwitch switchPosition, HeadsetAudioSource headsetAudioSource) {
        checkConnected();
        this.audioController.setInputSource(switchPosition, headsetAudioSource);
    }

    /**
     * Stops the stethoscope audio input only.
     */
    public void stopAudioInput() {
        checkConnected();
        this.audioController.disableOutput();
    }

    /**
     * Stops the stethoscope audio output only.
     */
    public void stopAudioOutput() {
        checkConnected();
        audioController.stopOutput();
    }

    /**
     * Stops the stethoscope audio input and audio output/playback.
     */
    public void stopAudioInputAndOutput() {
        checkConnected();
        this.audioController.stopAll();
    }

    /**
     * Starts uploading audio from the PC to the stethoscope.
     */
	public void startUploadTrack() {
		checkConnected();

        // On firmware 2.13 or newer, the default upload goes to track 0, so that track must not be
        // locked.
        if(getFirmwareVersion() >= 2.13){
        	checkTrackNotLocked(0);
        }
   
		this.audioController.startUploadBody();
	}

    /**
     * Starts upload audio from the computer to the stethoscope.
     * 
     * @param trackIndex
     *            (int) The index of an unlocked track.
     */
	public void startUploadTrack(int trackIndex, AudioType audioType) {
		 checkConnected();
		 checkFirmwareSupportsTracks();
		 // Track indexes run from 0 to 11, which gives twelve tracks. The range is checked before
		 // the lock lookup so that the list is never indexed out of range.
		 BitMask.requireInRange(trackIndex, "trackIndex", 0, 11);
		 checkTrackNotLocked(trackIndex);
		 this.audioController.startUpload(trackIndex, audioType);
	}

    /**
     * Starts downloading audio from the stethoscope to the computer.
     */
    public void startDownloadTrack(){
    	checkConnected();
        this.audioController.startDownloadBody();
    }

    /**
     * Starts downloading an audio track.
     * 
     * @param trackIndex
     *            (int) The index of the audio track to download to the computer.
     */
    public void startDownloadTrack(int trackIndex, AudioType audioType) {
        checkConnected();
        checkFirmwareSupportsTracks();
        // This uses the same 0..11 track range as upload. Download has no lock check.
        BitMask.requireInRange(trackIndex, "trackIndex", 0, 11);
        this.audioController.startDownload(trackIndex, audioType);
    }

    /**
     * Stops uploading audio from the PC to the stethoscope.
     */
    public void stopUploadTrack(){
    	// Upload and download share one stop path, which requires a connection.
    	this.stopUploadAndDownloadTrack();
    }
    
    /**
     * Stops downloading audio from the stethoscope.
     */
    public void stopDownloadTrack(){
    	this.stopUploadAndDownloadTrack();
    }
    
    /**
     * Stops upload/download process.
     */
    public void stopUploadAndDownloadTrack(){
    	checkConnected();
    	this.audioController.stopUploadDownload();
    }

	@Override
	public String toString() {
		return this.getSerialNumber();
	}
    
	public synchronized void addStethoscopeListener(IStethoscopeListener listener) {
		 // Duplicates are allowed, and a listener added twice is notified twice.
		 listeners.add(listener);
	}

	public synchronized void removeStethoscopeListener(IStethoscopeListener listener) {
		// Only the first occurrence is removed.
		if(listeners.contains(listener))
		listeners.remove(listener);
	}

	@Override
	protected void finalize() {
		// Disconnect returns at once if the stethoscope is not connected.
		disconnect();
	}
	
	public int compareTo(Stethoscope stethoscope) {
		// Stethoscopes are ordered by trimmed serial number, compared as strings.
		return this.getSerialNumber().compareTo(stethoscope.getSerialNumber());
	}
}
