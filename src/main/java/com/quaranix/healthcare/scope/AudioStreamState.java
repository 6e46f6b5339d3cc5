package com.quaranix.healthcare.scope;

/**
 * Streaming modes. Upload and download are handled separately from the live streaming states by
 * AudioManager.
 */
enum AudioStreamState {
	NotStreaming,
	//not currently streaming audio data either to or from the scope
	StreamingAudioFromPCToStethoscope,
	//  streaming audio from audio source to scope - not recording

	StreamingAudioFromStethoscopeToPC,
	//streaming data from scope to speaker/headphone jack - not recording

	StreamingAudioFromPCToStethoscopeAndFromStethoscopeToPC,
	//streaming data from both pc to scope and scope to speaker/headphone jack - not recording

	UploadingAudioFromPCToStethoscope,
	//streaming audio from  pc to scope and recording data to memory

	DownloadingAudioFromStethoscopeToPC
	//streaming data from scope to pc and reviewing
}
