/*
 * Runs one exchange with a reader: it asks for a scan and sends the escaped payload only if the
 * scanned transponder id equals the expected one. start sends the scan command and arms a
 * 21-second timer. onDataReceived gathers reply chunks; once a scan frame is complete it parses it
 * through the reader and either calls sendData or finishes with a failure. sendData frames the
 * payload, sends it and arms another 21-second timer, and the next reply is read as the update
 * result. The state field decides how each chunk is handled, and the timers change it from their
 * own threads.
 */
package com.bellavex.petscan.chipreader;

import android.content.res.Resources;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends contact data to a reader once a fresh scan has confirmed that the expected transponder is present.
 */


/* package */ class UpdateSession {

    /**
     * Goes from starting to waitingForScan in start, to dataSent in sendData, and to finished on
     * any result or timeout; start accepts only the starting state, so a session runs once.
     */
    private enum State {
        starting,
        waitingForScan,
        finished,
        dataSent
    }

    /* package */ protected interface ResultCallback {
        void onResult(boolean isSuccess, String message);
    }

    private static final byte[] header = ReaderConnection.toByteArray(0x11,0x10,0x7C);

    private Resources resources;
    private byte[] payload;
    private byte[] receivedBuffer = new byte[0];

    private State state = State.starting;
    private Timer timeoutTimer;

    /**
     * Held weakly so the session does not keep the connection alive; if the reference is cleared,
     * the next step fails instead of sending.
     */
    private WeakReference<ReaderConnection> deviceRef;
    private String scanId;
    private ResultCallback callback;

    /* package */  UpdateSession(byte[] payload, Resources resources) {
        this.payload = payload;
        this.resources = resources;
    }

    /**
     * Doubles every 0xFE byte and copies the others unchanged, so the result is the input length
     * plus one per 0xFE; e.g. {01, FE, 02} becomes {01, FE, FE, 02}. A null input returns null,
     * and an empty array is returned as is.
     */
    static byte[] escapeBytes(byte[] bytes) {
        if (bytes==null) return null;
        if (bytes.length==0) return bytes;
        List<Byte> result = new ArrayList<>(bytes.length);
        for (byte b: bytes) {
            if (b==(byte)0xFE) result.add(b);
            result.add(b);
        }
        byte[] array = new byte[result.size()];
        for (int i=0 ; i<result.size() ; i++) array[i] = result.get(i);
        return array;
    }

    private void sendData() {
        byte[] bytes = escapeBytes(payload);
        if (bytes==null || deviceRef==null || deviceRef.get()==null) {
            if (callback!=null) callback.onResult(false, "Bad data");
            state = State.finished;
            return;
        }
        // The state changes before the bytes go out, so the reader's reply is handled as the
        // update result.
        state = State.dataSent;
        // Layout is CONTACT_PREFIX, header, escaped payload, CONTACT_SUFFIX, and only the payload
        // is escaped; e.g. a 2-byte payload holding one 0xFE adds 3 header and 3 payload bytes
        // between prefix and suffix.
        byte[] command = new byte[ReaderConnection.CONTACT_PREFIX.length + header.length + bytes.length + ReaderConnection.CONTACT_SUFFIX.length];
        int offset = 0;
        System.arraycopy(ReaderConnection.CONTACT_PREFIX, 0, command, offset, ReaderConnection.CONTACT_PREFIX.length);
        offset += ReaderConnection.CONTACT_PREFIX.length;
        System.arraycopy(header, 0, command, offset, header.length);
        offset += header.length;
        System.arraycopy(bytes, 0, command, offset, bytes.length);
        offset += bytes.length;
        System.arraycopy(ReaderConnection.CONTACT_SUFFIX, 0, command, offset, ReaderConnection.CONTACT_SUFFIX.length);
        deviceRef.get().sendBytes(command);
        // Ends the session with a failure if no update reply arrives within 21000 ms.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                state = State.finished;
                if (callback!=null) callback.onResult(false, resources.getString(R.string.io_timeout));
                timeoutTimer = null;
                }
            }, 21000);
    }

    /* package */ void onDataReceived(byte[] bytes) {
        switch (state) {
            case waitingForScan:
                byte[] newBuffer = Arrays.copyOf(receivedBuffer, receivedBuffer.length + bytes.length);
                System.arraycopy(bytes, 0, newBuffer, receivedBuffer.length, bytes.length);
                receivedBuffer = newBuffer;
                // The scan frame counts as complete once at least 9 bytes have arrived and the
                // first is 0x88; until then the chunk is kept and the start timer keeps running.
                if (receivedBuffer.length<9 || receivedBuffer[0]!=(byte)0x88) return;  // Need full scan data
                if (deviceRef==null || deviceRef.get()==null) {
                    state = State.finished;
                    if (callback!=null) callback.onResult(false, resources.getString(R.string.wrong_contact_id));
                    return;
                }
                // The scan timer is cancelled before parsing so it cannot fire after sendData has
                // armed its own timer.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer=null;
                }

                RealmManager.ScanResult scanResult = deviceRef.get().parseScanBytes(receivedBuffer);

                if (scanResult == null) {
                    Log.w("V8M", "Contact updater: checking scan returned null");
                } else {
                    Log.i("V8M", String.format("Checking received id with previous id: %s / %s", scanResult.record.getTransponder().getId(), scanId));
                }
                // Only an exact match with the id given to start lets the payload be sent; a null
                // parse or a different id ends the session as a wrong contact.
                if (scanResult!=null && (scanResult.record.getTransponder().getId()).equals(scanId)) {
                    sendData();
                    break;
                }
                state = State.finished;
                if (callback!=null) callback.onResult(false, resources.getString(R.string.wrong_contact_id));
                break;
            case dataSent:
                if (timeoutTimer !=null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                state = State.finished;
                // The first byte of this reply decides the outcome: 0x11 means success, and any
                // other value means failure.
                if (callback!=null) callback.onResult(bytes[0]==(byte)0x11, resources.getString(R.string.io_timeout));
                break;
            // Covers starting and finished: data outside an exchange is reported as a failure and
            // logged, and the state is left unchanged.
            default:
                if (callback!=null) callback.onResult(false, "Unexpected response");
                Log.w("V8M", String.format("Contact updater: Unexpected data received when in %s state: %02X (%d bytes)", state, bytes[0], bytes.length ));
        }
    }

    /* package */ void start(ResultCallback callback, ReaderConnection device, String scanId) {
        // A second start, or one without a reader, fails through the callback and changes no
        // state.
        if (state != State.starting || device == null) {
            if (callback!=null) callback.onResult(false, "Bad state");
            return;
        }
        this.scanId = scanId;
        this.callback = callback;
        deviceRef = new WeakReference<>(device);
        state = State.waitingForScan;
        // Devices whose names match these patterns get SCAN_COMMAND_ALT. All others get
        // SCAN_COMMAND.
        if ( (device.deviceName.contains("V8BT") && device.deviceName.contains("19.")) || (device.deviceName.contains("RT600"))) {
            device.sendBytes(ReaderConnection.SCAN_COMMAND_ALT);
        } else {
            device.sendBytes(ReaderConnection.SCAN_COMMAND);
        }
        if (timeoutTimer !=null) timeoutTimer.cancel();
        timeoutTimer =new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                state = State.finished;
                if (UpdateSession.this.callback!=null) {
                    UpdateSession.this.callback.onResult(false, resources.getString(R.string.timed_out));
                }
                timeoutTimer = null;
            }
        }, 21000);
    }

}
