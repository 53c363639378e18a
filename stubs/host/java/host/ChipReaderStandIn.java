/*
 * Stand-in for the Bluetooth pet-microchip reader, a device these machines lack. Paired as a
 * bonded classic device, it answers the reader protocol on the socket streams that Robolectric's
 * Bluetooth shadows give (frames FE 00 ... FE 01 from the app, FE FE for FE inside them). Every
 * reply is computed from the frames received and from the chip placed on it; it can also send
 * what the reader sends on its own: a scan started or ended on the reader, an ASCII scan, and the
 * scans kept in its memory as export records.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChipReaderStandIn {

    /** A transponder that can lie under the reader. */
    public static class Chip {
        public final int type;
        public final int countryCode;
        public final long nationalId;
        /** Degrees Celsius (32.9 to 43.0), or null for a chip without a sensor. */
        public final Double temperature;
        /** The 24 contact bytes stored on the chip. */
        public byte[] contact;

        public Chip(int type, int countryCode, long nationalId, Double temperature, byte[] contact) {
            this.type = type;
            this.countryCode = countryCode;
            this.nationalId = nationalId;
            this.temperature = temperature;
            this.contact = contact;
        }

        public String id() {
            return String.format(Locale.US, "%03d %012d", countryCode, nationalId);
        }
    }

    private static final String[] TYPE_NAMES = {"none", "HDX", "iHDX", "FDXA", "FDXB", "iFDXB", "EM4102", "WDT1", "WDT2"};
    private static final Map<String, ChipReaderStandIn> PAIRED = new HashMap<>();

    public final String name;
    public final String address;
    public final String version;
    /** Scans kept in the reader's memory, sent by exportMemory. */
    public final List<Chip> memory = new ArrayList<>();
    /** Every frame payload received, unescaped, in order. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    public volatile Chip chip;
    /** A reader switched off refuses the app's connections. */
    public volatile boolean switchedOff;
    /** No socket to the reader can be created. */
    public volatile boolean socketsFail;
    /** Out of range, the reader stops serving its link without closing it. */
    public volatile boolean outOfRange;
    /** The socket of the last link the app opened. */
    public volatile BluetoothSocket socket;
    public volatile int batteryPercent = 80;
    public volatile boolean microAppCurrent = true;
    public volatile boolean refuseLock;
    public volatile int slicesToRefuse;
    /** The firmware image received: the header, then each accepted slice. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();

    public ChipReaderStandIn(String name, String address, String version) {
        this.name = name;
        this.address = address;
        this.version = version;
    }

    /** Switches Bluetooth on and bonds this reader as a classic device. */
    public BluetoothDevice pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        synchronized (PAIRED) {
            PAIRED.put(address, this);
        }
        return device;
    }

    /** Called by ShadowReaderDevice for each socket the app creates to a device. */
    static void onSocketCreated(BluetoothDevice device, BluetoothSocket socket) throws IOException {
        ChipReaderStandIn reader;
        synchronized (PAIRED) {
            reader = PAIRED.get(device.getAddress());
        }
        if (reader == null) return;
        if (reader.socketsFail) throw new IOException("No socket");
        reader.socket = socket;
        reader.outOfRange = false;
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        if (reader.switchedOff) {
            // Robolectric's socket throws the set exception on connecting once it is closed.
            shadowSocket.setConnectException(new IOException("Connection refused"));
            try {
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        Thread thread = new Thread(() -> reader.serve(socket, shadowSocket.getOutputStreamSink(),
                shadowSocket.getInputStreamFeeder()), "chip reader stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void scanStartedOnReader() {
        outgoing.add(new byte[]{0x55, 0x56, 0x38, 0x2c, 0x53, 'B'});
    }

    public void scanEndedOnReader() {
        outgoing.add(new byte[]{0x55, 0x56, 0x38, 0x2c, 0x53, 'E'});
    }

    /** The chip on the reader as the reader reports a scan made with its own button. */
    public void sendAsciiScan() {
        outgoing.add(asciiRecord(chip));
    }

    /** Each scan in memory as an export record: AA, a 4-digit slot, a separator, the record. */
    public void exportMemory() {
        for (int slot = 0; slot < memory.size(); slot++) {
            byte[] record = asciiRecord(memory.get(slot));
            ByteArrayOutputStream export = new ByteArrayOutputStream();
            export.write(0xaa);
            export.writeBytes(String.format(Locale.US, "%04d;", slot + 1).getBytes(StandardCharsets.US_ASCII));
            export.write(record, 0, 30);
            export.write('\r');
            outgoing.add(export.toByteArray());
        }
    }

    /** 'U', the type name with the temperature text, the id "CCC NNNNNNNNNNNN", six closing bytes. */
    private static byte[] asciiRecord(Chip chip) {
        String typeName = TYPE_NAMES[chip.type];
        String head = typeName.length() > 4 ? pad(typeName, 8)
                : pad(typeName, 4) + pad(chip.temperature == null ? "" : String.format(Locale.US, "%.1f", chip.temperature), 4);
        return ("U" + head + chip.id() + "    \r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String pad(String text, int width) {
        return String.format("%-" + width + "s", text).substring(0, width);
    }

    private void serve(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
        try {
            while (!socket.isConnected()) Thread.sleep(5);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            boolean inFrame = false;
            boolean escape = false;
            while (socket.isConnected() && !outOfRange) {
                byte[] message;
                while ((message = outgoing.poll()) != null) send(toApp, message);
                // Polled rather than blocked on: a pipe read fails once the thread that last
                // wrote to it has ended, and the app writes from short-lived threads.
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int b = fromApp.read();
                if (escape) {
                    escape = false;
                    if (b == 0x00) {
                        inFrame = true;
                        payload.reset();
                    } else if (b == 0x01 && inFrame) {
                        inFrame = false;
                        byte[] frame = payload.toByteArray();
                        frames.add(frame);
                        send(toApp, reply(frame));
                    } else if (b == 0xfe && inFrame) {
                        payload.write(b);
                    }
                } else if (b == 0xfe) {
                    escape = true;
                } else if (inFrame) {
                    payload.write(b);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    /** One message, then a pause, so that the app reads consecutive messages apart. */
    private static void send(OutputStream toApp, byte[] message) throws IOException, InterruptedException {
        toApp.write(message);
        toApp.flush();
        Thread.sleep(40);
    }

    private byte[] reply(byte[] frame) {
        int command = frame.length == 0 ? -1 : frame[0] & 0xff;
        Chip current = chip;
        switch (command) {
            case -1:
                return new byte[]{(byte) 0x80};
            case 0x07: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x87);
                out.writeBytes(version.getBytes(StandardCharsets.US_ASCII));
                out.write(0);
                return out.toByteArray();
            }
            case 0x04:
                return new byte[]{(byte) 0x84, 0, (byte) (microAppCurrent ? 1 : 0)};
            case 0x0e:
                return new byte[]{(byte) 0x8e, 0, (byte) Math.ceil(batteryPercent * 134 / 100.0)};
            case 0x08:
            case 0x11:
                if (frame.length != 2 || frame[1] != 0x0f) break;
                return current == null ? new byte[]{0x7e} : scanReply(current);
            case 0x03:
                if (frame.length < 4 || current == null) break;
                if (frame[1] == 0x10) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(0x10);
                    out.writeBytes(current.contact);
                    return out.toByteArray();
                }
                if (frame[1] == 0x11 && frame.length == 4 + 24) {
                    current.contact = Arrays.copyOfRange(frame, 4, frame.length);
                    return new byte[]{0x11};
                }
                break;
            case 0x00:
                if (refuseLock || frame.length != 17) break;
                firmware.reset();
                firmware.write(frame, 1, 16);
                return new byte[]{(byte) 0x81};
            case 0x01:
                if (frame.length != 81) break;
                if (slicesToRefuse > 0) {
                    slicesToRefuse--;
                    break;
                }
                firmware.write(frame, 1, 80);
                return new byte[]{(byte) 0x82};
            case 0x02:
                microAppCurrent = firmware.size() > 16 && (firmware.size() - 16) % 80 == 0;
                return new byte[]{(byte) 0x83};
        }
        return new byte[]{0x7f};
    }

    /**
     * A chip with a temperature sensor is reported in the long form (the type, 8 tag bytes, the
     * sensor byte, its parity bit and 0), any other in the short form (the type, the country code,
     * 5 bytes of national id).
     */
    private static byte[] scanReply(Chip chip) {
        long id = chip.nationalId;
        if (chip.temperature == null) {
            return new byte[]{(byte) 0x88, (byte) chip.type, (byte) (chip.countryCode >> 8), (byte) chip.countryCode,
                    (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24), (byte) (id >> 32)};
        }
        byte[] tag = {(byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24),
                (byte) ((id >> 32) & 0x3f | (chip.countryCode & 3) << 6), (byte) (chip.countryCode >> 2), 0x02, 0};
        int sum = 0;
        for (int i = 0; i < 6; i++) sum += tag[i] & 0xff;
        tag[7] = (byte) (sum & 0x7f);
        // the sensor byte: 0x18 reads 32.9 degrees, and each step adds 1.22 tenths of a degree
        int sensor = (int) Math.ceil((100.0 * (Math.round(chip.temperature * 10) - 329) + 2900) / 122);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x88);
        out.write(chip.type);
        out.writeBytes(tag);
        out.write(sensor);
        out.write((Integer.bitCount(sensor) + 1) & 1);
        out.write(0);
        return out.toByteArray();
    }
}
