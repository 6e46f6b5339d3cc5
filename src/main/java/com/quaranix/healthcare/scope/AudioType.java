package com.quaranix.healthcare.scope;

/**
 * The two sections of a stethoscope track.
 */
public enum AudioType {
	/**
	 * Body is first, the section used when no type is given.
	 */
	Body, VoiceComment
}
