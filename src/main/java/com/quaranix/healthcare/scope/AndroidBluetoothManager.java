/*
 * Every public method works on the default BluetoothAdapter. getPairedDevices and pairDevices both
 * pass their devices through collectStethoscopes, which wraps each match in a
 * BluetoothDeviceConnection held by a Stethoscope. unPairDevice reaches back through that
 * connection to the BluetoothDevice. ConfigurationFactory's context must be set before pairDevices
 * is called.
 */
package com.quaranix.healthcare.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Finds, pairs and unpairs stethoscopes through android.bluetooth; the counterpart of
 * BluetoothDeviceManager on Android.
 */
final class AndroidBluetoothManager implements IBluetoothManager {

    @Override
    public final boolean hasBluetoothAntenna() {
        // A null default adapter means the device has no Bluetooth, and every other method here
        // needs one that is not null.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public final Vector<Stethoscope> getPairedDevices() {
        return collectStethoscopes(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    }

    /**
     * Runs a discovery through the context of ConfigurationFactory and waits until it finishes,
     * then bonds with each stethoscope found under the PIN made of the last four characters of
     * its name.
     */
    @Override
    public final Vector<Stethoscope> pairDevices() {
        final Vector<BluetoothDevice> discoveredDevices = new Vector<BluetoothDevice>();
        // The receiver runs on the context's main thread while this thread waits, so the Vector
        // and the latch carry the results across; only the discovery-finished broadcast opens the
        // latch.
        final CountDownLatch discoveryFinished = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    discoveredDevices.add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else {
                    discoveryFinished.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        Context context = ConfigurationFactory.getContext();
        context.registerReceiver(receiver, filter);
        try {
            // If discovery cannot start, nothing is awaited and nothing is collected. await has no
            // timeout, so without the finished broadcast this call does not return.
            if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                discoveryFinished.await();
            }
        } catch (InterruptedException e) {
            // Clears the interrupt status; devices found before the interrupt are still collected
            // and bonded.
            Thread.interrupted();
        } finally {
            // Unregistered on every path, so the receiver does not outlive the call.
            context.unregisterReceiver(receiver);
        }

        Vector<Stethoscope> stethoscopes = collectStethoscopes(discoveredDevices);
        for (Stethoscope stethoscope : stethoscopes) {
            BluetoothDevice device = ((BluetoothDeviceConnection) stethoscope.device).device;
            String name = stethoscope.getName();
            // The PIN is the last four characters of the trimmed name, in the platform charset;
            // for the name in AndroidTest it is the bytes of 4711.
            device.setPin(name.substring(name.length() - 4).getBytes());
            device.createBond();
        }
        return stethoscopes;
    }

    /**
     * Returns false where the bond could not be removed.
     */
    @Override
    public final boolean unPairDevice(Stethoscope stethoscope) {
        return ((BluetoothDeviceConnection) stethoscope.device).device.removeBond();
    }

    /**
     * Keeps the devices whose trimmed name starts with "M3200 ", the first of each name only, as
     * BluetoothDeviceManager does.
     */
    private static Vector<Stethoscope> collectStethoscopes(Collection<BluetoothDevice> devices) {
        Vector<Stethoscope> stethoscopes = new Vector<Stethoscope>();
        for (BluetoothDevice device : devices) {
            String name = device.getName() == null ? "" : device.getName().trim();
            if (!name.startsWith("M3200 ")) {
                continue;
            }

            boolean deviceAlreadyCollected = false;
            for (Stethoscope stethoscope : stethoscopes) {
                // Names are compared ignoring case, so a later device whose name differs only in
                // case is dropped.
                if (stethoscope.getName().equalsIgnoreCase(name)) {
                    deviceAlreadyCollected = true;
                    break;
                }
            }

            if (!deviceAlreadyCollected) {
                BluetoothDeviceConnection connection = new BluetoothDeviceConnection();
                connection.name = name;
                // Drops the six-character prefix and the two characters after it; for the name in
                // AndroidTest this leaves 4711.
                connection.serialNumber = name.substring(8);
                connection.macAddress = device.getAddress();
                connection.device = device;
                stethoscopes.add(new Stethoscope(connection));
            }
        }
        return stethoscopes;
    }
}
