/*
 * Drives a Bluetooth chip reader. It first looks for a BLE device by its advertised name. If no
 * reader answers within 10 s, it falls back to a bonded Classic device or a device chooser, then
 * exchanges byte commands and parses the replies into scan records. Both links feed bytes into
 * handleData, which accepts the reader on its first 0x80 reply and then routes data by the
 * ReaderState field; handleIncoming switches on the first buffered byte to set the state that
 * processBuffer uses to parse scans, exports and contact data. Outgoing commands pass through
 * sendBytes in 20-byte chunks, and on BLE they are queued for a single writer thread. A 2.5 s
 * watchdog timer pings the reader, asks for the battery level on every 100th idle tick and
 * disconnects after ten unanswered pings, while state, buffer and the timers are shared by timer,
 * Bluetooth callback and caller threads.
 */
package com.bellavex.petscan.chipreader;

import model.ScanRecord;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Connects, communicates and downloads data from the v8m chip reader via Bluetooth.
 */
class ReaderConnection implements BluetoothAdapter.LeScanCallback,
        BtClassicConnection.ConnectionListener {

    //Command content
    static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Fixed command frames handed to sendBytes. PING_COMMAND goes out on idle watchdog ticks, and
     * sendStatusQuery picks VERSION_QUERY or BATTERY_QUERY from the current state.
     */
    private static final byte[] PING_COMMAND = toByteArray(new int[]{0xfe, 0x00, 0xfe, 0x01});
    private static final byte[] VERSION_QUERY = toByteArray(new int[]{0xfe, 0x00, 0x07, 0xfe, 0x01});
    private static final byte[] BATTERY_QUERY = toByteArray(new int[]{0xfe, 0x00, 0x0e, 0xfe, 0x01});
    /**
     * Chosen by startScan: SCAN_COMMAND_ALT is used only for device names containing both "V8BT"
     * and "19.", or containing "RT600".
     */
    static byte[] SCAN_COMMAND = toByteArray(new int[]{0xfe, 0x00, 0x08, 0x0f, 0xfe, 0x01});
    static byte[] SCAN_COMMAND_ALT = toByteArray(new int[]{0xfe, 0x00, 0x11, 0x0f, 0xfe, 0x01});
    protected static byte[] EXPORT_COMMAND = toByteArray(new int[]{0xfe, 0x00, 0x0f, 0xfe, 0x01});
    /**
     * startContactTimeout joins CONTACT_PREFIX, CONTACT_HEADER and CONTACT_SUFFIX, in that order,
     * into one 8-byte request.
     */
    private static final byte[] CONTACT_HEADER = toByteArray(new int[]{0x10, 0x10, 0x7c});
    static byte[] CONTACT_PREFIX = toByteArray(new int[]{0xfe, 0x00, 0x03});
    static byte[] CONTACT_SUFFIX = toByteArray(new int[]{0xfe, 0x01});
    /**
     * Sent by requestMicroAppCheck after the version reply. The reply decides between going on to
     * the battery query and starting the firmware updater.
     */
    private static final byte[] MICROAPP_CHECK_COMMAND = toByteArray(new int[]{0xfe, 0x00, 0x04, 0xfe, 0x01});
    /**
     * Prefix checked by handleIncoming on data starting with 0x55. When it matches, the sixth byte
     * marks a scan start or cancel notice, not scan data.
     */
    private static final byte[] MICROAPP_MAGIC = toByteArray(new int[]{0x55, 0x56, 0x38, 0x2c, 0x53});

    /**
     * Ascending offsets used by mapScanValue; each threshold at or below the shifted reading adds
     * one to it.
     */
    static int[] THRESHOLDS = new int[]{2, 10, 19, 27, 35, 44, 52, 60, 69, 77, 85};

    private BluetoothAdapter bluetoothAdapter;
    private BtClassicConnection classicLink;

    /**
     * Set only in onServicesDiscovered once a usable characteristic is found. sendBytes uses BLE
     * only while both gatt and writeCharacteristic are non-null, and falls back to the Classic
     * link otherwise.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Holds one permit, so runWriter starts a GATT write only after onCharacteristicWrite has
     * released the permit taken for the previous one.
     */
    private Semaphore writeSemaphore;
    /**
     * Chunks waiting for the writer thread; cleared on reset and whenever a new BLE attempt
     * starts.
     */
    private BlockingQueue<WriteRequest> outgoingQueue;
    /**
     * Runs runWriter. startBtleConnection interrupts it and replaces it with a new thread on every
     * call.
     */
    private Thread writerThread;

    /**
     * Set only in handleData when a reply starting with 0x80 arrives, not when a link opens.
     * Before that, data with any other first byte resets the connection.
     */
    private boolean connected = false;
    /**
     * True while an LE scan runs. onLeScan clears it on the first matching device, so connectGatt
     * is called for only one device per scan.
     */
    private boolean scanning = false;
    /**
     * Held weakly so this object does not keep the listener alive; every call site checks get()
     * for null first.
     */
    private WeakReference<ReaderListener> listener;

    private ReaderState state = ReaderState.idle;
    /**
     * Set by setState on a move from pingSent to incomingScan. The contact request is then sent
     * when the next ping reply arrives, instead of right after the scan is parsed.
     */
    private boolean contactPending = false;
    /**
     * Pings sent and not yet answered by a lone 0x80 byte; watchdogTick disconnects once this
     * reaches 10.
     */
    private int pingCount = 0;
    /**
     * Idle watchdog ticks since connecting; every 100th one sends a battery query instead of a
     * ping.
     */
    private int pollCount = 0;
    /**
     * Runs watchdogTick every 2.5 s on a timer thread, starting immediately.
     */
    private Timer watchdogTimer;
    /**
     * Reports a failed scan if the state is still waitingForScan after 21 s.
     */
    private Timer scanTimer;
    /**
     * Reports the scan without contact data if the state is still waitingForContact after 21 s.
     */
    private Timer contactTimer;
    /**
     * Fires 10 s after a BLE attempt and tears it down if the reader has not answered by then.
     */
    private Timer classicTimer;
    /**
     * Reply bytes collected across incoming blocks. Null means no message is pending, so the next
     * block starts a new message and its first byte picks the handler.
     */
    private byte[] buffer = new byte[0];

    /**
     * Last parsed scan, kept so a later contact reply, contact timeout or cancel can report it
     * again.
     */
    private RealmManager.ScanResult currentScan;
    private DeviceSettings deviceSettings;
    private FirmwareUpdater firmwareUpdater;
    private UpdateSession contactWriter;

    int batteryLevel;
    /**
     * Version text reported by the reader; startScan matches it to choose the scan command.
     */
    protected String deviceName;

    ReaderConnection() {
        Log.w("V8M", "READER INTERFACE CREATION (more than one occurrence of this message during app lifespan should be investigated.)");
    }

    /**
     * Entering checkMicroApp before sending lets handleIncoming treat a 0x7f reply as the answer
     * to this check.
     */
    private void requestMicroAppCheck() {
        setState(ReaderState.checkMicroApp);
        sendBytes(MICROAPP_CHECK_COMMAND);
    }

    /**
     * Formats a mapped reading with one decimal after adding 329 tenths. The 0xff and 0xfe results
     * that mapTemperature and mapScanValue give for out-of-range readings become an empty string.
     * Example: 49 gives (49 + 329) / 10 = "37.8".
     */
    private String formatTemperature(int raw) {
        if (raw == 0xff)
            return "";
        else if (raw == 0xfe)
            return "";
        else
            return String.format(Locale.US, "%.1f", ((double) (raw + 329) / 10.0));
    }

    /**
     * Waits for at least three bytes. Byte 2 is scaled so that 134 reads as 100 %: for example, 67
     * gives 50, and anything above 134 is capped at 100.
     */
    private void handleBatteryReport() {
        if (buffer != null && buffer.length >= 3) {
            batteryLevel = Math.min(100, (int) ((double) (buffer[2] & 0xff) / 134.0 * 100));
            if (listener != null && listener.get() != null)
                listener.get().onBatteryLevel(batteryLevel);

            buffer = null;
            setState(ReaderState.idle);
        }
    }

    /**
     * Needs 25 buffered bytes and returns null while the reply is shorter. Once complete,
     * everything after the type byte is decoded by ChipData.
     */
    private ChipData parseContactData() {
        if (buffer != null && buffer.length >= 25) {
            ChipData contact = ChipData.decode(Arrays.copyOfRange(buffer, 1, buffer.length));
            buffer = null;
            setState(ReaderState.idle);
            return contact;
        }
        return null;
    }

    /**
     * Parses the buffer according to the state set by handleIncoming. Each branch returns early
     * while too few bytes have arrived, so the next block is appended and parsing is tried again.
     */
    private void processBuffer() {
        if (state == ReaderState.receivingExport) {
            // Export replies are 37-byte records: a type byte, then 36 bytes. Bytes 6 to 35 are
            // copied into a 31-byte array, whose last byte stays zero, and parsed by
            // parseScanRecord.
            if (buffer.length >= 37) {
                byte[] info = new byte[37];
                System.arraycopy(buffer, 1, info, 0, 36);
                info[4] = 0;
                byte[] data = new byte[31];
                System.arraycopy(buffer, 6, data, 0, 30);
                currentScan = parseScanRecord(data);
                // The first four characters after the type byte are parsed as a decimal slot
                // number; any non-digit among them makes parseInt throw NumberFormatException.
                int memorySlot = Integer.parseInt(new String(info).substring(0, 4));
                if (listener != null && listener.get() != null)
                    listener.get().onExportRecord(currentScan, memorySlot);
                // Bytes past the first record are taken as the next 37-byte record and parsed
                // recursively, while the state stays receivingExport.
                if (buffer.length > 37) {
                    byte[] remaining = new byte[buffer.length - 37];
                    System.arraycopy(buffer, 37, remaining, 0, remaining.length);
                    buffer = remaining;
                    processBuffer();
                } else {
                    setState(ReaderState.idle);
                    buffer = null;
                }
            }
        } else if (state == ReaderState.receivingScan || state == ReaderState.incomingScan) {
            if (state == ReaderState.receivingScan) {
                // A 0x8f or 0x88 reply is parsed as soon as 9 bytes are in; parseScanBytes treats
                // exactly 9 bytes as a short scan and more as a long one.
                if (buffer.length < 9) return;
                currentScan = parseBufferedScan();
                buffer = null;
            } else {
                // Text-form scan data needs 31 bytes. A 40-byte buffer whose last byte is not 0x0d
                // is taken as incomplete and waits for more.
                if (buffer.length < 31) return;

                if (buffer.length == 40 && buffer[buffer.length - 1] != (byte) 0x0d)
                    return;

                currentScan = parseScanRecord(null);
                buffer = null;
            }

            // The scan was answered, so its timeout must not report a failure later.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            // Only FDXB transponders lead to a contact wait: the listener is told contact data is
            // expected, and the contact request goes out now, or on the next ping reply when
            // contactPending is set.
            if (currentScan != null && currentScan.record != null && currentScan.record.getTransponder() != null)
                if (currentScan.record.getTransponder().getType() == Transponder.TransponderType.FDXB.ordinal()) {
                    setState(ReaderState.waitingForContact);
                    buffer = null;
                    if (listener != null && listener.get() != null)
                        listener.get().onScanResult(currentScan, true);
                    if (!contactPending)
                        startContactTimeout();
                } else {
                    setState(ReaderState.idle);
                    buffer = null;
                    if (listener != null && listener.get() != null)
                        listener.get().onScanResult(currentScan, false);
                }
            else {
                // No transponder could be parsed from the reply.
                setState(ReaderState.idle);
                buffer = null;
                if (listener != null && listener.get() != null)
                    listener.get().onScanFailed();
            }
        } else if (state == ReaderState.receivingContact) {
            // A contact reply is complete at 25 bytes. Its data is attached to the scan already
            // reported, and that scan is reported again with hasContact false.
            if (buffer.length < 25) return;
            currentScan.contact = parseContactData();
            buffer = null;
            setState(ReaderState.idle);
            if (listener != null && listener.get() != null)
                listener.get().onScanResult(currentScan, false);
        }
    }

    /**
     * Parses a text-form scan record. Characters 1 to 7 give the transponder type, characters 5 to
     * 8 give the temperature with spaces removed (FDXB, WDT1 and WDT2 only), and characters from 9
     * up to the last six form the ID. A null argument means the shared buffer is used; under 31
     * bytes an empty ScanResult is returned.
     */
    private RealmManager.ScanResult parseScanRecord(byte[] raw) {
        if (raw == null) raw = buffer;
        if (raw != null && raw.length >= 31) {
            byte type = Transponder.typeFromPrefix(new String(Arrays.copyOfRange(raw, 1, 8)));
            String temperature = "";

            if (type == Transponder.TransponderType.FDXB.ordinal() || type == Transponder.TransponderType.WDT1.ordinal() || type == Transponder.TransponderType.WDT2.ordinal()) {
                temperature = new String(Arrays.copyOfRange(raw, 5, 9)).replaceAll(" ", "");
            }

            Log.i("V8M", "temperature: " + temperature);

            String data = new String(Arrays.copyOfRange(raw, 9, raw.length - 6));
            ScanRecord record = new ScanRecord();
            Transponder transponder = new Transponder();
            transponder.setId(data);
            transponder.setType(type);
            record.setTransponder(transponder);
            record.setTemperature(temperature);
            RealmManager.ScanResult scan = new RealmManager.ScanResult();
            scan.record = record;
            return scan;
        } else {
            return new RealmManager.ScanResult();
        }
    }

    private RealmManager.ScanResult parseBufferedScan() {
        return parseScanBytes(buffer);
    }

    /**
     * Takes the reply as complete only when its last byte is zero. The leading type byte is
     * dropped and the long model name is shortened before reporting. The micro app check follows,
     * so after connecting the sequence runs version, then micro app check, then battery.
     */
    private void handleVersionReply() {
        if (buffer != null && buffer.length >= 2 && buffer[buffer.length - 1] == 0) {
            buffer[buffer.length - 1] = 0;
            deviceName = new String(buffer).substring(1).replace("REALTRACE RT100 MOBILE", "RT100-M");
            if (listener != null && listener.get() != null)
                listener.get().onVersionReceived(deviceName);
            buffer = null;
            requestMicroAppCheck();
        }
    }

    /**
     * Classic fallback. It picks the bonded device whose upper-cased address equals the MAC saved
     * after the last Classic connection; with no saved MAC or no match, a chooser dialog opens on
     * the UI thread. It is called from a timer thread, and it casts the listener's context to
     * Activity.
     */
    private void connectClassic() {
        Log.i("V8M", "Starting Classic BT connection");

        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        BluetoothDevice selected = null;
        String savedMac = deviceSettings != null ? deviceSettings.getDeviceMac() : null;

        if (devices.size() > 0 && savedMac != null) {
            for (BluetoothDevice d : devices) {
                String address = d.getAddress();
                if (address != null && savedMac.equals(d.getAddress().toUpperCase())) {
                    Log.i("V8M", String.format("Candidate paired device: %s (address: %s)",
                            d.getName(), address));
                    selected = d;
                    break;
                }
            }
        }

        if (selected != null) {
            connectDevice(selected);
        } else {
            if (listener != null && listener.get() != null) {
                Context context = listener.get().getContext();
                ((Activity) (context)).runOnUiThread(() -> showDeviceChooser(context));
            }
        }
    }

    private void onDeviceSelected(BluetoothDevice device) {
        Log.i("V8M", String.format("User selected device: %s", device.getName()));
        bluetoothAdapter.cancelDiscovery();
        connectDevice(device);
    }

    /**
     * Cancelling the chooser ends the attempt: the listener gets onConnectionLost with no message,
     * and all connection state is reset.
     */
    private void onDeviceSelectionCancelled() {
        bluetoothAdapter.cancelDiscovery();
        if (listener != null && listener.get() != null)
            listener.get().onConnectionLost(null);
        resetConnection();
    }

    /**
     * The dialog reports back through onDeviceSelected or onDeviceSelectionCancelled.
     */
    private void showDeviceChooser(Context context) {
        DeviceScanDialog dialog = new DeviceScanDialog(context,
                bluetoothAdapter,
                this::onDeviceSelected,
                this::onDeviceSelectionCancelled);
        dialog.show();
    }

    /**
     * Callbacks to the UI. They can arrive on timer, Bluetooth callback or writer threads, not
     * only on the UI thread. Error strings built here often put a title in double brackets before
     * the message.
     */
    protected interface ReaderListener {
        //Connection
        void onConnecting();

        void onVersionReceived(String version);

        void onConnectionLost(String error);

        void onConnectionError(String error);

        void onBluetoothUnavailable(String error);

        void onConnected();

        //Scans
        void onScanFailed();

        /**
         * memorySlot is the four-character slot number parsed from each 37-byte export record.
         */
        void onExportRecord(RealmManager.ScanResult scan, int memorySlot);

        /**
         * hasContact true means contact data is expected, and the same scan will be reported again
         * once that data arrives, times out or is cancelled.
         */
        void onScanResult(RealmManager.ScanResult scan, boolean hasContact);

        //Misc
        void onScanModeChanged(boolean dataMode);

        void onBatteryLevel(int batteryLevel);

        void onFirmwareUpdateStarted(int totalSlices);

        void onFirmwareStep(int step);

        void onFirmwareUpdateFinished(String error);

        Context getContext();
    }

    /**
     * Request and reply phases. After connecting, the state runs waitingForVersion, checkMicroApp,
     * waitingForBattery, then idle. A scan runs waitingForScan, then receivingScan or
     * incomingScan, optionally followed by waitingForContact and receivingContact. While the state
     * is updatingMicroApp or writingContact, handleData sends data away from handleIncoming.
     */
    private enum ReaderState {
        idle, pingSent, waitingForVersion, waitingForBattery,
        waitingForScan, receivingScan, receivingExport,
        waitingForContact, receivingContact, incomingScan,
        checkMicroApp, updatingMicroApp, writingContact
    }

    /**
     * BLE writer loop. It takes the permit before each chunk, so at most one GATT write is
     * outstanding until onCharacteristicWrite releases it. A write the stack rejects disconnects
     * and reports the connection lost. The loop ends when startBtleConnection interrupts the
     * thread.
     */
    private void runWriter() {
        try {
            while (true) {
                writeSemaphore.acquire();
                WriteRequest request = outgoingQueue.take();
                if (writeCharacteristic.setValue(request.payload)) {
                    if (!gatt.writeCharacteristic(writeCharacteristic)) {
                        Log.e("V8M", String.format(
                                "Error writing %d bytes to reader, disconnecting.",
                                request.payload.length));
                        disconnect();
                        if (listener != null && listener.get() != null)
                            listener.get().onConnectionLost("[[]]Error communicating with reader");
                    }
                } else
                    Log.e("V8M", String.format("Could not prepare %d bytes to be sent to reader.",
                            request.payload.length));
            }
        } catch (InterruptedException e) {
            //BTLE writer interrupted
            Log.i("V8M", "BTLE writer interrupted.");
        }
    }

    /**
     * Does nothing while connected. Otherwise it resets everything, starts the BLE scan and arms a
     * 10 s timer. If no reader has answered by then, the BLE attempt is torn down and
     * connectClassic tries the saved Classic device or asks the user.
     */
    void connect(Activity context) {
        if (connected) return;

        if (listener != null && listener.get() != null)
            listener.get().onConnecting();
        resetConnection();
        if (startSearch(context)) {
            classicTimer = new Timer();
            classicTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (scanning) {
                        bluetoothAdapter.stopLeScan(ReaderConnection.this);
                    }
                    if (!connected) {
                        if (deviceSettings != null)
                            deviceSettings.resetBtleSuccess();
                        if (gatt != null) {
                            gatt.disconnect();
                            gatt.close();
                            gatt = null;
                        }
                        writeCharacteristic = null;
                        connectClassic();
                    }
                    setState(ReaderState.idle);
                }
            }, 10000);
        }
    }

    /**
     * Only asks the active link to close; cleanup and the listener notice come from that link's
     * disconnect callback. With no link at all, the flags are cleared here directly.
     */
    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        } else if (classicLink != null) {
            classicLink.disconnect();
        } else {
            connected = false;
            setState(ReaderState.idle);
        }
    }

    /**
     * After a firmware update, successful or not, the connection sequence resumes with the battery
     * query.
     */
    private void onFirmwareUpdateDone(boolean success, String error) {
        if (listener != null && listener.get() != null)
            listener.get().onFirmwareUpdateFinished(
                    success ? null : String.format("[[Firmware update failed]]%s", error));

        firmwareUpdater = null;
        buffer = null;
        setState(ReaderState.waitingForBattery);
        sendStatusQuery();
    }

    /**
     * Passes the result to the caller's callback, then leaves writingContact so incoming data
     * reaches handleIncoming again.
     */
    private void onContactWritten(UpdateSession.ResultCallback onFinish, boolean success, String error) {
        if (onFinish != null)
            onFinish.onResult(success, error);
        contactWriter = null;
        setState(ReaderState.idle);
    }

    /**
     * Parses a binary scan reply whose byte 1 is the transponder type. Exactly 9 bytes is a short
     * scan. A longer reply is a long scan with the tag at bytes 2 to 9 and optional check bytes 10
     * to 12. Null or fewer than 9 bytes gives an empty ScanResult.
     */
    RealmManager.ScanResult parseScanBytes(byte[] bytes) {
        if (bytes != null && bytes.length >= 9) {
            ScanRecord record = new ScanRecord();
            Transponder transponder = new Transponder();

            transponder.setType(bytes[1]);

            if (bytes.length == 9) {
                //Short scan
                byte[] tag = Arrays.copyOfRange(bytes, 1, 9);
                // Big-endian value from tag[1] and tag[2], capped at 999; it becomes the
                // three-digit first group of the ID.
                int temperature = Math.min(999, ((tag[1] & 0xff) << 8) | (tag[2] & 0xff));

                // FDXA and EM4102 IDs are five hex pairs, from tag[7] down to tag[3]. For EM4102
                // the first pair instead combines tag[2] shifted left by 6 with tag[7].
                if (transponder.getType() == Transponder.TransponderType.FDXA.ordinal()
                        || transponder.getType() == Transponder.TransponderType.EM4102.ordinal()) {
                    StringBuilder builder = new StringBuilder(4);
                    for (int i = 0; i <= 4; i++) {
                        if (i == 0 && transponder.getType() == Transponder.TransponderType.EM4102.ordinal())
                            builder.append(String.format("%02X", (tag[2] & 0xff) << 6 | (tag[7] & 0xff)));
                        else
                            builder.append(String.format("%02X", tag[7 - i] & 0xff));
                    }
                    transponder.setId(String.format("000 %s", builder.toString()));
                } else {
                    // Other types read tag[3..7] as a 40-bit little-endian number, with tag[7]
                    // most significant. Example: tag[3] = 0x01 and tag[1], tag[2], tag[4..7] all
                    // zero give "000 000000000001".
                    long idLong = 0;
                    for (int i = 0; i <= 4; i++) {
                        idLong <<= 8;
                        idLong |= (tag[7 - i] & 0xff);
                    }
                    transponder.setId(String.format(Locale.getDefault(), "%03d %012d",
                            temperature, idLong));
                }
            } else {
                //Long scan
                int dataType = 0; //0: no temperature, otherwise selects the temperature mapping
                int temperature = 0;

                byte[] tag = Arrays.copyOfRange(bytes, 2, 10);
                if (transponder.getType() == Transponder.TransponderType.FDXA.ordinal()
                     || transponder.getType() == Transponder.TransponderType.EM4102.ordinal()) {
                    // Five hex pairs from tag[4] down to tag[0], preceded by six spaces.
                    transponder.setId(String.format("      %02X%02X%02X%02X%02X",
                            tag[4], tag[3], tag[2], tag[1], tag[0]));
                } else if (transponder.getType() == Transponder.TransponderType.WDT2.ordinal()) {
                    //Raw values
                    byte[] rawData = new byte[5];

                    // Only tag[2..4] enter the number, in reverse, so it equals tag[2] << 16 |
                    // tag[3] << 8 | tag[4]; the two upper raw bytes stay zero.
                    for (int i = 0; i <= 2; i++)
                        rawData[i] = tag[4 - i];

                    rawData[3] = 0;
                    rawData[4] = 0;

                    //Subtypes
                    byte subtype = tag[1];
                    // tag[1] packs two fields. Its low two bits are the high bits of a 10-bit
                    // value with tag[0] below them, and its upper six bits become the field named
                    // microchip. Example: tag[1] = 0x05 and tag[0] = 0x10 give 0x110 = 272 and 1.
                    int idLength = ((subtype & 0x03) << 8 | tag[0] & 0xff) & 0xffff;
                    int microchip = (subtype & 0xff) >> 2;

                    long idLong = 0;
                    for (int i = 0; i <= 4; i++) {
                        idLong <<= 8;
                        idLong |= (rawData[4 - i] & 0xff);
                    }

                    transponder.setId(String.format(Locale.getDefault(),
                            "   %03d%02d%08d", idLength, microchip, idLong));

                    //Parity of the temperature byte
                    if (bytes.length >= 13) {
                        // bytes[11] must be the odd-parity bit of bytes[10], and bytes[12] must be
                        // zero. xorBit starts at 1 and flips for each set bit, so it ends at 1 for
                        // an even count: 0x03 has two set bits and needs bytes[11] = 1. When the
                        // check passes, bytes[10] goes through mapTemperature.
                        int checksum = bytes[10] & 0xff;
                        int xorBit = 1;
                        while (checksum != 0) {
                            xorBit ^= checksum & 1;
                            checksum >>= 1;
                        }
                        if (xorBit == bytes[11] && (bytes[12] == 0)) {
                            dataType = 2;
                        }
                    }
                } else {
                    // Other types: a 10-bit value from tag[5] and the top two bits of tag[4],
                    // capped at 999, forms the first ID group. The ID number is tag[0..4]
                    // little-endian with the top two bits of tag[4] masked off, 38 bits in all.
                    temperature = Math.min(999, ((tag[5] & 0xff) << 2) | ((tag[4] & 0xff) >> 6));

                    byte[] rawData = new byte[5];
                    for (int i = 0; i < 5; i++)
                        rawData[i] = tag[i];

                    rawData[4] &= 0x3f;
                    long idLong = 0;
                    for (int i = 0; i <= 4; i++) {
                        idLong <<= 8;
                        idLong |= (rawData[4 - i] & 0xff);
                    }

                    transponder.setId(String.format(Locale.getDefault(), "%03d %012d",
                            temperature, idLong));

                    //Checksum
                    if (bytes.length >= 13) {
                        // Same parity rule as for WDT2; passing it gives dataType 1, which uses
                        // mapScanValue. It becomes 2, using mapTemperature, when bit 1 of tag[6]
                        // is set and the low seven bits of the sum of tag[0..5] equal those of
                        // tag[7].
                        int checksum = bytes[10] & 0xff;
                        int xorBit = 1;
                        while (checksum != 0) {
                            xorBit ^= checksum & 1;
                            checksum >>= 1;
                        }
                        if (xorBit == bytes[11] && (bytes[12] == 0)) {
                            //All checked out so far. Check ID.
                            dataType = 1;
                            int sum = 0;
                            for (int i = 0; i <= 5; i++)
                                sum += tag[i] & 0xff;
                            //Last byte
                            if ((tag[6] & 2) != 0 && ((sum & 0x7f) == (tag[7] & 0x7f)))
                                dataType = 2;
                        }
                    }
                }

                // When no check passed, setTemperature is never called on the record.
                if (dataType != 0) {
                    record.setTemperature(formatTemperature(
                            dataType == 1 ? mapScanValue(bytes[10] & 0xff)
                                    : mapTemperature(bytes[10] & 0xff)));
                }

            }
            record.setTransponder(transponder);
            RealmManager.ScanResult scan = new RealmManager.ScanResult();
            scan.record = record;
            return scan;
        } else {
            return new RealmManager.ScanResult();
        }
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * The Classic link delivers data here and BLE through onCharacteristicChanged; both paths go
     * through handleData.
     */
    @Override
    public void onDataReceived(byte[] data) {
        handleData(data);
    }

    @Override
    public void onSendFailed(String error) {

    }

    /**
     * The Classic socket is open, but the reader does not count as connected yet. The watchdog
     * starts pinging at once, and the first 0x80 reply completes the handshake in handleData.
     */
    @Override
    public void onConnected() {
        pollCount = 0;
        buffer = null;
        setState(ReaderState.idle);
        watchdogTimer = new Timer();
        watchdogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                watchdogTick();
            }
        }, 0, 2500);
    }

    /**
     * Dropping the Classic link object means sendBytes no longer uses it.
     */
    @Override
    public void onSocketCreateFailed(String error) {
        if (listener != null && listener.get() != null)
            listener.get().onConnectionError(String.format("[[Cannot initiate connection]]%s", error));
        classicLink = null;
    }

    /**
     * Tells a drop after the handshake apart from a link that closed before the reader ever
     * answered, and stops the watchdog. It does not call resetConnection.
     */
    @Override
    public void onDisconnected(String error) {
        if (connected) {
            connected = false;
            if (listener != null && listener.get() != null)
                listener.get().onConnectionLost("[[Disconnected]]Connection interrupted.");
        } else {
            if (listener != null && listener.get() != null)
                listener.get().onConnectionError("[[Connection error]]Reader does not respond. Please reboot reader.");
        }
        classicLink = null;
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
    }

    /**
     * If a MAC had been saved, it is cleared so the next Classic attempt finds no match and shows
     * the chooser. A BLE attempt then starts with its own 10 s timer, which reports an error
     * instead of trying Classic again. Without a saved MAC, the error is reported directly.
     */
    @Override
    public void onConnectFailed(String error) {
        if (deviceSettings != null && !deviceSettings.getDeviceMac().equals("")) {
            deviceSettings.setDeviceMac("");
            startBtleConnection();
            Log.i("V8M", "Classic BT connection failed, falling back to BTLE");
            classicTimer = new Timer();
            classicTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (scanning) {
                        bluetoothAdapter.stopLeScan(ReaderConnection.this);
                    }
                    if (!connected) {
                        if (deviceSettings != null)
                            deviceSettings.resetBtleSuccess();
                        if (gatt != null) {
                            gatt.disconnect();
                            gatt.close();
                            gatt = null;
                        }
                        writeCharacteristic = null;
                        if (listener != null && listener.get() != null)
                            listener.get().onConnectionError(
                                    "[[Connection failed]]Couldn't connect to a reader. Please ensure your reader is powered on and retry.");
                    }
                    setState(ReaderState.idle);
                }
            }, 10000);
        } else {
            if (listener != null && listener.get() != null)
                listener.get().onConnectionError(String.format("[[Connection error]]%s", error));
        }
        classicLink = null;
    }

    /**
     * Allowed only from idle or pingSent; otherwise the listener gets onScanFailed at once. Any
     * earlier scan timer is replaced by a new 21 s one, which fails the scan if no reply has moved
     * the state out of waitingForScan.
     */
    public void startScan() {
        if (state != ReaderState.idle && state != ReaderState.pingSent) {
            if (listener != null && listener.get() != null)
                listener.get().onScanFailed();
        } else {
            setState(ReaderState.waitingForScan);
            if (deviceName != null && ((deviceName.contains("V8BT") && deviceName.contains("19."))
                || deviceName.contains("RT600")))
                sendBytes(SCAN_COMMAND_ALT);
            else
                sendBytes(SCAN_COMMAND);
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (state == ReaderState.waitingForScan) {
                        setState(ReaderState.idle);
                        if (listener != null && listener.get() != null)
                            listener.get().onScanFailed();
                    }
                    scanTimer = null;
                }
            }, 21000);
        }
    }

    /**
     * Every state change goes through here except in resetConnection. Setting the current state
     * again does nothing, so contactPending is set only on a real move from pingSent to
     * incomingScan.
     */
    private void setState(ReaderState s) {
        if (state == s)
            return;
        Log.d("V8M", String.format("State changed: %s --> %s", state, s));

        //Scan started while a ping was pending: contact data is requested once the ping reply arrives
        if (state == ReaderState.pingSent && s == ReaderState.incomingScan)
            contactPending = true;
        state = s;
    }

    /**
     * Returns false when already connected or when the system has no Bluetooth manager or adapter.
     * A disabled adapter is only reported through onBluetoothUnavailable(null); the BLE scan still
     * starts and true is returned.
     */
    private boolean startSearch(Activity context) {
        if (connected) return false;

        deviceSettings = V8mApplication.getDeviceSettings(context);
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            if (listener != null && listener.get() != null)
                listener.get().onBluetoothUnavailable("No Bluetooth on this device.");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            if (listener != null && listener.get() != null)
                listener.get().onBluetoothUnavailable("Your device doesn't support bluetooth.");
            return false;
        }
        //Make sure Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            if (listener != null && listener.get() != null)
                listener.get().onBluetoothUnavailable(null);
        }
        if (deviceSettings != null) {
            Log.d("V8M", "XXX: " + deviceSettings.getDeviceMac());
            startBtleConnection();
        } else {
            startBtleConnection();
        }
        return true; //Connection attempted (but not effective)
    }

    /**
     * Releasing the old semaphore and interrupting the old writer ends its loop. A fresh
     * one-permit semaphore and writer thread are then made before the LE scan starts, so chunks
     * queued from here on go out through the new thread.
     */
    private void startBtleConnection() {
        Log.i("V8M", "Starting BTLE connection");
        if (writeSemaphore != null) {
            writeSemaphore.release();
            writeSemaphore = null;
        }
        if (writerThread != null) {
            writerThread.interrupt();
            writerThread = null;
        }
        if (outgoingQueue != null)
            outgoingQueue.clear();
        else
            outgoingQueue = new LinkedBlockingQueue<>();
        writeSemaphore = new Semaphore(1);
        writerThread = new Thread(this::runWriter);
        writerThread.start();
        scanning = true;
        bluetoothAdapter.startLeScan(this);
    }

    /**
     * Results arrive through this class's ConnectionListener methods: onConnected,
     * onConnectFailed, onDataReceived and the others.
     */
    private void connectDevice(BluetoothDevice candidate) {
        classicLink = new BtClassicConnection(candidate, this);
        classicLink.connect();
    }

    void setListener(ReaderListener l) {
        listener = new WeakReference<>(l);
    }

    /**
     * Maps a raw reading in 0x18..0x6b linearly, 1.22 per step minus 29, with integer division.
     * Readings below the range give 0xff and readings above give 0xfe. Example: 0x40 = 64 gives
     * (7808 - 2900) / 100 = 49.
     */
    private int mapTemperature(int rval) {
        if (rval < 0x18)
            return 0xff;
        else if (rval > 0x6b)
            return 0xfe;
        else
            return ((rval * 122) - 2900) / 100;
    }

    /**
     * Accepts readings in 0x56..0xb0, giving 0xff below and 0xfe above. The reading is shifted
     * down by 0x56 and raised by one for each threshold it reaches. Example: 0x60 shifts to 10,
     * which reaches 2 and 10, so the result is 12.
     */
    private int mapScanValue(int rval) {
        if (rval < 0x56)
            return 0xff;
        if (rval > 0xb0)
            return 0xfe;

        rval -= 0x56;

        int extra = 0;
        for (int i = 0; i < THRESHOLDS.length; i++)
            if (rval >= THRESHOLDS[i])
                extra++;

        return rval + extra;
    }

    /**
     * Accepts an advertisement only when the name contains one of the listed fragments or is
     * exactly four digits after trimming. Since scanning is cleared before connectGatt, only the
     * first match is connected. autoConnect true lets Android complete the connection whenever the
     * device becomes available.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        Log.i("V8M", String.format("BTLE device advertised: %s (%s)",
                deviceName != null ? deviceName : "(unnamed)", device.getAddress()));

        //First check for name
        if (deviceName == null)
            return;

        if (deviceName.contains("CC41-A") || deviceName.contains("REALTRACE")
                || deviceName.contains("V8-BT4") || deviceName.contains("RT-BT4")
                || deviceName.contains("RT250-BT4") || deviceName.contains("HC-02")
                || deviceName.contains("HC-08") || deviceName.contains("RFID_UART")
                || (deviceName.trim().length() == 4 && TextUtils.isDigitsOnly(deviceName.trim()))) {
            Log.i("V8M", String.format("Found BTLE device: %s (address: %s)",
                    deviceName, device.getAddress()));
        } else {
            return;
        }

        //Try and connect once
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(this);
            device.connectGatt(listener.get().getContext(), true, gattCallback);
        }
    }

    /**
     * Returns the connection to its starting state. It cancels all four timers, closes the GATT
     * and Classic links, and drops queued chunks and parsed data. state is assigned directly, so
     * no transition is logged, and the writer thread and semaphore are left for
     * startBtleConnection to replace.
     */
    private void resetConnection() {
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
        if (classicTimer != null) {
            classicTimer.cancel();
            classicTimer = null;
        }
        if (contactTimer != null) {
            contactTimer.cancel();
            contactTimer = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanning = false;
        connected = false;
        state = ReaderState.idle;
        pollCount = 0;
        pingCount = 0;
        // An empty array rather than null, so the first block is appended to it and not logged as
        // the start of a new message.
        buffer = new byte[0];
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
        if (classicLink != null) {
            if (classicLink.isConnected())
                classicLink.disconnect();
            classicLink = null;
        }
        if (outgoingQueue != null && !outgoingQueue.isEmpty())
            outgoingQueue.clear();
        currentScan = null;
        firmwareUpdater = null;
        contactWriter = null;
    }

    /**
     * The phone number goes first in the encoded payload, and null values become empty strings.
     * While the state is writingContact, handleData passes every reply to the UpdateSession, which
     * is given this object.
     */
    void writeContact(String name, String phone, UpdateSession.ResultCallback onFinish, String scanId, Resources resources) {
        byte[] data = ChipData.encode(phone != null ? phone : "",
                name != null ? name : "");
        setState(ReaderState.writingContact);
        contactWriter = new UpdateSession(data, resources);
        contactWriter.start(
                (success, error) -> onContactWritten(onFinish, success, error),
                this,
                scanId);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // A GATT connection only starts service discovery; the reader counts as connected only
        // after its first 0x80 reply. Every state change ends with the buffer cleared and the
        // state set to idle.
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            super.onConnectionStateChange(g, status, newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (!g.discoverServices()) {
                        g.disconnect();
                        connected = false;
                        if (listener != null && listener.get() != null)
                            listener.get().onConnectionError("[[Connection error]]Cannot discover device services.");
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (connected) {
                        connected = false;
                        if (listener != null && listener.get() != null)
                            listener.get().onConnectionLost("[[Disconnected]]Connection interrupted.");
                    } else {
                        if (listener != null && listener.get() != null)
                            listener.get().onConnectionError("[[Connection error]]Reader does not respond. Please reboot reader.");
                    }
                    resetConnection();

                    break;
            }

            pollCount = 0;
            buffer = null;
            setState(ReaderState.idle);
        }

        // Accepts either of two service layouts. Service 0000ffe0 with characteristic 0000ffe1
        // uses one characteristic for writes and notifications, and the watchdog starts at once.
        // Service 6e400001 has separate notify (…0003) and write (…0002) characteristics;
        // notifications are enabled by writing the 0x2902 client configuration descriptor, and the
        // watchdog starts in onDescriptorWrite. Only the first 8 hex digits of service UUIDs are
        // compared.
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            super.onServicesDiscovered(g, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                for (BluetoothGattService service : g.getServices()) {

                    String serviceId = service.getUuid().toString().toLowerCase().substring(0, 8);

                    if (serviceId.equals("0000ffe0")) {

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                            if (characteristic.getUuid().toString().toLowerCase().substring(0, 8).equals("0000ffe1")) {

                                // configure this characteristic to notification
                                gatt = g;
                                writeCharacteristic = characteristic;
                                g.setCharacteristicNotification(characteristic, true);
                                startWatchdog();
                                Log.i("V8M", String.format("BTLE channel with %s (%s) open.", g.getDevice().getName(), g.getDevice().getAddress()));
                                return;
                            }
                        }

                    }

                    if (serviceId.equals("6e400001")) {
                        BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

                        g.setCharacteristicNotification(readCharacteristic, true);

                        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(descriptor);
                        gatt = g;
                        // Assigns the field; the local variable of the same name hides it inside
                        // this block.
                        ReaderConnection.this.writeCharacteristic = writeCharacteristic;
                        Log.i("V8M", String.format("BTLE channel with %s (%s) open.", g.getDevice().getName(), g.getDevice().getAddress()));
                        return;

                    }
                }
                if (listener != null && listener.get() != null)
                    listener.get().onConnectionError("[[Connection error]]No relevant service found on device.");
            } else {
                if (listener != null && listener.get() != null)
                    listener.get().onConnectionError("[[Connection error]]Error while discovering device services.");
            }

            // Reached only when discovery failed or neither layout matched.
            g.disconnect();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(g, characteristic, status);
            Log.d("V8M", "onCharacteristicRead");
        }

        // A finished chunk write frees the writer thread to send the next chunk.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(g, characteristic, status);
            byte[] data = characteristic.getValue();
            String msg = new String();
            for (int i = 0; i < data.length; i++) {
                msg += String.format("%02X ", data[i] & 0xFF);
            }
            Log.d("V8M", "onCharacteristicWrite: " + msg);

            if (writeSemaphore != null)
                writeSemaphore.release();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(g, descriptor, status);
            Log.d("V8M", "onDescriptorWrite");

            // For the 6e400001 layout, this descriptor write is what starts the watchdog and with
            // it the handshake pings.
            startWatchdog();
        }

        // Same 2.5 s schedule as the Classic path in onConnected, calling the outer watchdogTick.
        void startWatchdog() {
            Log.d("V8M", "Starting Watchdog");
            watchdogTimer = new Timer();
            watchdogTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    watchdogTick();
                }
            }, 0, 2500);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(g, descriptor, status);
            Log.d("V8M", "onDescriptorRead");
        }

        // Reader notifications are the BLE input path into handleData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(g, characteristic);
            byte[] data = characteristic.getValue();
            String msg = new String();
            for (int i = 0; i < data.length; i++) {
                msg += String.format("%02X ", data[i] & 0xFF);
            }
            Log.d("V8M", "onCharacteristicChanged: " + msg);
            ReaderConnection.this.handleData(data);
        }

    };

    /**
     * A ping still unanswered at the next tick is dropped back to idle. Any other busy state skips
     * the tick, so pings never interleave with a running exchange. Once 10 pings are unanswered
     * (at least 25 s of ticks), the next idle tick disconnects. Battery queries come at pollCount
     * 100, 200 and so on, so at least 250 s apart.
     */
    private void watchdogTick() {
        //A ping still unanswered at the next tick counts as missed
        if (state == ReaderState.pingSent) setState(ReaderState.idle);
        if (state != ReaderState.idle) return;

        if (pingCount < 10) {
            pollCount++;
            if (pollCount % 100 == 0) {
                setState(ReaderState.waitingForBattery);
                sendStatusQuery();
            } else {
                sendPing();
            }
        } else {
            disconnect();
        }
    }

    /**
     * Before the handshake, the ping is sent uncounted and without a state change; its 0x80 reply
     * is what handleData takes as the reader's answer. Once connected, pings are counted and sent
     * only from idle.
     */
    private void sendPing() {
        if (connected) {
            if (state == ReaderState.idle) {
                sendBytes(PING_COMMAND);
                pingCount++;
                setState(ReaderState.pingSent);
            }
        } else {
            sendBytes(PING_COMMAND);
        }
    }

    /**
     * Sends the contact request, then re-arms a 21 s timer. If contact data has not arrived by
     * then, the timer reports the scan without it.
     */
    private void startContactTimeout() {
        byte[] command = new byte[CONTACT_PREFIX.length + CONTACT_HEADER.length +
                CONTACT_SUFFIX.length];
        System.arraycopy(CONTACT_PREFIX, 0, command, 0, CONTACT_PREFIX.length);
        System.arraycopy(CONTACT_HEADER, 0, command, CONTACT_PREFIX.length, CONTACT_HEADER.length);
        System.arraycopy(CONTACT_SUFFIX, 0, command, CONTACT_PREFIX.length + CONTACT_HEADER.length,
                CONTACT_SUFFIX.length);
        sendBytes(command);

        if (contactTimer != null) {
            contactTimer.cancel();
            contactTimer = null;
        }

        contactTimer = new Timer();
        contactTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == ReaderState.waitingForContact) {
                    setState(ReaderState.idle);
                    if (listener != null && listener.get() != null)
                        listener.get().onScanResult(currentScan, false);
                }
                contactTimer = null;
            }
        }, 21000);
    }

    /**
     * One chunk of at most 20 bytes waiting for runWriter.
     */
    private static class WriteRequest {
        byte[] payload;
    }

    /**
     * Appends the block to any pending buffer and dispatches on the buffer's first byte, so later
     * fragments of a message hit the same case again. setState ignores repeats, so that repeat has
     * no effect. The tail then parses data-carrying replies or drops leftovers, keeping them only
     * while a version or micro app reply may still be incomplete.
     */
    private void handleIncoming(byte[] data) {
        // Logs the first block of each new message, except ping replies.
        if (buffer == null && (data[0] & 0xff) != 0x80)
            Log.i("V8M", String.format("Incoming %d byte(s) starting with 0x%02x (state: %s)",
                    data.length, data[0], state));
        if (buffer != null) {
            byte[] newBuffer = Arrays.copyOf(buffer, buffer.length + data.length);
            System.arraycopy(data, 0, newBuffer, buffer.length, data.length);
            buffer = newBuffer;
            Log.i("V8M", String.format("Received next block of data. New size = %d. State = %s",
                    newBuffer.length, state));
        } else {
            buffer = data;
        }
        switch (buffer[0] & 0xff) {
            case 0x55:
                //Reader message starting with 55 56 38 2C 53: the sixth byte tells whether a scan
                //started or was cancelled. Any other data starting with 55 is an incoming scan.
                if (buffer.length >= 6 && startsWith(buffer, MICROAPP_MAGIC, MICROAPP_MAGIC.length)) {
                    byte micro = buffer[5];
                    // Arms the same 21 s failure timeout as startScan and tells the listener that
                    // scan mode is on.
                    if (micro == 'B') {
                        //Scan initiated
                        setState(ReaderState.waitingForScan);
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }
                        scanTimer = new Timer();
                        scanTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (state == ReaderState.waitingForScan) {
                                    setState(ReaderState.idle);
                                    if (listener != null && listener.get() != null)
                                        listener.get().onScanFailed();
                                }
                                scanTimer = null;
                            }
                        }, 21000);
                        if (listener != null && listener.get() != null)
                            listener.get().onScanModeChanged(true);
                    } else if (micro == 'E') {
                        //Scan cancelled or error light try
                        if (state != ReaderState.waitingForContact) {
                            // A cancel notice does not end a wait for contact data; that is left
                            // to the contact timer or a 0x7e reply.
                            setState(ReaderState.idle);
                            if (listener != null && listener.get() != null)
                                listener.get().onScanModeChanged(false);
                        }
                    }
                    buffer = null;
                    break;
                }
                // Any other message starting with 0x55 is text-form scan data, parsed by
                // parseScanRecord once 31 bytes are in.
                setState(ReaderState.incomingScan);
                break;
            case 0x10:
                //Contact data
                setState(ReaderState.receivingContact);
                break;
            case 0xaa:
                //Export response
                setState(ReaderState.receivingExport);
                break;
            case 0x7f:
                // The meaning depends on what was last asked. In checkMicroApp it starts or feeds
                // the firmware updater. After a version or battery query the reader gave no value,
                // and the sequence moves on.
                if (state == ReaderState.checkMicroApp) {
                    //May be response to Micro App check (while in state 0x04)
                    handleMicroAppData(data);
                } else if (state == ReaderState.waitingForVersion) {
                    //Version response for non-compliant V8M (or other device)
                    Log.w("V8M", "This reader does not report version.");
                    if (listener != null && listener.get() != null)
                        listener.get().onVersionReceived("Connected");
                    buffer = null;
                    requestMicroAppCheck();
                } else if (state == ReaderState.waitingForBattery) {
                    //Battery response for non-compliant V8M (or other device)
                    Log.w("V8M", "This reader does not report battery level.");
                    buffer = null;
                    setState(ReaderState.idle);
                }
                break;
            // A reply of 84 00 01 skips the firmware updater and continues with the battery query.
            // Any other reply of 3 or more bytes is passed to handleMicroAppData.
            case 0x84:
                //Micro App check response
                if (buffer.length >= 3 && buffer[1] == 0x00 && buffer[2] == 0x01) {
                    //Go on with the battery query
                    setState(ReaderState.waitingForBattery);
                    sendStatusQuery();
                } else if (buffer.length >= 3) {
                    //Micro App check response
                    handleMicroAppData(data);
                } else {
                    Log.w("V8M", String.format(
                            "Received Micro App check response while in %s state", state));
                }
                break;
            case 0x87:
                //Version string
                handleVersionReply();
                break;
            case 0x80:
                //Ping reply
                if (state == ReaderState.waitingForContact && contactPending) {
                    // Sends the contact request that was held back by contactPending while a ping
                    // was outstanding.
                    startContactTimeout();
                    contactPending = false;
                }
                if (state == ReaderState.pingSent) {
                    setState(ReaderState.idle);
                }
                // Only a lone 0x80 counts as an answered ping. Longer data starting with 0x80 is
                // left to the tail, which drops it unless a version or micro app reply is awaited.
                if (buffer.length == 1) {
                    pingCount--;
                    buffer = null;
                }
                break;
            case 0x8f:
                //Scan response
                setState(ReaderState.receivingScan);
                break;
            // Unlike 0x8f, this one is accepted only while a scan is awaited; in any other state,
            // the state is left unchanged.
            case 0x88:
                //Scan response
                if (state == ReaderState.waitingForScan)
                    setState(ReaderState.receivingScan);
                break;
            case 0x8e:
                //Battery level
                handleBatteryReport();
                break;
            // Ends a pending scan as failed, or ends a contact wait by reporting the scan without
            // contact data. In every state it clears the buffer and returns to idle.
            case 0x7e:
                //May receive this when cancelling scan
                if (state == ReaderState.waitingForScan) {
                    if (listener != null && listener.get() != null)
                        listener.get().onScanFailed();
                } else if (state == ReaderState.waitingForContact) {
                    if (contactTimer != null) {
                        contactTimer.cancel();
                        contactTimer = null;
                    }
                    if (listener != null && listener.get() != null)
                        listener.get().onScanResult(currentScan, false);
                }
                buffer = null;
                setState(ReaderState.idle);
                break;
            default:
                Log.i("V8M", String.format("Unexpected data received when %s : 0x%02X",
                        state, data[0]));
                buffer = null;
                break;
        }
        //Continue with the data still in the buffer
        if (buffer != null && buffer.length > 1) {
            // Data-carrying replies are parsed now, and processBuffer waits if they are
            // incomplete. Other leftovers are dropped, except while version or micro app replies
            // may arrive in pieces.
            if (state == ReaderState.receivingExport || state == ReaderState.receivingScan
                    || state == ReaderState.incomingScan || state == ReaderState.receivingContact)
                processBuffer();
            else if (state != ReaderState.waitingForVersion && state != ReaderState.checkMicroApp)
                buffer = null;
        }
    }

    /**
     * Prefers BLE when a GATT characteristic is ready and uses the Classic link otherwise; with
     * neither, the payload is dropped silently. Payloads are cut into 20-byte chunks: 45 bytes
     * give 20, 20 and 5, and for 40 bytes the third pass finds nothing left and breaks. BLE chunks
     * are queued for runWriter, while Classic chunks are sent at once.
     */
    void sendBytes(byte[] payload) {

        if (payload.length == 0)
            return;

        boolean btle;
        if (gatt != null && writeCharacteristic != null) {
            btle = true;
        } else if (classicLink == null || !classicLink.isConnected()) {
            return;
        } else {
            btle = false;
        }
        for (int i = 0; i < ((payload.length / 20) + 1); i++) {
            if (payload.length - (i * 20) == 0)
                break;
            byte[] send = new byte[Math.min(20, payload.length - (i * 20))];
            System.arraycopy(payload, i * 20, send, 0, Math.min(20, payload.length - (i * 20)));

            if (btle) {
                WriteRequest request = new WriteRequest();
                request.payload = send;
                outgoingQueue.offer(request);
            } else {
                classicLink.send(send);
            }
        }
    }

    /**
     * Single entry point for incoming bytes from either link. Until connected, only a first byte
     * of 0x80 is accepted. That byte saves the Classic MAC (or clears it for BLE), stops the
     * fallback timer and starts the version query. Any other first byte resets the whole
     * connection.
     */
    private void handleData(byte[] value) {
        if (value == null || value.length < 1) return;

        if (!connected) {
            if ((value[0] & 0xff) == 0x80) {
                Log.i("V8M", "Reader Interface: connection established");

                connected = true;
                if (deviceSettings != null) {
                    if (classicLink != null
                            && classicLink.getDeviceAddress() != null && classicLink.isConnected())
                        deviceSettings.setDeviceMac(classicLink.getDeviceAddress());
                    else
                        deviceSettings.setDeviceMac("");
                }
                setState(ReaderState.idle);
                pingCount = 0;
                pollCount = 0;
                if (classicTimer != null) {
                    classicTimer.cancel();
                    classicTimer = null;
                }
                if (listener != null && listener.get() != null)
                    listener.get().onConnected();
                setState(ReaderState.waitingForVersion);
                sendStatusQuery();
            } else {
                //Reset & error
                resetConnection();

                if (listener != null && listener.get() != null)
                    listener.get().onConnectionError("Reader didn't answer correctly, please reboot your reader.");
            }
        } else {
            // After connecting, a firmware update or a contact write takes all incoming data,
            // bypassing the dispatch in handleIncoming.
            if (state == ReaderState.updatingMicroApp)
                handleMicroAppData(value);
            else if (state == ReaderState.writingContact) {
                if (contactWriter != null)
                    contactWriter.onDataReceived(value);
            } else {
                handleIncoming(value);
            }
        }
    }

    /**
     * Sends the query that matches the current state, so callers must set waitingForVersion or
     * waitingForBattery first. Any other state, or no open link, sends nothing.
     */
    private void sendStatusQuery() {
        if ((classicLink != null && classicLink.isConnected())
                || (gatt != null && writeCharacteristic != null))
            switch (state) {
                case waitingForVersion:
                    sendBytes(VERSION_QUERY);
                    break;
                case waitingForBattery:
                    sendBytes(BATTERY_QUERY);
                    break;
            }
    }

    /**
     * Compares the first maxLen bytes, and returns false when either array is shorter than maxLen.
     */
    private static boolean startsWith(byte[] bytes, byte[] prefix, int maxLen) {
        if (maxLen > Math.min(bytes.length, prefix.length))
            return false;
        for (int i = 0; i < maxLen; i++) {
            if (bytes[i] != prefix[i])
                return false;
        }
        return true;
    }

    /**
     * Keeps the low 8 bits of each int, so 0xfe becomes the byte -2; this lets the command tables
     * be written as unsigned values.
     */
    static byte[] toByteArray(int... intArray) {
        byte[] bytes = new byte[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            bytes[i] = (byte) intArray[i];
        }
        return bytes;
    }

    /**
     * While an updater runs, every reply goes to it, and its completion resumes the sequence
     * through onFirmwareUpdateDone. Otherwise a new FirmwareUpdater is made and the state set to
     * updatingMicroApp, so handleData routes later replies here. If the updater won't start, or no
     * listener can supply a context, the sequence skips to the battery query.
     */
    private void handleMicroAppData(byte[] data) {
        if (firmwareUpdater != null)
            firmwareUpdater.onReply(data, (success, error) ->
                    onFirmwareUpdateDone(success, error));
        else if (listener != null && listener.get() != null) {
            firmwareUpdater = new FirmwareUpdater(listener.get().getContext(), this);
            setState(ReaderState.updatingMicroApp);
            if (!firmwareUpdater.start(listener)) {
                if (listener != null && listener.get() != null)
                    listener.get().onFirmwareUpdateFinished(
                            "[[Firmware update failed]]Couldn't start firmware updater. Please contact support.");
                firmwareUpdater = null;
                buffer = null;
                setState(ReaderState.waitingForBattery);
                sendStatusQuery();
            }
        } else {
            Log.w("V8M", "Cannot check for micro app version, callbacks are null");
            firmwareUpdater = null;
            buffer = null;
            setState(ReaderState.waitingForBattery);
            sendStatusQuery();
        }
    }
}
