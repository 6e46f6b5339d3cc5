/*
 * Fourteen plain constants with no fields or methods; their declaration order fixes each ordinal
 * value and compareTo order.
 */
package com.quaranix.healthcare.scope;

/**
 * The errors reported to IStethoscopeListener.error.
 */
public enum Errors {
	BadCommandByte,
	BadPacketSequenceNumber,
	InvalidChecksumError,
	InvalidRecordLengthError,
	BadCommandParameter,
	DataOverrunError,
	AudioRecorderBusy,
	AudioTrackLocked,
	AudioTrackBodyEmpty,
	AudioTrackVoiceEmpty,
	StethoscopeRecordingAudioError,
	StethoscopePlayingAudioError,
	QueueOverflowError,
	InternalStethoscopeError
}
