package com.quaranix.healthcare.scope;

/**
 * The images built into the library for the stethoscope display.
 */
public enum BuiltInDisplay {
	/**
	 * Reordering these constants changes their ordinals wherever those are used.
	 */
	Bluetooth, Bell, Diaphragm, ExtendedRange
}
