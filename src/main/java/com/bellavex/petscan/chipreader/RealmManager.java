/*
 * Opens the app's Realm database on the thread that creates the manager and offers post for
 * running later work on that thread in order. The constructor queues openRealm and then logCounts
 * on the same Handler, so realm is set before those counts are read or any later posted task runs;
 * realm is null until the first task has run.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmQuery;
import io.realm.RealmSchema;
import model.ScanRecord;

class RealmManager {

    static RealmManager instance;

    /**
     * The no-argument Handler binds to the creating thread's Looper, so the manager must be
     * created on a thread that has one.
     */
    private Handler handler = new Handler();

    protected Realm realm;

    RealmManager(Context context) {
        handler.post(() -> openRealm(context));
        post(() -> logCounts());
    }

    private void openRealm(Context context) {
        Realm.init(context);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("petscan.realm")
                .schemaVersion(2)
                .migration(new MigrationListener())
                .allowWritesOnUiThread(true)
                .build();
        // Registering it as default makes Realm.getDefaultInstance() open this same file with this
        // schema version and migration.
        Realm.setDefaultConfiguration(realmConfig);
        realm = Realm.getInstance(realmConfig);
    }

    private void logCounts() {
        RealmQuery<Transponder> transponderQuery = realm.where(Transponder.class);
        RealmQuery<ScanRecord> scanQuery = realm.where(ScanRecord.class);
        Log.i("V8M", String.format("%d transponders, %d scans", transponderQuery.count(), scanQuery.count()));
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    static class ScanResult {
        ScanRecord record;
        ChipData contact;
    }

    /**
     * Runs when the stored file has a schema version below 2; only files at version 1 get the
     * required String field temperature added to Scan.
     */
    private static class MigrationListener implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();
            // Schema version 1 has no temperature field on scans
            if (oldVersion == 1) {
                schema.get("Scan").addField("temperature", String.class, FieldAttribute.REQUIRED);
            }
        }
    }
}
