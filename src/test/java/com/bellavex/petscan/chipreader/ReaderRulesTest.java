/*
 * Feeds reply bytes straight into onDataReceived or onReply, with no Bluetooth or activity, and
 * checks what an Events listener records. Replies are built from int lists with
 * ReaderConnection.toByteArray. The handshake replies bring the connection to connected before the
 * tests go on to drive scans, contact replies, memory export lines, watchdog ticks, contact writes
 * and firmware slices.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import model.ScanRecord;

/** The reader protocol as ReaderConnection, UpdateSession and FirmwareUpdater handle it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /** Records the callbacks a connection makes. */
    static class Events implements ReaderConnection.ReaderListener {
        /**
         * Callbacks as short strings in arrival order, compared whole against List.of.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Set by both onScanResult and onExportRecord.
         */
        RealmManager.ScanResult lastScan;

        public void onConnecting() { seen.add("connecting"); }
        public void onVersionReceived(String version) { seen.add("version " + version.trim()); }
        public void onConnectionLost(String error) { seen.add("lost"); }
        public void onConnectionError(String error) { seen.add("error " + error); }
        public void onBluetoothUnavailable(String error) { seen.add("no bluetooth"); }
        public void onConnected() { seen.add("connected"); }
        public void onScanFailed() { seen.add("scan failed"); }
        public void onExportRecord(RealmManager.ScanResult scan, int slot) { lastScan = scan; seen.add("export " + slot); }
        public void onScanResult(RealmManager.ScanResult scan, boolean hasContact) { lastScan = scan; seen.add("scan " + hasContact); }
        public void onScanModeChanged(boolean dataMode) { seen.add("scan mode " + dataMode); }
        public void onBatteryLevel(int level) { seen.add("battery " + level); }
        public void onFirmwareUpdateStarted(int totalSlices) { seen.add("slices " + totalSlices); }
        public void onFirmwareStep(int step) { seen.add("step " + step); }
        public void onFirmwareUpdateFinished(String error) { seen.add("firmware " + error); }
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * connection and an empty event list.
     */
    private final ReaderConnection reader = new ReaderConnection();
    private final Events events = new Events();

    private static byte[] bytes(int... values) {
        return ReaderConnection.toByteArray(values);
    }

    private Transponder parsed(int... values) {
        // This dereferences record, so replies expected to parse to nothing are checked through
        // parseScanBytes directly.
        return reader.parseScanBytes(bytes(values)).record.getTransponder();
    }

    private String temperature(int... values) {
        return reader.parseScanBytes(bytes(values)).record.getTemperature();
    }

    /** 985 000123456789 with the temperature flag, its ID sum, a sensor byte, a parity bit and 0. */
    private static int[] longFdxb(int sensor, int parity) {
        return new int[]{0x88, 4, 0x15, 0xcd, 0x5b, 0x07, 0x40, 0xf6, 0x02, 0x7a, sensor, parity, 0};
    }

    @Test
    public void scanRepliesAreParsedInTheirShortAndLongForms() {
        // The short reply gives the same id as the long form below, with type 4.
        assertEquals("985 000123456789", parsed(0x88, 4, 0x03, 0xd9, 0x15, 0xcd, 0x5b, 0x07, 0x00).getId());
        assertEquals(4, parsed(0x88, 4, 0x03, 0xd9, 0x15, 0xcd, 0x5b, 0x07, 0x00).getType());
        // The four id bytes appear in the id in reverse order, 0x12 first.
        assertEquals("000 0012AB34CD", parsed(0x88, 3, 0, 0, 0xcd, 0x34, 0xab, 0x12, 0x00).getId());
        assertEquals("985 000123456789", parsed(longFdxb(0x3e, 0)).getId());
        // This id comes out left-padded with spaces.
        assertEquals("   0100100000258", parsed(0x88, 8, 0x0a, 0x04, 0x00, 0x01, 0x02, 0, 0, 0).getId());
        // A four-byte reply is too short and parses to a null record.
        assertNull(reader.parseScanBytes(bytes(0x88, 4, 0, 0)).record);
    }

    @Test
    public void temperatureFollowsTheParityAndIdChecks() {
        // With sensor 0x3e, parity 0 gives 37.5 and parity 1 gives nothing. Sensor 0x10 gives
        // nothing, and sensor 0x60 with parity 1 gives 34.1 once byte 9 is zeroed. The short form
        // never carries a temperature.
        assertEquals("37.5", temperature(longFdxb(0x3e, 0)));
        assertEquals("", temperature(longFdxb(0x3e, 1)));
        assertEquals("", temperature(longFdxb(0x10, 0)));
        int[] idSumWrong = longFdxb(0x60, 1);
        idSumWrong[9] = 0x00;
        assertEquals("34.1", temperature(idSumWrong));
        assertEquals("", temperature(0x88, 4, 0x03, 0xd9, 0x15, 0xcd, 0x5b, 0x07, 0x00));
    }

    /** The link up: ping, version, an up-to-date micro-app and the battery answered. */
    private void handshake() {
        // Four replies; the listener records only connected, the version and battery 100.
        reader.setListener(events);
        reader.onDataReceived(bytes(0x80));
        reader.onDataReceived(bytes(0x87, 'V', '8', 0));
        reader.onDataReceived(bytes(0x84, 0, 1));
        reader.onDataReceived(bytes(0x8e, 0, 0xd0));
    }

    @Test
    public void handshakeScanCancelAndContactWaitReachTheListener() {
        handshake();
        assertEquals(List.of("connected", "version V8", "battery 100"), events.seen);

        events.seen.clear();
        // These eight inputs give the six events asserted below, in that order. The ASCII lines
        // ending in B and E switch scan mode on and then off, and the last scan ends without a
        // contact.
        reader.startScan();
        reader.startScan();
        reader.onDataReceived(bytes(0x7e));
        reader.startScan();
        reader.onDataReceived(bytes(longFdxb(0x3e, 0)));
        reader.onDataReceived(bytes(0x7e));
        reader.onDataReceived(bytes(0x55, 0x56, 0x38, 0x2c, 0x53, 'B'));
        reader.onDataReceived(bytes(0x55, 0x56, 0x38, 0x2c, 0x53, 'E'));
        assertEquals(List.of("scan failed", "scan failed", "scan true", "scan false", "scan mode true", "scan mode false"), events.seen);
        assertNull(events.lastScan.contact);
    }

    @Test
    public void contactReplyIsDecodedIntoTheScan() {
        reader.setListener(events);
        reader.onDataReceived(bytes(0x80));
        // Here the version reply is 0x7f and another 0x7f follows the 0x84 reply.
        reader.onDataReceived(bytes(0x7f));
        reader.onDataReceived(bytes(0x84, 0, 1));
        reader.onDataReceived(bytes(0x7f));
        reader.startScan();
        reader.onDataReceived(bytes(longFdxb(0x3e, 0)));
        byte[] contact = ChipData.encode("0612345678", "REX");
        // A reply is the marker 0x10 followed by the first 24 encoded contact bytes.
        byte[] reply = new byte[25];
        reply[0] = 0x10;
        System.arraycopy(contact, 0, reply, 1, 24);
        // The reply arrives split into 10 and 15 bytes and is still decoded, so the connection
        // joins partial replies.
        reader.onDataReceived(java.util.Arrays.copyOf(reply, 10));
        reader.onDataReceived(java.util.Arrays.copyOfRange(reply, 10, 25));
        assertEquals("scan false", events.seen.get(events.seen.size() - 1));
        assertEquals("REX", events.lastScan.contact.textId.trim());
        assertEquals("0612345678", events.lastScan.contact.numericId.trim());
    }

    @Test
    public void exportRecordsCarryTheirSlot() {
        reader.setListener(events);
        reader.onDataReceived(bytes(0x80));
        // One export line: 0xAA (one byte under ISO 8859-1), the slot "0012", then type,
        // temperature and id, ending in a carriage return.
        byte[] record = ("\u00aa0012;UFDXB37.5985 000123456789     \r").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        reader.onDataReceived(record);
        assertEquals("export 12", events.seen.get(events.seen.size() - 1));
        ScanRecord scan = events.lastScan.record;
        assertEquals("985 000123456789", scan.getTransponder().getId());
        assertEquals("37.5", scan.getTemperature());

        byte[] two = new byte[2 * record.length];
        System.arraycopy(record, 0, two, 0, record.length);
        System.arraycopy(record, 0, two, record.length, record.length);
        // Index 4 is the last slot digit, so the second copy reads slot 0013 and is reported as
        // 13.
        two[record.length + 4] = '3';
        reader.onDataReceived(two);
        // Both records in one chunk are reported, after the earlier single one.
        assertEquals(List.of("export 12", "export 12", "export 13"), events.seen.subList(events.seen.size() - 3, events.seen.size()));
    }

    @Test
    public void tenUnansweredPingsEndTheLink() throws Exception {
        handshake();
        // watchdogTick is private, so it is called by reflection; ten unanswered ticks keep the
        // link, and the eleventh ends it.
        java.lang.reflect.Method tick = ReaderConnection.class.getDeclaredMethod("watchdogTick");
        tick.setAccessible(true);
        for (int i = 0; i < 10; i++) tick.invoke(reader);
        assertTrue(reader.isConnected());
        tick.invoke(reader);
        assertFalse(reader.isConnected());
    }

    @Test
    public void contactWriteNeedsAFreshScanOfTheSameIdAndTheSuccessByte() {
        // escapeBytes doubles every 0xfe byte.
        assertArrayEquals(bytes(1, 0xfe, 0xfe, 2), UpdateSession.escapeBytes(bytes(1, 0xfe, 2)));
        reader.deviceName = "V8BT 18.4";
        byte[] scan = bytes(0x88, 4, 0x03, 0xd9, 0x15, 0xcd, 0x5b, 0x07, 0x00);
        String wrongId = RuntimeEnvironment.getApplication().getString(R.string.wrong_contact_id);
        // Three cases: a different id with success byte 0x11 fails with wrong_contact_id; the same
        // id with 0x11 succeeds; the same id with 0x7f fails.
        for (Object[] c : new Object[][]{{"985 000000000001", 0x11, false, wrongId},
                {"985 000123456789", 0x11, true, null}, {"985 000123456789", 0x7f, false, null}}) {
            List<Object> result = new ArrayList<>();
            // Each case gets a new session that writes 24 zero bytes.
            UpdateSession session = new UpdateSession(new byte[24], RuntimeEnvironment.getApplication().getResources());
            session.start((ok, message) -> { result.add(ok); result.add(message); }, reader, (String) c[0]);
            session.onDataReceived(java.util.Arrays.copyOf(scan, 4));
            session.onDataReceived(java.util.Arrays.copyOfRange(scan, 4, 9));
            // The mismatched id already has a result after the scan, so the reply byte is sent
            // only when no result has come in yet.
            if (result.isEmpty()) session.onDataReceived(bytes((int) c[1]));
            assertEquals(c[2], result.get(0));
            if (c[3] != null) assertEquals(c[3], result.get(1));
        }
    }

    @Test
    public void firmwareGoesOutInSlicesResentAfterARefusal() {
        List<Object> result = new ArrayList<>();
        FirmwareUpdater updater = new FirmwareUpdater(RuntimeEnvironment.getApplication(), reader);
        assertTrue(updater.start(new WeakReference<>(events)));
        // The 0x7f among these replies adds no step, so three steps still cover three slices and a
        // single true is reported.
        for (int reply : new int[]{0x81, 0x82, 0x7f, 0x82, 0x82, 0x83})
            updater.onReply(bytes(reply), (ok, message) -> result.add(ok));
        assertEquals(List.of("slices 3", "step 0", "step 1", "step 2"), events.seen);
        assertEquals(List.of(true), result);

        FirmwareUpdater refused = new FirmwareUpdater(RuntimeEnvironment.getApplication(), reader);
        refused.start(new WeakReference<>(events));
        // A refusal as the first reply ends with Couldn't lock reader.
        refused.onReply(bytes(0x7f), (ok, message) -> result.add(message));
        assertEquals("Couldn't lock reader.", result.get(1));

        FirmwareUpdater notUnlocked = new FirmwareUpdater(RuntimeEnvironment.getApplication(), reader);
        notUnlocked.start(new WeakReference<>(events));
        for (int reply : new int[]{0x81, 0x82, 0x82, 0x82, 0x7f})
            notUnlocked.onReply(bytes(reply), (ok, message) -> result.add(message));
        assertEquals("Couldn't unlock reader.", result.get(2));
    }
}
