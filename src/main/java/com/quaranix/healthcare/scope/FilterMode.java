package com.quaranix.healthcare.scope;

/**
 * Enum that represents the current filter.
 * 
 */
enum FilterMode {
	
	/**
	 * None means no filter is applied.
	 */
	None, BeforeFilter, AfterFilter, RawOutput;
	
}
