/*
 * Opens and closes an RFCOMM link to a paired Bluetooth device and exposes the socket's input and
 * output streams to callers. connect() and disconnect() share one fair, single-permit semaphore.
 * connect() holds the permit only while the socket is being opened. disconnect() takes the permit
 * and hands its release to a timer task that first sleeps four seconds. So a connect() that
 * follows a disconnect() blocks until that pause ends. The device field must be set before
 * connect() is called.
 */
package com.quaranix.healthcare.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

class BluetoothDeviceConnection implements IBluetoothDevice
{
    private ILogger logger = ConfigurationFactory.getLogger(BluetoothDeviceConnection.class);

    /**
     * Fair, so threads waiting in connect or disconnect get the permit in the order they arrived.
     */
    private Semaphore connectionSemaphore = new Semaphore(1, true);

    public String serialNumber;
    String name;
    String macAddress;
    /**
     * Must be assigned before connect(); a null here reaches the caller of connect() as an
     * IOException wrapping the NullPointerException.
     */
    BluetoothDevice device;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothSocket socket;
    /**
     * A daemon timer, so a pending release task never keeps the process alive; its single thread
     * runs the release tasks one after another.
     */
    private Timer disconnectTimer;

    public BluetoothDeviceConnection()
    {
        this.serialNumber = "";
        this.name = "";
        this.macAddress = "";
        this.disconnectTimer = new Timer("disconnectTimer", true);
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    @Override
    public String getMacAddress()
    {
        return this.macAddress;
    }

    @Override
    public InputStream getInputStream()
    {
        // Null until connect() succeeds; after disconnect() it still returns the stream that was
        // closed.
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return this.outputStream;
    }

    @Override
    public void connect() throws IOException
    {
        // cancel discovery if it is running
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first because an ongoing scan slows down a connection attempt.
        if (adapter.isDiscovering())
        {
            adapter.cancelDiscovery();
        }

        // Records whether this call took the permit, so the finally block releases only a permit
        // this call owns; an interrupted acquire leaves it false.
        boolean acquired = false;
        try
        {
            connectionSemaphore.acquire();
            acquired = true;

            // attempt to connect
            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            socket = this.device.createRfcommSocketToServiceRecord(uuid);
            // Blocks until the link is up or the attempt fails with an IOException.
            socket.connect();

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch (Exception e)
        {
            // Any failure lands here, including an interrupted wait for the permit or a null
            // device; each non-null resource is closed in its own try so one failing close does
            // not skip the others.
            logger.error("Could not connect the stethoscope.", e);

            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException ioe)
            {
                logger.error("Could not connect the stethoscope.", ioe);
            }

            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException ioe)
            {
                logger.error("Could not connect the stethoscope.", ioe);
            }

            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException ioe)
            {
                logger.error("Could not connect the stethoscope.", ioe);
            }

            // The caught exception becomes the cause of the IOException the caller sees.
            throw new IOException(e);
        }
        finally
        {
            // The permit, once taken, is released whether or not the connection succeeded.
            if (acquired)
            {
                connectionSemaphore.release();
            }
        }
    }

    /**
     * Takes the permit and keeps it held for four seconds after the streams close, so a connect()
     * issued right after this call waits out that pause.
     */
    @Override
    public void disconnect()
    {
        try
        {
            // acquire resource
            this.connectionSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // The timer below releases the permit, so it is taken all the same.
            this.connectionSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }

        // Delay 0 runs the task at once on the timer thread; its finally releases the permit only
        // after the four-second sleep, even if the sleep is interrupted.
        disconnectTimer.schedule(new TimerTask()
        {
            @Override
            public final void run()
            {
                try
                {
                    // wait a few seconds before the connection can be used again
                    Thread.sleep(4000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // release resource
                    connectionSemaphore.release();
                }
            }
        }, 0);

        // The streams and the socket are closed on the calling thread while the timer task still
        // holds the permit.
        try
        {
            this.inputStream.close();
        }
        catch (Exception e)
        {
            logger.warn("Could not close the Bluetooth InputStream.", e);
        }

        try
        {
            this.outputStream.close();
        }
        catch (Exception e)
        {
            logger.warn("Could not close the Bluetooth InputStream.", e);
        }

        try
        {
            if (this.socket != null)
            {
                this.socket.close();
            }
        }
        catch (Exception e)
        {
            logger.error("Cound not close bluetooth socket.", e);
        }
    }
}
