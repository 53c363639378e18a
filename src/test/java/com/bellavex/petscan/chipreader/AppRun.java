/*
 * Base for the app-level tests. Before each test it registers sounds through AppHost and pairs a
 * reader under ADDRESS, and after each test it ends the application's readerConnection if it is
 * still linked, so no link carries into the next test. Subclasses start MainActivity with startApp
 * or startConnected, which also set main for their later pause, resume and recreate calls. They
 * seed Realm with storeScan and wait for launched screens with started.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.ChipReaderStandIn;
import io.realm.Realm;
import model.ScanRecord;

/**
 * The app started as a user starts it, with the chip reader stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AppRun {
    static final String ADDRESS = "00:80:25:4A:10:01";
    /**
     * Types are kept as enum ordinals, the form that storeScan and the intent extras take.
     */
    static final int FDXB = Transponder.TransponderType.FDXB.ordinal();
    static final int HDX = Transponder.TransponderType.HDX.ordinal();

    ChipReaderStandIn reader;
    ActivityController<MainActivity> main;

    @Before
    public void pairReader() {
        AppHost.registerSounds();
        reader = new ChipReaderStandIn("V8BT", ADDRESS, "V8BT 18.4");
        reader.pair();
    }

    @After
    public void dropLink() {
        V8mApplication app = (V8mApplication) RuntimeEnvironment.getApplication();
        if (app.readerConnection.isConnected()) app.readerConnection.disconnect();
    }

    @SuppressWarnings("unchecked")
    MainActivity startApp(boolean allowPermissions) throws Exception {
        // The cast passes through ActivityController<?> and is unchecked, which the annotation
        // above silences.
        main = (ActivityController<MainActivity>) (ActivityController<?>) AppHost.launch();
        AppHost.answerPermissions(main.get(), allowPermissions);
        return main.get();
    }

    /** Started with the reader's address saved, so that the app links to it after its BLE search. */
    MainActivity startConnected() throws Exception {
        new DeviceSettings(RuntimeEnvironment.getApplication()).setDeviceMac(ADDRESS);
        MainActivity activity = startApp(true);
        // A non-empty battery label is the sign of a working link; not seeing it within 30 s fails
        // the test.
        assertTrue("connected", AppHost.await(() -> text(activity, R.id.battery_label).length() > 0, 30000));
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Realm realm() {
        return RealmManager.instance.realm;
    }

    /** A scan stored as MainActivity stores one; -1 for no location. */
    static ScanRecord storeScan(int type, String id, String temperature, double latitude, double longitude) {
        // Pending main-thread work is run first, so the insert follows whatever the app had
        // queued. For example, storeScan(FDXB, id, "37.5", -1, -1) stores a scan with no location.
        AppHost.idle();
        Transponder transponder = new Transponder();
        transponder.setType((byte) type);
        transponder.setId(id);
        ScanRecord record = new ScanRecord();
        record.setTransponder(transponder);
        record.setTemperature(temperature);
        record.setLatitude(latitude);
        record.setLongitude(longitude);
        realm().executeTransaction(db -> db.insert(record));
        return record;
    }

    static Transponder stored(String id) {
        // Null when no transponder has that id, as findFirst is used.
        return realm().where(Transponder.class).equalTo("id", id).findFirst();
    }

    /**
     * getNextStartedActivity removes each intent from the application's queue, so intents drained
     * but not yet matched are kept here for later calls.
     */
    private final List<Intent> startedIntents = new ArrayList<>();

    /** The first activity of that type, and with that extra, that the app starts, waited for. */
    Intent started(Class<?> type, String extra, boolean value) throws InterruptedException {
        // A one-element array lets the polling lambda hand its match out.
        Intent[] found = new Intent[1];
        AppHost.await(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                startedIntents.add(intent);
            for (Intent intent : startedIntents)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()) && intent.getBooleanExtra(extra, value) == value)
                    found[0] = intent;
            // remove(null) returns false while nothing has matched, which keeps await polling; a
            // match is removed, so the next call cannot return it again.
            return startedIntents.remove(found[0]);
        }, 30000);
        // await's own result is ignored; this assertion reports the timeout.
        assertTrue("started " + type.getSimpleName(), found[0] != null);
        return found[0];
    }

    Intent started(Class<?> type) throws InterruptedException {
        // Unless an intent carries a boolean extra under this name, the default true matches, so
        // the class alone decides.
        return started(type, "", true);
    }

    /** The result screen as a scan opens it, before the contact arrives. */
    Intent startedScan() throws InterruptedException {
        // The scan launch and the later contact launch open the same screen; result.waitForContact
        // set to true picks out the first.
        return started(ScanResultActivity.class, "result.waitForContact", true);
    }
}
