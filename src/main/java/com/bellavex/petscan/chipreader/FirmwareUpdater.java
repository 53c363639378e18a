/*
 * Loads a firmware image from a raw resource and sends it to the reader as a 16-byte header
 * followed by 80-byte slices, paced by the reader's one-byte replies. start() sends the header and
 * waits for a lock reply. Every later reply passes through onReply(): its first switch interprets
 * the reply for the current state, and its second switch sends whatever the new state calls for.
 * Once the last slice is accepted an unlock command goes out, and its reply decides the result
 * given to the callback. Headers and slices are sent on short-lived threads, while the volatile
 * state field tracks progress.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

class FirmwareUpdater
{
    /**
     * A normal run goes starting, waitingForLock, then sendNextSlice and sliceSent in turn for
     * each slice, then sendUnlock, unlockSent and updated; finished ends a failed run.
     */
    private enum UpdateState { starting, finished, waitingForLock, sendNextSlice, sliceSent, sendUnlock, unlockSent, updated };

    /**
     * Each header or slice is framed by a three-byte prefix and the two-byte end marker, with the
     * payload passed through UpdateSession.escapeBytes; the unlock command is sent whole.
     */
    private static final byte[] headerPrefix = ReaderConnection.toByteArray( new int[]{ 0xFE, 0x00, 0x00 } );
    private static final byte[] commandEnd = ReaderConnection.toByteArray( new int[]{ 0xFE, 0x01 } );
    private static final byte[] slicePrefix = ReaderConnection.toByteArray( new int[]{ 0xFE, 0x00, 0x01 } );
    private static final byte[] unlockCommand = ReaderConnection.toByteArray( new int[]{ 0xFE, 0x00, 0x02, 0xFE, 0x01 } );

    /**
     * Stays null when the resource cannot be read, and start() then refuses to run.
     */
    private byte[] firmware;
    private WeakReference<ReaderConnection.ReaderListener> listener;
    private ReaderConnection sender;
    private volatile UpdateState state = UpdateState.starting;
    /**
     * Zero-based slice counter; slice n starts at byte 16 + 80n of the image.
     */
    private int sliceIndex = 0;
    private boolean allSlicesSent = false;

    /**
     * Reads the whole resource into memory up front; on a read error it logs and returns with
     * firmware unset.
     */
    FirmwareUpdater(Context context, ReaderConnection sender) {
        this.sender = sender;

        InputStream fileReader = context.getResources().openRawResource(R.raw.v15_5u3);
        ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[1024];

        try {
            while (( count = fileReader.read( buffer )) != -1 )
            {
                binaryBuffer.write( buffer, 0, count );
            }

            fileReader.close();
            binaryBuffer.close();
        }
        catch( IOException e ) {
            Log.w( "V8M", String.format( "Cannot load micro app in memory, aborting. %s", e.getLocalizedMessage() ));
            return;
        }

        firmware = binaryBuffer.toByteArray();
    }

    private void sendSlice(byte[] slice) {
        sender.sendBytes( slicePrefix );
        sender.sendBytes( UpdateSession.escapeBytes(slice) );
        sender.sendBytes( commandEnd );
    }

    private void sendHeader(byte[] header) {
        sender.sendBytes( headerPrefix );
        sender.sendBytes( UpdateSession.escapeBytes(header) );
        sender.sendBytes( commandEnd );
    }

    void onReply(byte[] reply, UpdateSession.ResultCallback callback) {

        // Empty replies are ignored; replies that do not fit the current state are only logged and
        // leave the state as it is.
        if ( reply.length == 0 ) return;

        switch ( state ) {
            case waitingForLock:
                if ( reply[0] == (byte) 0x81 ) {
                    setState(UpdateState.sendNextSlice);
                    // Rounded up, as a shorter remainder gets a slice of its own: 176 bytes reports 2,
                    // 180 bytes 3.
                    if ( listener.get() != null ) listener.get().onFirmwareUpdateStarted((firmware.length-16+79)/80);
                }
                else {
                    setState(UpdateState.finished);
                    if ( callback != null ) callback.onResult(false, "Couldn't lock reader." );
                }
                break;

            case sliceSent:
                if ( reply[0] == (byte) 0x82 ) {
                    Log.i( "V8M", String.format("Successfully sent slice #%d", sliceIndex + 1));
                    // notify caller activity to show progress
                    if ( listener.get() != null ) listener.get().onFirmwareStep(sliceIndex);

                    sliceIndex += 1;
                    int nextIndex = 16 + sliceIndex * 80;

                    if ( nextIndex >= firmware.length ) {
                        allSlicesSent = true;
                        setState( UpdateState.sendUnlock );
                    }
                    else {
                        setState( UpdateState.sendNextSlice );
                    }
                }
                else if ( reply[0] == (byte)0x7F ){
                    Log.w( "V8M", String.format("Error sending slice %d, retrying.", sliceIndex + 1));
                    setState( UpdateState.sendNextSlice );
                }
                else {
                    // Any other reply reports failure but still moves on to the unlock step.
                    setState( UpdateState.sendUnlock );
                    Log.e( "V8M", String.format("Error sending slice %d : response = %02X", sliceIndex, reply[0]));
                    if ( callback != null ) callback.onResult(false, String.format( Locale.getDefault(), "Error sending slice #%d", sliceIndex + 1 ));
                }
                break;

            case unlockSent:
                // The unlock acknowledgement counts as success only after every slice was
                // accepted; any other reply fails the update.
                if ( reply[0] == (byte) 0x83 && allSlicesSent ) {
                    if ( callback != null ) callback.onResult(true, null);
                    setState(UpdateState.updated);
                }
                else {
                    if ( callback != null ) callback.onResult(false, "Couldn't unlock reader.");
                    setState(UpdateState.finished);
                }
                break;

            default:
                Log.w( "V8M", String.format("Unexpected reply while updating reader. State = %s Response = %02X", state, reply[0]) );
        }

        switch ( state ) {
            case sendNextSlice:
                int start = 16 + sliceIndex * 80;
                int end = start + 80;
                // Arrays.copyOfRange pads past the end with zeros, so the last slice is always 80
                // bytes. Example: a 170-byte image has slices at 16 and 96, and the second holds
                // 74 image bytes and 6 zeros.
                final byte[] slice = Arrays.copyOfRange(this.firmware, start, end);
                // Set before the slice goes out, so that a quick acknowledgement finds it.
                setState( UpdateState.sliceSent );
                new Thread( () -> sendSlice( slice) ).start();
                break;

            case sendUnlock:
                // Sent on the replying thread, unlike slices, and the state is set only after the
                // send.
                sender.sendBytes( unlockCommand );
                setState( UpdateState.unlockSent );
                break;
        }
    }

    /**
     * Stores the listener before any check. Returns false unless the updater is still in its
     * starting state and holds at least the 16-byte header; otherwise it sends the header on a new
     * thread, and progress continues through onReply().
     */
    boolean start(WeakReference<ReaderConnection.ReaderListener> listener) {

        this.listener = listener;

        if ( state != UpdateState.starting ) return false;
        if ( firmware == null || firmware.length < 16 ) return false;
        final byte[] header = Arrays.copyOf( firmware, 16 );

        setState( UpdateState.waitingForLock );
        new Thread( () -> sendHeader(header) ).start();

        return true;
    }

    private void setState(UpdateState newState) {
        Log.i( "V8M", String.format("New Reader Updater state: %s", newState));
        this.state = newState;
    }
}
