/*
 * Decides once, when the class loads, by checking whether java.vm.name equals "Dalvik" ignoring
 * case.
 */
package com.quaranix.healthcare.scope;

/**
 * Selects the Bluetooth manager implementation for the running VM.
 */
final class BluetoothManagerFactory {
    private static boolean isAndroid = false;

    static {
        String vmName = System.getProperty("java.vm.name");
        if (vmName.equalsIgnoreCase("Dalvik")) {
            isAndroid = true;

        } else {
            isAndroid = false;
        }
    }

    /**
     * Each call returns a new manager instance.
     */
    static IBluetoothManager createManager() {
        if (isAndroid) {
            return new AndroidBluetoothManager();

        } else {
            return new BluetoothDeviceManager();
        }
    }
}
