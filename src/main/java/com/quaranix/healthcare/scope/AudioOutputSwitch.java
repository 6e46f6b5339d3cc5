package com.quaranix.healthcare.scope;

/**
 * Where audio streamed from the computer enters the stethoscope.
 */
public enum AudioOutputSwitch {
	/**
	 * None stays first: ordinal 0, the value sent for an unset switch.
	 */
	None, BeforeFilter, AfterFilter
}
