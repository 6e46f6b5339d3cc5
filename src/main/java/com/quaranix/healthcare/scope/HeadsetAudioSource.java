package com.quaranix.healthcare.scope;

/**
 * What the stethoscope headset plays while the computer streams audio to it.
 */
public enum HeadsetAudioSource {
	/**
	 * Reordering these constants changes their ordinals wherever those are used.
	 */
	Computer, Microphone, Mixed
}
