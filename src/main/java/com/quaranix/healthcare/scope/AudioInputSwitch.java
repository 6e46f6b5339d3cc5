package com.quaranix.healthcare.scope;

/**
 * Where audio streamed from the stethoscope to the computer is taken.
 */
public enum AudioInputSwitch {
	/**
	 * None stays first: ordinal 0, the value sent for an unset switch.
	 */
	None, AfterFilter, BeforeFilter, RawOutput
}
