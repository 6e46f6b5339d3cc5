package com.quaranix.healthcare.scope;

/**
 * Detects whether the code runs on the Dalvik virtual machine.
 */
final class DalvikDetector {

	private static boolean dalvik = false;
	static {
		// Compares the VM name without regard to case.
		if (System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")) {
			dalvik = true;
		} else {
			dalvik = false;
		}
	}

	/**
	 * @return whether or not the current running environment is Dalvik.
	 */
	static boolean isDalvik() {
		return dalvik;
	}

}
