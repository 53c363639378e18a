/*
 * Opens a serial RFCOMM channel to one Bluetooth Classic device and passes bytes both ways to a
 * listener. connect() creates the socket on the calling thread. It then starts a new thread
 * running connectSocket(), which blocks in the socket connect and then stays in readInput(),
 * delivering each chunk it reads until the stream fails. send() writes on the caller's thread
 * through the output stream that readInput() stored, so nothing is sent until the connected flag
 * is set. disconnect() closes the socket, which ends the blocked read on the worker thread.
 */
package com.bellavex.petscan.chipreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class BtClassicConnection
{
    private final BluetoothDevice device;
    /**
     * Shared by the caller's thread and the reader thread. It is set true once the socket connects
     * and false on disconnect, on connect failure or when the channel drops. It gates connect(),
     * send() and which disconnect callbacks fire.
     */
    private boolean connected = false;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    /**
     * Held weakly so this connection does not keep the listener alive; each callback is skipped
     * once the listener has been collected.
     */
    private final WeakReference<ConnectionListener> listener;

    /**
     * onConnected, onDataReceived, onConnectFailed and the report of a dropped channel arrive on
     * the worker thread. onSocketCreateFailed, onSendFailed and the reports from disconnect()
     * arrive on the thread that called those methods.
     */
    protected interface ConnectionListener
    {
        void onDataReceived( byte[] data );
        void onConnected();
        void onDisconnected( String message );
        void onConnectFailed( String message );
        void onSocketCreateFailed( String message );
        void onSendFailed( String message );
    }

    BtClassicConnection(BluetoothDevice device, ConnectionListener listener)
    {
        this.device = device;
        this.listener = new WeakReference<>( listener );
    }

    /**
     * Runs on its own thread because the socket connect blocks until the link is up or fails; on
     * success it does not return until the channel ends. On failure the socket is closed, so a
     * later connect() has to create a new one.
     */
    private void connectSocket()
    {
        Thread.currentThread().setName( "Classic Bluetooth connection to " + device.getName() );

        try {
            this.socket.connect();
            Log.i( "V8M", String.format( "Classic BT channel with %s (%s) open", device.getName(), device.getAddress() ));
            this.connected = true;

            readInput();
        }
        catch ( IOException e ) {
            this.connected = false;
            Log.e( "V8M", "Can't connect to device " + device.getName(), e);
            if ( listener.get() != null ) listener.get().onConnectFailed( e.getLocalizedMessage() );

            try {
                this.socket.close();
            }
            catch ( IOException ex ) {
                Log.e( "V8M", "Can't close socket after connection failed", ex );
            }
        }
    }

    /**
     * onConnected is reported only after both streams are obtained, so a listener that sends from
     * inside that callback finds outputStream already set.
     */
    private void readInput()
    {
        InputStream inputStream;
        try {
            inputStream = socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            if ( listener.get() != null ) listener.get().onConnected();
        }
        catch ( IOException e ) {
            this.connected = false;
            Log.e( "V8M", "Couldn't allocate streams for socket to " + device.getName(), e );
            if ( listener.get() != null ) listener.get().onConnectFailed( e.getLocalizedMessage() );
            return;
        }

        byte[] buffer = new byte[1024];
        int bytesRead;

        try {
            // reads until the socket fails or is closed
            while ( true ) {
                bytesRead = inputStream.read( buffer );

                if ( bytesRead > 0 && listener.get() != null ) {
                    // Copied to exactly bytesRead bytes because the buffer is overwritten by the
                    // next read; a 5-byte read delivers a 5-byte array, not 1024.
                    byte[] data = Arrays.copyOf(buffer, bytesRead);
                    listener.get().onDataReceived(data);
                }
            }
        }
        catch ( IOException e ) {
            Log.i( "V8M", "Classic BT channel disconnected from " + device.getName());
            // Tested before the flag is cleared. When disconnect() has already cleared it and
            // reported, the read failure that closing the socket causes is not reported a second
            // time.
            if ( listener.get() != null && connected ) listener.get().onDisconnected( e.getLocalizedMessage() );
            // A channel that dropped by itself is closed here, so that connect() can open a new one.
            this.connected = false;
            try {
                this.socket.close();
            }
            catch ( IOException ex ) {
                Log.w( "V8M", "Can't close socket after the channel dropped", ex );
            }
        }
    }

    protected void disconnect()
    {
        if ( !connected ) {
            if ( listener.get() != null ) listener.get().onDisconnected("Already disconnected." );
        }
        else {
            try {
                // Cleared before close, so the reader thread, whose read fails once the socket
                // closes, finds it false and stays quiet.
                connected = false;
                socket.close();
                if ( listener.get() != null ) listener.get().onDisconnected(null);
            }
            catch ( IOException e ) {
                Log.w( "V8M", "Couldn't close socket to " + device.getName(), e );
            }
        }
    }

    void connect() {
        if ( connected ) return;

        if ( device != null ) {
            // Up to three attempts, stopping at the first socket created; each failure is
            // reported, and without a socket no connection is started.
            for ( int tries=0; tries<3; tries++ ) {
                try {
                    this.socket = device.createInsecureRfcommSocketToServiceRecord(ReaderConnection.SERIAL_UUID);
                    break;
                }
                catch ( IOException e ) {
                    if ( this.listener.get() != null ) this.listener.get().onSocketCreateFailed( e.getLocalizedMessage() );
                    Log.e( "V8M", "Can't create Classic Bluetooth socket", e);
                }
            }

            // The connect runs on a new thread, so connect() returns before the outcome is known;
            // the result comes later through onConnected or onConnectFailed.
            if ( this.socket != null ) new Thread(this::connectSocket).start();
        }
    }

    String getDeviceAddress() {
        return device != null ? device.getAddress() : null;
    }

    boolean isConnected() { return connected; }

    /**
     * Runs on the calling thread and can block while the stream writes. Nothing is sent while not
     * connected, or for null or empty data.
     */
    protected void send(byte[] data) {

        if ( connected && data != null && data.length != 0 ) {
            try {
                this.outputStream.write( data );
                this.outputStream.flush();
            }
            catch ( IOException e ) {
                Log.w( "V8M", String.format("Couldn't send %d bytes to %s", data.length, device.getName()), e );

                if ( listener.get() != null ) listener.get().onSendFailed( e.getLocalizedMessage() );
            }
        }
    }
}
