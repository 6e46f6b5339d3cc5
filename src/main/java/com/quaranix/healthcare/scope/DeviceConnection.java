/*
 * Holds one stethoscope's Bluetooth identity, which the manager fills in through package-level
 * fields, together with its stream connection. connect opens the connection at connectionUrl along
 * with its two streams, and disconnect closes them. Both take this object's fair single-permit
 * connectionLock. connect gives its permit back as soon as it finishes, while disconnect hands the
 * permit to a timer task that keeps it about four more seconds, so a connect right after a
 * disconnect waits that long.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class DeviceConnection implements IBluetoothDevice {
    /**
     * These fields are set by the manager when a device is collected, and the getters return them
     * as they are.
     */
    String name = "";
    String serialNumber = "";
    String macAddress = "";
    boolean servicesFound = false;
    String connectionUrl = "";
    RemoteDevice remoteDevice;
    
    /**
     * These stay null until a connect succeeds; after disconnect the getters still return the
     * closed streams.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    private StreamConnection streamConnection;

    private ILogger logger = ConfigurationFactory.getLogger(DeviceConnection.class);
    
    // Releases the connection lock some time after a disconnect.
    private java.util.Timer disconnectTimer;
    /**
     * The timer thread is a daemon, so a pending release task does not keep the VM alive.
     */
    public DeviceConnection() {
        disconnectTimer = new java.util.Timer("disconnectTimer", true);
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Besides the monitor on this object, connect waits for a connectionLock permit that a recent
     * disconnect's timer may still hold. An IOException closes whatever was opened and is
     * rethrown; any other exception, including an interrupt while waiting, is wrapped in
     * IOException.
     */
    @Override
    public synchronized void connect() throws IOException {
        boolean acquired = false;
        try {
            // Block opening multiple connections at the same time.
            connectionLock.acquire();
            acquired = true;
            
            streamConnection = (StreamConnection) Connector.open(this.connectionUrl);

            // Open up the input/output streams
            inputStream = streamConnection.openInputStream();
            outputStream = streamConnection.openOutputStream();
            
        } catch (IOException e) {
            logger.error("An IOException occured while connection: ", e);

            // Close errors are swallowed so that the original IOException reaches the caller.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (streamConnection != null) {
                    streamConnection.close();
                }
            } catch (Exception ex) {};

            throw e;

        } catch (Exception e) {
            logger.error("An error occured while connecting.", e);
            throw new IOException(e);

        } finally {
            // Only a permit that was taken is given back.
            if (acquired) {
                connectionLock.release();
            }
        }
    }

    /**
     * Takes the permit before closing and leaves its release to the timer task, which sleeps 4000
     * ms first.
     */
    @Override
    public synchronized void disconnect() {
        // Acquire connection lock
        try {
            connectionLock.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // The timer below gives the permit back, so it is taken all the same.
            connectionLock.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }

        // Wait 4 seconds before releasing the connection lock
        disconnectTimer.schedule(new java.util.TimerTask() {
            @Override
            public final void run() {
                try {
                    Thread.sleep(4000); //4 seconds

                } catch (InterruptedException ex) {
                    ex.printStackTrace();

                } catch (Exception ex) {
                    ex.printStackTrace();

                } finally {
                    connectionLock.release();
                }
            }
        }, 0); //at start

        // Only disconnect connection if there is a connection present.
        if (streamConnection != null) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (streamConnection != null) {
                    streamConnection.close();
                }

            } catch (Exception ex) {
                logger.warn("Could not close stream connnection.", ex);
            }
            // Cleared so that a second disconnect skips the closing block, though it still takes a
            // permit and schedules another release.
            streamConnection = null;
        }
    }

    /**
     * Fairness grants the single permit to waiting connect and disconnect calls in arrival order.
     */
    Semaphore connectionLock = new Semaphore(1, true);
}
