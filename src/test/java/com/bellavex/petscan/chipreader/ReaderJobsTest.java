/*
 * Runs whole user tasks through MainActivity and ScanResultActivity against the paired reader.
 * These cover the link, connection failures, scans started from either side, contact reads and
 * writes, firmware update, battery, location and recreation. Each test sets reader fields such as
 * chip, memory, switchedOff, outOfRange, socketsFail, microAppCurrent and batteryPercent, then
 * watches text views, dialogs, Realm records and launched intents. A result screen is built by
 * hand from the intent that started returns, because Robolectric only records started activities.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;
import host.ChipReaderStandIn.Chip;
import model.ScanRecord;

public class ReaderJobsTest extends AppRun {

    /**
     * Shared expected contact; chip hands each chip its own clone, so a chip whose contact is
     * rewritten leaves this array intact for the comparisons below.
     */
    private static final byte[] CONTACT = ChipData.encode("+441234567890", "JANE DOE");

    private static Chip chip(int type, long id, Double temperature) {
        // Every test chip gets 985 as its second argument, which appears as the 985 prefix in
        // stored ids.
        return new Chip(type, 985, id, temperature, CONTACT.clone());
    }

    private static List<ScanRecord> scans() {
        return realm().where(ScanRecord.class).findAll();
    }

    @Test
    public void connectsOnceBluetoothIsOnShowsVersionAndDisconnectsOnTap() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the app asks for Bluetooth to be enabled; the test turns the
        // adapter on and returns RESULT_OK to that request by hand.
        shadowOf(adapter).setEnabled(false);
        new DeviceSettings(RuntimeEnvironment.getApplication()).setDeviceMac(ADDRESS);
        MainActivity activity = startApp(true);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);

        assertTrue(AppHost.await(() -> text(activity, R.id.battery_label).length() > 0, 30000));
        assertEquals("Version: V8BT 18.4", text(activity, R.id.version_label).trim());
        assertEquals("Connected", text(activity, R.id.reader_text));
        // The second and third frames the app sends are the single bytes 0x07 and 0x04.
        assertArrayEquals(new byte[]{0x07}, reader.frames.get(1));
        assertArrayEquals(new byte[]{0x04}, reader.frames.get(2));
        assertEquals(ADDRESS, new DeviceSettings(activity).getDeviceMac());

        // With the link up, the reader button disconnects.
        activity.findViewById(R.id.reader_button).performClick();
        assertTrue(AppHost.await(() -> text(activity, R.id.reader_text).equals("Disconnected"), 5000));
    }

    @Test
    public void aReaderThatRefusesTheLinkIsReportedInADialog() throws Exception {
        // When the reader refuses the link, the app shows a Connection failed dialog, reads
        // Disconnected and clears the saved address.
        reader.switchedOff = true;
        new DeviceSettings(RuntimeEnvironment.getApplication()).setDeviceMac(ADDRESS);
        MainActivity activity = startApp(true);
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null, 30000));
        assertEquals("Connection failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Disconnected", text(activity, R.id.reader_text));
        assertEquals("", new DeviceSettings(activity).getDeviceMac());
    }

    @Test
    public void aReaderOutOfRangeIsClosedAndAFailedSocketIsReported() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run; the finally
        // block restores the previous handler for the following tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity activity = startConnected();
            reader.outOfRange = true;
            assertTrue(AppHost.await(() -> text(activity, R.id.reader_text).equals("Disconnected"), 10000));
            // Beyond the status text, the app also closes the reader's socket.
            assertTrue(AppHost.await(() -> !reader.socket.isConnected(), 2000));

            reader.socketsFail = true;
            // Clearing the dialogs means that the latest dialog can only come from the new
            // attempt.
            ShadowDialog.reset();
            activity.findViewById(R.id.reader_button).performClick();
            assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null, 30000));
            assertEquals("Cannot initiate connection", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Waiting on a condition that is never true simply passes 500 ms, so late crashes on
            // other threads are collected before the check.
            AppHost.await(() -> false, 500);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void scanIsStoredAndShownOnTheResultScreen() throws Exception {
        reader.chip = chip(HDX, 123456789L, null);
        MainActivity activity = startConnected();
        activity.findViewById(R.id.scan_button).performClick();
        Intent result = startedScan();
        // The launch extra holds only the number, while the stored id keeps the prefix and the
        // space.
        assertEquals("000123456789", result.getStringExtra("transponder.id"));
        assertEquals("985 000123456789", scans().get(0).getTransponder().getId());

        activity.findViewById(R.id.scan_button).performClick();
        startedScan();
        assertEquals(2, scans().size());
        // Scanning the same chip twice gives two ScanRecords but a single Transponder.
        assertEquals(1, realm().where(Transponder.class).count());

        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class, result).setup().get();
        AppHost.idle();
        assertEquals("HDX", text(screen, R.id.xpdr_type_label));
        assertEquals("985", text(screen, R.id.xpdr_country_label));
        assertEquals("000123456789", text(screen, R.id.xpdr_id_label));
    }

    @Test
    public void noChipMeansAFailedScanShownOnAnOpenResultScreen() throws Exception {
        MainActivity activity = startConnected();
        // The failure sound outlasts the 800 ms animations that Robolectric runs with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.bounce), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The result screen is open before the scan, built with nothing but a type extra.
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class,
                new Intent(activity, ScanResultActivity.class).putExtra("transponder.type", (byte) FDXB)).setup().get();
        // Pausing main leaves MainActivity out of the foreground, yet the failure still reaches
        // the open screen.
        main.pause();
        activity.findViewById(R.id.scan_button).performClick();
        assertTrue(AppHost.await(() -> text(screen, R.id.scanresult_text).equals("Scan failed"), 10000));
        assertTrue(scans().isEmpty());

        // failureSound is private, so it is read by reflection.
        Field failureSound = ScanResultActivity.class.getDeclaredField("failureSound");
        failureSound.setAccessible(true);
        MediaPlayer sound = (MediaPlayer) failureSound.get(screen);
        // EMULATE makes the shadow player follow device state rules instead of ignoring calls made
        // in a wrong state.
        shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second failure is sent as the broadcast the screen listens to; the sound must be
        // playing afterwards, even though the first play lasts 2000 ms.
        activity.sendBroadcast(new Intent("com.bellavex.petscan.v8m.scanresult.broadcast.event").putExtra("scanresult.event", "event.scan.failed"));
        AppHost.idle();
        assertTrue(sound.isPlaying());
    }

    @Test
    public void contactOfAnFdxbChipReachesTheResultScreen() throws Exception {
        reader.chip = chip(FDXB, 250000000001L, 37.5);
        MainActivity activity = startConnected();
        activity.findViewById(R.id.scan_button).performClick();
        Intent scan = startedScan();
        // Temperature travels as a string extra.
        assertEquals("37.5", scan.getStringExtra("temperature"));
        ActivityController<ScanResultActivity> screen = Robolectric.buildActivity(ScanResultActivity.class, scan).setup();

        // The contact arrives as a second launch with result.waitForContact false. Because the
        // screen is singleTop, it goes to the open screen through onNewIntent, which
        // screen.newIntent reproduces.
        Intent contact = started(ScanResultActivity.class, "result.waitForContact", false);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager()
                .getActivityInfo(contact.getComponent(), 0).launchMode);
        screen.newIntent(contact);
        AppHost.idle();
        assertEquals("JANE DOE", text(screen.get(), R.id.contact_name_value));
        assertEquals("+441234567890", text(screen.get(), R.id.contact_phone_value));
        assertEquals("Temperature: 37.5\u00b0c", text(screen.get(), R.id.xpdr_temperature_label));
    }

    @Test
    public void contactIsWrittenToTheChipAfterAFreshScan() throws Exception {
        reader.chip = chip(FDXB, 123456789L, null);
        MainActivity activity = startConnected();
        activity.findViewById(R.id.scan_button).performClick();
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class, startedScan()).setup().get();
        // Lets the app run for 3 s after the scan before the chip on the reader is swapped.
        AppHost.await(() -> false, 3000);
        Chip scanned = reader.chip;

        // A chip with a different id makes the write fail with wrong_contact_id; the name field is
        // cleared, and the chip's contact stays as it was.
        reader.chip = chip(FDXB, 555L, null);
        writeContact(screen, "ANNA", "+3100");
        assertTrue(AppHost.await(() -> text(screen, R.id.scanresult_text).equals(screen.getString(R.string.wrong_contact_id)), 10000));
        assertEquals("", text(screen, R.id.contact_name_value));
        assertArrayEquals(CONTACT, reader.chip.contact);

        // With the scanned chip back in place, the write succeeds, and the contact decoded from
        // the chip holds the entered name and phone.
        reader.chip = scanned;
        writeContact(screen, "MAX", "+3161234");
        assertTrue(AppHost.await(() -> text(screen, R.id.scanresult_text).equals(screen.getString(R.string.success_write_xpdr)), 10000));
        ChipData written = ChipData.decode(reader.chip.contact.clone());
        assertEquals("MAX", written.textId.trim());
        assertEquals("+3161234", written.numericId.trim());

        reader.chip = chip(FDXB, 555L, null);
        // This screen is opened from extras alone, for id 555, and the write to the chip with that
        // id succeeds.
        ScanResultActivity unstored = Robolectric.buildActivity(ScanResultActivity.class, new Intent(activity, ScanResultActivity.class)
                .putExtra("transponder.type", (byte) FDXB).putExtra("transponder.country", "985")
                .putExtra("transponder.id", "000000000555")).setup().get();
        AppHost.idle();
        writeContact(unstored, "LUNA", "+3162");
        assertTrue(AppHost.await(() -> text(unstored, R.id.scanresult_text).equals(screen.getString(R.string.success_write_xpdr)), 10000));
    }

    private static void writeContact(ScanResultActivity screen, String name, String phone) {
        // The first press of the edit button opens the fields and the second submits them; the
        // write then goes ahead once the positive button of the latest dialog is pressed.
        screen.findViewById(R.id.contact_edit_button).performClick();
        ((EditText) screen.findViewById(R.id.contact_name_value)).setText(name);
        ((EditText) screen.findViewById(R.id.contact_phone_value)).setText(phone);
        screen.findViewById(R.id.contact_edit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scansStartedOnTheReaderAndItsMemoryAreStored() throws Exception {
        MainActivity activity = startConnected();
        // A scan started on the reader itself shows Scanning… without the app having asked for it.
        reader.scanStartedOnReader();
        assertTrue(AppHost.await(() -> text(activity, R.id.scan_text).equals("Scanning…"), 5000));
        reader.chip = chip(FDXB, 42L, 38.0);
        reader.sendAsciiScan();
        // The ASCII scan of id 42 arrives zero-padded to twelve digits.
        assertEquals("000000000042", startedScan().getStringExtra("transponder.id"));
        // The contact name extra is trimmed, since it comes padded.
        assertEquals("JANE DOE", started(ScanResultActivity.class, "result.waitForContact", false).getStringExtra("contact.name").trim());

        reader.memory.add(chip(FDXB, 7L, null));
        reader.memory.add(chip(HDX, 8L, null));
        // Exporting memory opens HistoryActivity and stores both memory records after the earlier
        // scan, giving 3 scans; the last is the HDX chip with id 8.
        reader.exportMemory();
        started(HistoryActivity.class);
        assertEquals(3, scans().size());
        assertEquals("985 000000000008", scans().get(2).getTransponder().getId());
    }

    @Test
    public void outdatedReaderGetsTheBundledFirmware() throws Exception {
        reader.microAppCurrent = false;
        startConnected();
        assertTrue(reader.microAppCurrent);
        // On connect the outdated reader gets the bundled v15_5u3 image; the progress dialog ends
        // at Slice 3/3, and the bytes received equal that raw resource.
        assertEquals("Slice 3/3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        InputStream image = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.v15_5u3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.transferTo(bytes);
        assertArrayEquals(bytes.toByteArray(), reader.firmware.toByteArray());
    }

    @Test
    public void batteryLevelReachesTheMainScreen() throws Exception {
        reader.batteryPercent = 100;
        // A level of 100 is shown as 100%.
        assertEquals("100%", text(startConnected(), R.id.battery_label));
    }

    private static Location fix(long time) {
        // Fixed coordinates with an accuracy of 12 and the given wall-clock time; the elapsed
        // realtime is always now.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setAccuracy(12);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void aFreshLocationIsStoredWithTheScan() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        reader.chip = chip(HDX, 5L, null);
        MainActivity activity = startConnected();
        // A fix six minutes old is not used: the scan stores -1 as latitude.
        shadowOf(locations).simulateLocation(fix(System.currentTimeMillis() - 6 * 60 * 1000));
        AppHost.idle();
        activity.findViewById(R.id.scan_button).performClick();
        startedScan();
        assertEquals(-1, scans().get(0).getLatitude(), 0);

        // The main looper is moved on 61 s before the current fix is sent, and the next scan then
        // stores its coordinates and accuracy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(locations).simulateLocation(fix(System.currentTimeMillis()));
        AppHost.idle();
        activity.findViewById(R.id.scan_button).performClick();
        startedScan();
        assertEquals(52.37, scans().get(1).getLatitude(), 1e-9);
        assertEquals(4.89, scans().get(1).getLongitude(), 1e-9);
        assertEquals(12, scans().get(1).getAccuracy());

        // Pausing removes every location listener; after resume and recreate the new activity
        // listens again, as the third stored scan shows.
        main.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        MainActivity recreated = main.resume().recreate().get();
        shadowOf(locations).simulateLocation(fix(System.currentTimeMillis()));
        AppHost.idle();
        recreated.findViewById(R.id.scan_button).performClick();
        startedScan();
        assertEquals(52.37, scans().get(2).getLatitude(), 1e-9);
    }

    @Test
    public void mainScreenKeepsItsStateWhenRecreated() throws Exception {
        MainActivity before = startConnected();
        String battery = text(before, R.id.battery_label);
        // Recreation gives a new instance that keeps the version, battery and Connected texts.
        MainActivity after = main.recreate().get();
        AppHost.idle();
        assertNotNull(after);
        assertTrue(after != before);
        assertEquals("Version: V8BT 18.4", text(after, R.id.version_label).trim());
        assertEquals(battery, text(after, R.id.battery_label));
        assertEquals("Connected", text(after, R.id.reader_text));
    }
}
