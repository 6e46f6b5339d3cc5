package com.quaranix.healthcare.scope;

/**
 * The stethoscope filter settings, sent and cycled by ordinal.
 */
public enum Filter {
	/**
	 * Sent by ordinal, so the declaration order must not change.
	 */
	Bell, Diaphragm, ExtendedRange
}
