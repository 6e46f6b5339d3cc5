/*
 * Finds and pairs stethoscopes through the javax.bluetooth API backed by BlueCove, and selects the
 * BlueZ D-Bus stack on Linux. getPairedDevices reads devices the stack already knows, and
 * pairDevices runs a radio inquiry instead. Both paths fill discoveredDevices, let
 * collectStethoscopes filter them by friendly name into stethoscopeConnections, and wrap each
 * connection in a new Stethoscope. Both vectors are cleared at the start of every lookup, so no
 * results carry over from an earlier call. The inquiry path blocks the caller on the class-wide
 * lock until the listener's inquiryCompleted callback sets inquiryDone.
 */
package com.quaranix.healthcare.scope;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.RemoteDeviceHelper;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class BluetoothDeviceManager implements IBluetoothManager {
    /**
     * Static, so every instance shares it; the wait in inquire and the notify in inquiryCompleted
     * must both hold it for the wakeup to arrive.
     */
    private static final Object lock = new Object();
    private LocalDevice localDevice;
    private final Vector<RemoteDevice> discoveredDevices = new Vector<RemoteDevice>();
    private        final Vector<DeviceConnection> stethoscopeConnections = new Vector<DeviceConnection>();
    /**
     * Completion flag for the current inquiry: reset just before startInquiry, then set under lock
     * by inquiryCompleted.
     */
    private boolean inquiryDone;

    static {
        // Runs once when the class loads, before this class looks up any LocalDevice; the OS name
        // must equal "linux", ignoring case.
        String osName = System.getProperty("os.name");
        if (osName.equalsIgnoreCase("linux")) {
            BlueCoveImpl.setConfigProperty("bluecove.stack", "bluez-dbus");
            BlueCoveImpl.setConfigProperty("bluecove.stack.first", "bluez-dbus");
            BlueCoveImpl.setConfigProperty("bluecove.bluez.class", "com.intel.bluetooth.BluetoothStackBlueZDBus");
        }
    }
    
    /**
     * Uses only devices the stack already knows (PREKNOWN), with no radio inquiry, and returns an
     * empty vector when none are known or none match. A missing local device surfaces as
     * StethoscopeException.
     */
    @Override
    public final Vector<Stethoscope> getPairedDevices() {
        Vector<Stethoscope> stethoscopes = new Vector<Stethoscope>();
        stethoscopeConnections.clear();
        discoveredDevices.clear();
        
        RemoteDevice[] devices = getDiscoveryAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);
        if (devices == null) {
            return stethoscopes;
        }
        
        for (RemoteDevice device : devices) {
            discoveredDevices.add(device);
        }

        // Let's get stethoscopes from the remote devices found
        collectStethoscopes();

        // Nothing found, so lets return
        if (stethoscopeConnections.size() == 0) {
            return stethoscopes;
        }

        // Wrap each connection found in a stethoscope
        for (DeviceConnection connection : stethoscopeConnections) {
            stethoscopes.add(new Stethoscope(connection));
        }
        return stethoscopes;
    }
    
    /**
     * Each stethoscope's PIN is the last four characters of its friendly name, so "M3200 12345678"
     * gives "5678". Failed authentication is ignored, so devices that did not pair are still
     * returned.
     */
    @Override
    public final Vector<Stethoscope> pairDevices() {
        Vector<Stethoscope> stethoscopes = inquire();
        for (Stethoscope stethoscope : stethoscopes) {
            DeviceConnection connection = (DeviceConnection)stethoscope.device;
            RemoteDevice device = connection.remoteDevice;
            String name   = stethoscope.getName();
            String pinCode = name.substring (name.length()-4, name.length());
            try {
                RemoteDeviceHelper.authenticate(device, pinCode);
            } catch (IOException e) {
                // Authentication failures are ignored.
            }
        }
        return stethoscopes;
    }
    
    /**
     * Returns false only when removing the stored authentication throws IOException; the cast
     * requires the stethoscope to wrap a DeviceConnection.
     */
    @Override
    public final boolean unPairDevice(Stethoscope stethoscope) {
        DeviceConnection connection = (DeviceConnection)stethoscope.device;
        RemoteDevice device = connection.remoteDevice;
        try {
            RemoteDeviceHelper.removeAuthentication(device);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when a LocalDevice can be obtained and has a non-null friendly name, and any
     * exception yields false. The cached localDevice field is left untouched.
     */
    @Override
    public final boolean hasBluetoothAntenna() {
        boolean successful = false;
        try {
            LocalDevice device = LocalDevice.getLocalDevice();
            if (device.getFriendlyName() == null) {
                successful = false;
            } else {
                successful = true;
            }
        } catch (Exception e) {
            successful = false;
        }
        
        return successful;
    }

    /**
     * Starts a general inquiry and blocks until inquiryCompleted has marked it done; an
     * interrupt returns an empty result with the flag cleared.
     */
    private Vector<Stethoscope> inquire() {
        Vector<Stethoscope> stethoscopes = new Vector<Stethoscope>();
        stethoscopeConnections.clear();
        discoveredDevices.clear();

        // Inquire for other devices of bluetooth discovery agent.
        Boolean startedAgent;
        try {
            DiscoveryAgent agent = getDiscoveryAgent();
            DiscoveryListener listener = new DiscoveryListener() {
                public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
                    discoveredDevices.add(remoteDevice);
                }

                // When transID is 0, marks every collected connection as having services, and
                // prints a line once all are marked.
                public final void serviceSearchCompleted(int transID, int respCode) {
                    for(DeviceConnection deviceConnection : stethoscopeConnections) {
                        if (transID == 0) {
                            deviceConnection.servicesFound = true;
                        }
                    }      

                    // Have we found services for all devices?
                    for(DeviceConnection deviceConnection : stethoscopeConnections) {
                        if (deviceConnection.servicesFound == false) {
                            return;
                        }
                    }                   
                    
                    // Services completed for all devices
                    System.out.println("Time: "+System.currentTimeMillis()+" - Search Services Completed.");
                }


                // Stores the first record's URL, with no authentication or encryption, on the
                // first collected connection when transID is 0; an empty array is ignored.
                public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
                    if(serviceRecords.length == 0) {
                        return;
                    }
                    ServiceRecord serviceRecord = serviceRecords[0];
                    String url = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

                    for(DeviceConnection deviceConnection : stethoscopeConnections) {
                        if (transID == 0) {
                            deviceConnection.connectionUrl = url;
                            break;
                        }
                    }
                }


                public final void inquiryCompleted(int discType) {
                    synchronized(lock) {
                        inquiryDone = true;
                        lock.notifyAll();
                    }
                }
            };
            
            // Cleared before the inquiry starts, so only this inquiry's completion ends the wait
            // below.
            inquiryDone = false;
            startedAgent = agent.startInquiry(DiscoveryAgent.GIAC, listener);

        } catch (BluetoothStateException ex) {
            return stethoscopes;
        }
        
        // The inquiry did not start, so waiting for inquiryCompleted could block indefinitely.
        if (!startedAgent) {
            return stethoscopes;
        }
        
        // Wait until the inquiry is completed, which may already have happened
        synchronized(lock) {
            try {
                // Rechecking the flag in a loop covers a completion that arrived before this block
                // was entered, as well as spurious wakeups.
                while (!inquiryDone) {
                    lock.wait();
                }
            } catch (InterruptedException ex) {
                Thread.interrupted();
                return stethoscopes;
            }
        }
        
        // Let's get stethoscopes from the remote devices found
        collectStethoscopes();

        // Nothing found, so lets return
        if (stethoscopeConnections.size() == 0) {
            return stethoscopes;
        }

        // Wrap each connection found in a stethoscope
        for (DeviceConnection connection : stethoscopeConnections) {
            stethoscopes.add(new Stethoscope(connection));
        }
        return stethoscopes;
    }
    
    /**
     * Devices whose cached friendly name cannot be read are skipped; the others must start with
     * "M3200 " after trimming.
     */
    private void collectStethoscopes() {
        // Let's get stethoscopes from the remote devices found
        for (RemoteDevice remoteDevice : discoveredDevices) {
            String name;
            try {
                name = remoteDevice.getFriendlyName(false).trim();
            } catch (IOException e) {
                continue;
            }

            String stethoscopeName = "M3200 ";
            if(name.startsWith(stethoscopeName)) {
                DeviceConnection connection = new DeviceConnection();
                connection.name = name;
                // The serial number is the name from index 8 on, e.g. "M3200 AB12345" gives
                // "12345".
                connection.serialNumber = connection.name.substring(8);
                connection.macAddress = remoteDevice.getBluetoothAddress();
                connection.remoteDevice = remoteDevice;
                // The default URL targets RFCOMM channel 1 at the device address;
                // servicesDiscovered may overwrite it.
                connection.connectionUrl = "btspp://"+connection.macAddress+":1;authenticate=false;encrypt=false;master=false";
                
                // Names are compared ignoring case, so devices that share a name yield a single
                // connection.
                boolean deviceAlreadyCollected = false;
                for (DeviceConnection d : stethoscopeConnections) {                
                    if (d.name.equalsIgnoreCase(name)) {
                        deviceAlreadyCollected = true;
                        break;
                    }
                }
                
                if (!deviceAlreadyCollected) {
                    stethoscopeConnections.add(connection);
                }
            }                        
        }
    }
    
    /**
     * The LocalDevice is fetched once and cached, and a failure becomes StethoscopeException for
     * every discovery path that uses it.
     */
    private LocalDevice getLocalDevice() {
        if (localDevice == null) {
            try {
                localDevice = LocalDevice.getLocalDevice();
            } catch (BluetoothStateException ex) {
                throw new StethoscopeException("Could not find bluetooth antenna or load driver.", ex);
            }
        }
        return localDevice;
    }
    
    private DiscoveryAgent getDiscoveryAgent() {
        return getLocalDevice().getDiscoveryAgent();
    }

}
