package com.quaranix.healthcare.scope;

/**
 * This enum give context to the stethoscopes streaming audio state.
 */
enum RecordingAction {
	
	/**
	 * None means no audio is streamed.
	 */
	None, UploadRecording, DownloadRecording, StopUploadAndDownload;
	
}
