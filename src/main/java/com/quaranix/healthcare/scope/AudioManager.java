/*
 * Tracks which way audio flows between the PC and the stethoscope, and drives the device through
 * each change of that state. The start methods take stateLock, let handleStateTransition stop any
 * mode that conflicts, store the new switch values with setFilters, then send the matching command
 * and publish the state through changeState. The stop methods instead go through applySwitches or
 * stopUploadDownload into stopStreaming. Once PC audio starts flowing, a named background thread
 * waits for the playback buffer to fill and then runs sendAudioBlocks. That method serves a FIFO
 * of block requests by reading 128-byte blocks from playbackBuffer and sending each one as a
 * command, with sendLock letting only one sender run at a time.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.util.Vector;

class AudioManager {
	private boolean active = false;
	private Object stateLock = new Object();
	/**
	 * Also read under stateLock, and written only while stateLock is held, so getStreamState never
	 * sees a transition half done.
	 */
	private volatile AudioStreamState streamState = AudioStreamState.NotStreaming;
	private PipeBuffer recordBuffer;
	private PipeBuffer playbackBuffer;
	private Stethoscope stethoscope;

	private ILogger logger = ConfigurationFactory.getLogger(AudioManager.class);
	private FilterMode outputSwitch;
	private FilterStage inputSwitch;
	private StreamType inputSelectorMode;
	private RecordingAction memorySwitch;
	private AudioType audioType;
	/**
	 * Counts blocks sent during an upload only. It is compared with getPacketLimit and reset to 0
	 * when stopStreaming ends an upload or download.
	 */
	private int packetsSent = 0;
 	/**
 	 * Track of the last transfer started on newer firmware. stopUploadDownload passes it back to
 	 * stopStreaming so the closing RecordingTransferCommand names the same track.
 	 */
 	private int transferTrackIndex = 0;
	private Object sendLock = new Object();
	private Object statusLock = new Object();
	private AudioStreamState pendingState = AudioStreamState.NotStreaming;
	/**
	 * Pending send requests, each a block count and an end-of-stream flag. They are appended at
	 * the tail and taken from the head by sendAudioBlocks.
	 */
	private Vector<TrackState> blockRequests = new Vector<TrackState>();
	private volatile Thread sendThread;
	
	final FilterMode getOutputSwitch() {
		return outputSwitch;
	}

	final FilterStage getInputSwitch() {
		return inputSwitch;
	}

	final StreamType getInputSelectorMode() {
		return inputSelectorMode;
	}

	final RecordingAction getMemorySwitch() {
		return memorySwitch;
	}

	final AudioType getAudioType() {
		return audioType;
	}
	
	final PipeBuffer getPlaybackBuffer() {
		if (playbackBuffer != null) {
			return playbackBuffer;
		}
		
		return null;
	}

	final PipeBuffer getRecordBuffer() {
		if (recordBuffer != null) {
			return recordBuffer;
		}
		
		return null;
	}
	
	final AudioStreamState getStreamState() {
		synchronized (stateLock) {
			return streamState;
		}
	}
	
	final AudioStreamState getPendingState() {
		synchronized (statusLock) {
			return this.pendingState;
		}
	}
	
	/**
	 * Every switch starts at None and both buffers start fresh; audioType stays null until an
	 * upload or download sets it.
	 */
	AudioManager(Stethoscope stethoscope) {
		this.stethoscope = stethoscope;
		outputSwitch = FilterMode.None;
		inputSwitch = FilterStage.None;
		inputSelectorMode = StreamType.None;
		memorySwitch = RecordingAction.None;
		recordBuffer = new PipeBuffer();
		playbackBuffer = new PipeBuffer();
	}
		
	/**
	 * Sends the command for the new state, then publishes it to pendingState and streamState.
	 * Firmware 2.01 and older gets only a settings report, even for upload or download, and
	 * transferTrackIndex then keeps its old value.
	 */
	private void changeState(AudioStreamState pendingState, int trackIndex) {
		
		if (pendingState == AudioStreamState.DownloadingAudioFromStethoscopeToPC ||
				pendingState == AudioStreamState.UploadingAudioFromPCToStethoscope) {
			if (stethoscope.getFirmwareVersion() <= 2.01) {
				stethoscope.sendCommand(new ReportSettingsCommand());
			}
			else {
				stethoscope.sendCommand(new RecordingTransferCommand(trackIndex));
				transferTrackIndex = trackIndex;
			}
		}
		else
		{
			stethoscope.sendCommand(new ReportSettingsCommand());
		}
		
		// getPendingState locks only statusLock, so it can read this value while a caller of this
		// method holds stateLock.
		synchronized (statusLock) {
			this.pendingState = pendingState;
		}
		
		streamState = pendingState;
	}
	
	/**
	 * Every caller runs setFilters first, so the branches below read the switches as they will be,
	 * not as they were. Example: disableOutput during a two-way stream with input BeforeFilter
	 * leaves outputSwitch None, and the state drops to StreamingAudioFromPCToStethoscope. The same
	 * call from a one-way stream falls to the last branch and ends at NotStreaming.
	 */
	private void stopStreaming(int trackIndex) {
		stethoscope.flushSendQueue();
		
		if (streamState == AudioStreamState.DownloadingAudioFromStethoscopeToPC ||
				streamState == AudioStreamState.UploadingAudioFromPCToStethoscope) {
			// Audio Upload or Download streaming case. Done with download cycle.
			
			if (stethoscope.getFirmwareVersion() > 2.01) {
				stethoscope.sendCommandWithTimeout(new GainPacket(), 1000);
				stethoscope.sendCommandWithTimeout(new RecordingTransferCommand(trackIndex), 1000);
			}

			//Signal the stethoscope to get the current settings of the stethoscope display.
			stethoscope.sendCommandWithTimeout(new ReportSettingsCommand(), 1000);
			streamState = AudioStreamState.NotStreaming;
			// Resetting here lets the next upload count toward its packet limit from zero.
			packetsSent = 0;
			clearBlocks();
		}
		else if (streamState == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC	
			&& (outputSwitch != FilterMode.None || inputSwitch != FilterStage.None)) {
			// Still streaming audio in one or more directions.
			
			if (outputSwitch == FilterMode.None) {
				streamState = AudioStreamState.StreamingAudioFromPCToStethoscope;
			}
			else {
				streamState = AudioStreamState.StreamingAudioFromStethoscopeToPC;
				clearBlocks();
			}
			
			stethoscope.sendCommandWithTimeout(new ReportSettingsCommand(), 1000);
			stethoscope.sendCommandWithTimeout(new StopStreamingCommand(), 1000);
		}
		else {
			// Otherwise we are either streaming audio in one or both directions or not streaming audio at all.
			streamState = AudioStreamState.NotStreaming;
			clearBlocks();
			stethoscope.sendCommandWithTimeout(new ReportSettingsCommand(), 1000);
			stethoscope.sendCommandWithTimeout(new StopStreamingCommand(), 1000);
		}
	}
		
	/**
	 * Drops all pending block requests. The playback audio is discarded only when no input switch
	 * is set, so audio queued for a PC input that is still active survives.
	 */
	private void clearBlocks() {
		synchronized (blockRequests) {
			blockRequests.clear();
		}
		
		if (inputSwitch == FilterStage.None) {
			playbackBuffer.clear();
		}
	}
	
	/**
	 * Clears memorySwitch along with the new switches, then stops with track 0, which only the
	 * upload/download branch of stopStreaming uses.
	 */
	private void applySwitches(FilterMode outputSwitch, FilterStage inputSwitch, StreamType inputSelectorMode) {
		setFilters(outputSwitch, inputSwitch, inputSelectorMode, RecordingAction.None);
		stopStreaming(0);
	}
	
	private void startSendingThread() {
		sendThread = new Thread(new Runnable() {
		
			public final void run() {
				boolean blocksRequested = false;
			
				while (AudioManager.this.isStreaming()) {
					// Polls every 100 ms until more than 19200 bytes are queued. If streaming
					// stops first, the loop ends and nothing is sent.
					if (AudioManager.this.playbackBuffer.hasEnoughData() == false) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// The exception clears the interrupt flag, and the loop simply keeps
							// polling.
							e.printStackTrace();
						}
					}
					else {
						// Replaces any earlier requests with one request for 150 blocks; 150
						// blocks of 128 bytes is exactly the 19200 bytes just waited for.
						synchronized (AudioManager.this.blockRequests) {
							AudioManager.this.blockRequests.clear();
							AudioManager.this.blockRequests.add(new TrackState(150, false));
						}
						
						blocksRequested = true;
						break;
					}
				}
				
				if (blocksRequested) {
					sendAudioBlocks(AudioManager.this);
				}
			}
		});

		sendThread.setName(new StringBuilder().append("Thread-").append(sendThread.getId()).append("-AudioBlocksRequested").toString());
		sendThread.start();
	}
	
	/**
	 * Closes each side separately, so a failure on the input side is logged and the output side
	 * still gets closed. On a PipeBuffer, later reads or writes on a closed side throw
	 * IOException.
	 */
	private void closeStreams(PipeBuffer streams) {
		if (streams != null) {
			if (streams.getInputStream() != null) {
				try {
					streams.getInputStream().close();
				} catch (IOException e) {
					logger.warn("Could not close the input stream on the stethoscope stream.", e);
				}
			}

			if (streams.getOutputStream() != null) {
				try {
					streams.getOutputStream().close();
				} catch (IOException e) {
					logger.warn("Could not close the output stream on the stethoscope stream.", e);
				}
			}
		}
	}

	/**
	 * Only stores the four values; no command goes to the stethoscope here.
	 */
	private void setFilters(FilterMode outputSwitch, FilterStage inputSwitch, StreamType inputSelectorMode, RecordingAction memorySwitch) {
		this.outputSwitch = outputSwitch;
		this.inputSwitch = inputSwitch;
		this.inputSelectorMode = inputSelectorMode;
		this.memorySwitch = memorySwitch;
	}
	
	/**
	 * Record data is kept while any stream is active and is cleared only from NotStreaming.
	 */
	private void resetRecordBuffer() {
		if (streamState == AudioStreamState.NotStreaming) {
			recordBuffer.clear();
		}
	}
	
	private static boolean isUploadOrDownload(AudioStreamState state) {
		return (state == AudioStreamState.UploadingAudioFromPCToStethoscope ||
			state == AudioStreamState.DownloadingAudioFromStethoscopeToPC);
	}
	
	/**
	 * From NotStreaming nothing is stopped. A move between two standard streaming states falls
	 * through every branch, so the switches change without a stop. Leaving or re-entering
	 * upload/download calls stopUploadDownload, and going from standard to upload/download calls
	 * stopAll. Both of those retake stateLock, which works because Java monitors are reentrant.
	 */
	private void handleStateTransition(AudioStreamState newState) {
		if (streamState == AudioStreamState.NotStreaming) {
			// not currently streaming, so not stopping...
		} 
		else if (isUploadOrDownload(streamState) && isUploadOrDownload(newState)) {
			// stop upload-download and back 
			stopUploadDownload();
		}
		else if (!isUploadOrDownload(streamState) && isUploadOrDownload(newState)) {
			// stop standard mode and go to upload-download
			stopAll();
		}
		else if (isUploadOrDownload(streamState) && !isUploadOrDownload(newState)) {
			// stop upload-download mode and go to standard
			stopUploadDownload();
		}
	}
	
	/**
	 * Returns the packet limit for uploads: 2048 for Body audio and 672 for any other type. Other
	 * states return 1. Since packetsSent only grows during upload, the limit only matters there.
	 */
	private int getPacketLimit() {
		int limit = 1;
		 
		synchronized(stateLock)
		{
			if (streamState == AudioStreamState.UploadingAudioFromPCToStethoscope)
			{
				if(audioType == AudioType.Body)
				{
					limit = 2048;
				}
				else
				{
					limit = 672;
				}
			}	
		}
		
		return limit;
	}
	
	// Starts streaming audio from the stethoscope to the computer.
	final void setOutputFilter(AudioInputSwitch switchPosition) {
		
		// An active PC input turns this into a two-way stream. The record buffer is cleared first
		// only if nothing was streaming. AfterFilter, BeforeFilter and RawOutput map to the
		// FilterMode of the same name, and the current input settings are kept.
		synchronized (stateLock) {
			resetRecordBuffer();
	
			AudioStreamState newState = AudioStreamState.StreamingAudioFromStethoscopeToPC;
			if (inputSwitch != FilterStage.None) {
				newState = AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC;
			}
	
			handleStateTransition(newState);
			
			FilterMode outputMode = null;
			switch (switchPosition) {
			case None:
				break;
			case AfterFilter:
				outputMode = FilterMode.AfterFilter;
				break;
			case BeforeFilter:
				outputMode = FilterMode.BeforeFilter;
				break;
			case RawOutput:
				outputMode = FilterMode.RawOutput;
				break;
			}
	
			setFilters(outputMode, inputSwitch, inputSelectorMode, RecordingAction.None);
			changeState(newState, 0);
		}
	}
	
	// Starts streaming audio from the computer to the stethoscope and starts
	// the sending thread if that direction was not streaming yet.
	final void setInputSource(AudioOutputSwitch switchPosition, HeadsetAudioSource headsetSource) {
		
		synchronized (stateLock) {
			// Taken before the transition, so a call made while PC audio already flows starts no
			// second sending thread. Coming from an upload counts as starting, because upload is
			// not one of the two states checked.
			boolean startingInputFromPC = (streamState != AudioStreamState.StreamingAudioFromPCToStethoscope && 
					streamState != AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC); 
			
			AudioStreamState newState = AudioStreamState.StreamingAudioFromPCToStethoscope;
			if (outputSwitch != FilterMode.None) {
				newState = AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC;
			}
	
			handleStateTransition(newState);
			
			FilterStage inputSwitch = null;
			switch (switchPosition) {
			case None:
				break;
			case BeforeFilter:
				inputSwitch = FilterStage.BeforeFilter;
				break;
			case AfterFilter:
				inputSwitch = FilterStage.AfterFilter;
				break;
			}
	
			StreamType inputSelectorMode = null;
			switch (headsetSource) {
			case Computer:
				inputSelectorMode = StreamType.AudioStream;
				break;
			case Microphone:
				inputSelectorMode = StreamType.MicrophoneStream;
				break;
			case Mixed:
				inputSelectorMode = StreamType.MixedModeStream;
				break;
			}
		
			setFilters(outputSwitch, inputSwitch, inputSelectorMode, RecordingAction.None);
			changeState(newState, 0);
			
			if (startingInputFromPC == true) {
				startSendingThread();
			}
		}
	}
	
	/**
	 * disableOutput clears only the output switch. stopOutput keeps the output switch and clears
	 * the input switch and the selector. stopAll clears all of them.
	 */
	final void disableOutput() {
		synchronized (stateLock) {
			applySwitches(FilterMode.None, inputSwitch, inputSelectorMode);
		}
	}
	
	final void stopOutput() {
		synchronized (stateLock) {
			applySwitches(outputSwitch, FilterStage.None, StreamType.None);
		}
	}
	
	final void stopAll() {
		synchronized (stateLock) {
			applySwitches(FilterMode.None, FilterStage.None, StreamType.None);
		}
	}
	
	final void startUploadBody() {
		synchronized (stateLock) {
			startUpload(0, AudioType.Body);
		}
	}
	
	// Uploads audio from the computer to the stethoscope.
	final void startUpload(int trackIndex, AudioType audiotype) {
		synchronized (stateLock) {
			AudioStreamState newState = AudioStreamState.UploadingAudioFromPCToStethoscope;

			// does not resetRecordBuffer
			handleStateTransition(newState);
			
			// audioType is set before changeState and before the sending thread starts, so
			// getPacketLimit, which is read when sendAudioBlocks begins, sees the new type.
			setFilters(FilterMode.None, FilterStage.None, StreamType.None, RecordingAction.DownloadRecording);
			audioType = audiotype;
			changeState(newState, trackIndex);
			startSendingThread();
		}
	}
	
	final void startDownloadBody() {
		synchronized (stateLock) {
			startDownload(0, AudioType.Body);
		}
	}
	
	// Downloads audio from the stethoscope to the computer. On newer firmware an
	// empty section ends the input stream right away.
	final void startDownload(int trackIndex, AudioType audiotype) {
		synchronized (stateLock) {
			resetRecordBuffer();

			AudioStreamState newState = AudioStreamState.DownloadingAudioFromStethoscopeToPC;

			handleStateTransition(newState);
			
			// Reads the field directly, where the other methods use getFirmwareVersion(). The
			// track lookup assumes a track whose index equals trackIndex exists. Otherwise track stays
			// null and the isSectionEmpty call throws.
			if (stethoscope.firmwareVersion > 2.01) {		
				stethoscope.sendCommandWithTimeout(new PlayRequest(), 1000);
				
				StethoscopeTrack track = null;
				for (StethoscopeTrack loopTrack : stethoscope.stethoscopeTracks) {
					if (loopTrack.index == trackIndex) {
						track = loopTrack;
						break;
					}
				}
				
				// An empty section returns before setFilters and changeState, so the state stays
				// whatever handleStateTransition left.
				if (track.isSectionEmpty(audiotype)) {
					stethoscope.notifyEndOfInputStream();
					return;
				}
			}
			
			setFilters(FilterMode.None, FilterStage.None, StreamType.None, RecordingAction.UploadRecording);
			audioType = audiotype;
			changeState(newState, trackIndex);
		}
	}
	
	// Stops the audio upload/download.
	final void stopUploadDownload() {
		synchronized (stateLock) {
			setFilters(FilterMode.None, FilterStage.None, StreamType.None, RecordingAction.StopUploadAndDownload);
			// Read before stopStreaming sets NotStreaming, so the download-only steps below still
			// know what was running.
			boolean isDownloading = streamState == AudioStreamState.DownloadingAudioFromStethoscopeToPC;
			stopStreaming(transferTrackIndex);

			if (isDownloading) {
				setFilters(FilterMode.None, FilterStage.None, StreamType.None, RecordingAction.None);
				stethoscope.sendCommandWithTimeout(new ReportSettingsCommand(), 1000);
			}
			// Runs after every stop, whether download or upload.
			stethoscope.requestSettingsUpdate();
		}
	}
	
	final void closeBuffers() {
		closeStreams(recordBuffer);
		closeStreams(playbackBuffer);
	}
	
	final void requestAudioBlocks(int count, boolean hasEndOfOutputStream) {

		// Requests are dropped unless PC audio is flowing, so a download or a stethoscope-to-PC
		// stream never queues any.
		if (isStreaming() == false) {
			return;
		}
		
		
		synchronized (blockRequests) {
			blockRequests.add(new TrackState(count, hasEndOfOutputStream));
		}
	}

	/**
	 * True only for the three states in which the PC sends audio: upload, PC-to-stethoscope and
	 * two-way.
	 */
	private boolean isStreaming() {
		boolean isStreaming = false;
		
		synchronized (stateLock) {
			isStreaming = streamState == AudioStreamState.UploadingAudioFromPCToStethoscope ||
			streamState == AudioStreamState.StreamingAudioFromPCToStethoscope ||
			streamState == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC;
		}
		
		return isStreaming;
	}
	
	/**
	 * Always sleeps 100 ms and swallows any exception, interruption included.
	 */
	private static void sleepBriefly(final int defaultTimeout){
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one call at a time under sendLock and reads the packet limit once on entry. Each
	 * request is served by sending its count of 128-byte blocks. Every block is read and sent
	 * under stateLock, so a stop between blocks ends the call at once.
	 */
	private static void sendAudioBlocks(AudioManager owner) {
		synchronized (owner.sendLock) {
			int read = 0;
			int blockSize = 128;
			byte[] block = new byte[blockSize];
			int packetLimit = owner.getPacketLimit();

			while (owner.isStreaming()) {
				TrackState request = null;
			
				synchronized (owner.blockRequests) {
					if (owner.blockRequests.size() > 0) {
						request = owner.blockRequests.remove(0);
					}
				}
	
				if (request != null) {
					int requestedSent = 0;
					while (requestedSent < request.getCount()) {
						synchronized (owner.stateLock) {
							if (owner.isStreaming() == false) {
								return;
							}

							try {
								// A read that throws counts as no data, so the last block is
								// not sent again.
								read = owner.playbackBuffer.getInputStream().read(block, 0, block.length);
							} catch (IOException e) {
								read = -1;
								// Clears this thread's interrupt flag, so the 100 ms sleeps below
								// are not cut short by it.
								Thread.interrupted();
								e.printStackTrace();
								owner.logger.error("Error occured while reading audio from input stream.", e);
							}
	
							// PipeBuffer returns -1 when fewer than 128 bytes are queued, so read
							// is either 128 or -1 and a partial block is never sent. Uploads stop
							// sending at the limit: a Body upload sends at most 2048 × 128 =
							// 262144 bytes, and any other type 672 × 128 = 86016 bytes.
							if (read > 0 && owner.packetsSent < packetLimit) {
								// u-law audio on a live PC stream goes out as RawCommand; uploads
								// and non-u-law audio go through SwapBytesCommand.
								if (owner.stethoscope.getIsULawEncoded() && 
									(owner.streamState == AudioStreamState.StreamingAudioFromPCToStethoscope || 
									owner.streamState == AudioStreamState.StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC)) {
									
									owner.stethoscope.sendCommand(new RawCommand(BitMask.toShortArray(block)));
								}
								else {
									owner.stethoscope.sendCommand(new SwapBytesCommand(BitMask.toShortArray(block)));
								}
								requestedSent++;
	
								if (owner.streamState == AudioStreamState.UploadingAudioFromPCToStethoscope) {
									owner.packetsSent++;
								}
							}
						}
	
						// No whole block was available. An end-of-stream request during an upload
						// waits 100 ms, stops the upload and ends this call; in other states it
						// notifies end of output stream. Either way the loop then sleeps and
						// retries the same request, since requestedSent did not grow.
						if (read < 0) {
							if (request.isEndOfOutputStream() || owner.packetsSent > packetLimit) {
								synchronized (owner.stateLock) {
									if (owner.streamState == AudioStreamState.UploadingAudioFromPCToStethoscope) {
										sleepBriefly(100);
										owner.stopUploadDownload();
										return;
									}
								}
		
								owner.stethoscope.notifyEndOfOutputStream();
							} 
		
							sleepBriefly(100);
						}
					}
				} 
				else {
					sleepBriefly(100);
				}
			}
		}
	}
}
