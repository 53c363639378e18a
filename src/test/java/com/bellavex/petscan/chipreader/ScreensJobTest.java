/*
 * Drives the history, map, result and database screens through Robolectric against scans stored
 * before each screen is built. It checks what each screen shows and what it writes back to the
 * Realm store. Each test seeds records with storeScan or a direct Realm insert, builds an activity
 * with setup, then calls AppHost.idle or AppHost.await so posted work finishes before views are
 * read. Screens reached by a click are built from the intent the previous activity started, since
 * Robolectric records that intent rather than launching it.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.AppHost;
import model.ScanRecord;

/** The history, map, database and result screens over stored scans. */
public class ScreensJobTest extends AppRun {

    /**
     * The id in its displayed form: a three-digit country code, a space, then a twelve-digit
     * number. The map test expects the two parts to be shown apart, as 985 and 000123456789.
     */
    private static final String ID = "985 000123456789";

    /** A media store whose image is gone: its query finds no row. */
    public static class GoneImages extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns an empty cursor with the requested columns, so a lookup of the picked image
         * finds no row. The result screen test then expects the stored photo data to stay empty.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The map of a map screen, once its fragment hands it over. */
    private static GoogleMap map(Activity maps) {
        // A one-slot array lets the callback lambda hand the map out, since a lambda can only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) maps).getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment)).getMapAsync(m -> map[0] = m);
        // Idling lets a callback posted to the main thread run before the slot is read; if it has
        // not run, null is returned.
        AppHost.idle();
        return map[0];
    }

    private static Intent photoResult() {
        // An 8 by 8 bitmap under the data extra, the shape of a camera thumbnail result, so a
        // photo reaches the screens without a camera.
        return new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private static HistoryActivity openHistory() {
        // setup takes the activity through create, start and resume, and idling then runs the work
        // it posted while starting.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        AppHost.idle();
        return history;
    }

    private static RecyclerView rows(HistoryActivity history) {
        return history.findViewById(R.id.rcvHistoryRecords);
    }

    private static String row(HistoryActivity history, int position, int view) {
        // Indexes laid-out children, not adapter positions, so it finds the right row only while
        // every row is laid out.
        return ((TextView) rows(history).getChildAt(position).findViewById(view)).getText().toString();
    }

    @Test
    public void historyListsSearchesAndExportsStoredScans() throws Exception {
        // The first scan has a temperature and a location, the second neither, so the two rows
        // show the two alpha values of the GPS icon.
        storeScan(FDXB, ID, "37.5", 52.37, 4.89);
        storeScan(HDX, "985 000000000042", "", -1, -1);
        RealmManager.instance = new RealmManager(RuntimeEnvironment.getApplication());
        HistoryActivity history = openHistory();

        assertEquals(2, rows(history).getAdapter().getItemCount());
        // Rows are expected in storage order. The title joins the type name and id with a bullet,
        // and the date line ends with the temperature as 37.5°c.
        assertEquals("FDXB \u2022 " + ID, row(history, 0, R.id.lblHistoryRecordTitle));
        assertTrue(row(history, 0, R.id.lblHistoryRecordDate).endsWith(" \u2022 37.5\u00b0c"));
        // Full alpha marks the row that has a location, zero alpha the row without one.
        assertEquals(1f, rows(history).getChildAt(0).findViewById(R.id.imgHistoryRecordGps).getAlpha(), 0);
        assertEquals(0f, rows(history).getChildAt(1).findViewById(R.id.imgHistoryRecordGps).getAlpha(), 0);

        // Clicking the row without a location is expected to show a dialog with the no-GPS message
        // instead of starting the map.
        rows(history).getChildAt(1).performClick();
        assertEquals(history.getString(R.string.issue_gps_scan_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Toolbar toolbar = history.findViewById(R.id.toolbarHistory);
        ((SearchView) toolbar.getMenu().findItem(R.id.mnuHistorySearch).getActionView()).setQuery("0042", false);
        // Filtering can finish after setQuery returns, so the test polls for up to five seconds
        // until only the 0042 record is left.
        assertTrue(AppHost.await(() -> rows(history).getAdapter().getItemCount() == 1, 5000));

        // The export is expected to start a chooser wrapping a send intent whose stream comes
        // through the app's file provider.
        history.findViewById(R.id.fabHistoryExport).performClick();
        Intent chooser = shadowOf(history).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.bellavex.petscan.chipreader.fileprovider",
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The first listed file is read, so the export must be the only file in that directory.
        File[] exports = history.getExternalFilesDir(null).listFiles();
        List<String> lines = Files.readAllLines(exports[0].toPath());
        assertEquals("Type;ID;Date;GPS latitude;GPS longitude", lines.get(0));
        // Three lines, a header plus one per record, show that the export covers both records and
        // not only the one the search left visible.
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).startsWith("FDXB;" + ID + ";"));
    }

    @Test
    public void historyRemovesTheRecordChosenInAFilteredListAndThenAll() throws Exception {
        storeScan(FDXB, ID, "", -1, -1);
        storeScan(HDX, "985 000000000042", "", -1, -1);
        // Three records, so that after one delete two remain to check which one went.
        storeScan(HDX, "985 000000000043", "", -1, -1);
        HistoryActivity history = openHistory();
        Toolbar toolbar = history.findViewById(R.id.toolbarHistory);
        ((SearchView) toolbar.getMenu().findItem(R.id.mnuHistorySearch).getActionView()).setQuery("0043", false);
        assertTrue(AppHost.await(() -> rows(history).getAdapter().getItemCount() == 1, 5000));

        // The delete menu item gives rows a delete icon; the icon of the single filtered row is
        // clicked.
        shadowOf(history).clickMenuItem(R.id.mnuHistoryDelete);
        AppHost.idle();
        rows(history).getChildAt(0).findViewById(R.id.imgHistoryRecordDelete).performClick();
        AppHost.idle();
        List<ScanRecord> left = realm().where(ScanRecord.class).findAll();
        // Two records remain and the one at index 1 is 0042, so the filtered record 0043 was
        // deleted, not the first one stored.
        assertEquals(2, left.size());
        assertEquals("985 000000000042", left.get(1).getTransponder().getId());

        shadowOf(history).clickMenuItem(R.id.mnuHistoryDeleteAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, realm().where(ScanRecord.class).count());
        assertEquals(0, rows(history).getAdapter().getItemCount());
    }

    @Test
    public void aScanWithALocationOpensItsMap() throws Exception {
        storeScan(FDXB, ID, "", 52.37, 4.89);
        HistoryActivity history = openHistory();
        // A row with a location starts the map screen, and that started intent is used to build
        // the map activity.
        rows(history).getChildAt(0).performClick();
        Intent mapIntent = shadowOf(history).getNextStartedActivity();

        Activity maps = Robolectric.buildActivity(TransponderMapsActivity.class, mapIntent).setup().get();
        AppHost.idle();
        // The id shown in the list is split on the map screen into type, country and number.
        assertEquals("FDXB", text(maps, R.id.xpdr_type_label));
        assertEquals("985", text(maps, R.id.xpdr_country_label));
        assertEquals("000123456789", text(maps, R.id.xpdr_id_text));
        GoogleMap map = map(maps);
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals(52.37, marker.getPosition().latitude, 1e-9);
        assertEquals(4.89, marker.getPosition().longitude, 1e-9);
        // The marker is titled with the scan.date extra that the history put into the intent, and
        // the camera is expected at zoom 17.
        assertEquals(mapIntent.getStringExtra("scan.date"), marker.getTitle());
        assertEquals(17.0f, map.getCamera().zoom, 0);

        // A record inserted into Realm with only a location and no transponder set becomes the
        // second row. Its map screen shows --- in place of an id.
        ScanRecord manual = new ScanRecord();
        manual.setTemperature("");
        manual.setLatitude(48.85);
        manual.setLongitude(2.35);
        realm().executeTransaction(db -> db.insert(manual));
        HistoryActivity withManual = openHistory();
        rows(withManual).getChildAt(1).performClick();
        Activity manualMap = Robolectric.buildActivity(TransponderMapsActivity.class, shadowOf(withManual).getNextStartedActivity()).setup().get();
        AppHost.idle();
        assertEquals("---", text(manualMap, R.id.xpdr_id_text));

        // Started without an intent, the map screen is expected to place no marker.
        assertTrue(map(Robolectric.buildActivity(TransponderMapsActivity.class).setup().get()).getMarkers().isEmpty());
    }

    @Test
    public void resultScreenStoresTheInfoFieldsAndPhoto() throws Exception {
        storeScan(FDXB, ID, "", -1, -1);
        // The extras describe the transponder already stored under ID, and the type is passed as a
        // byte.
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class)
                .putExtra("transponder.type", (byte) FDXB)
                .putExtra("transponder.country", "985")
                .putExtra("transponder.id", "000123456789")
                .putExtra("temperature", "");
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class, scan).setup().get();
        AppHost.idle();
        int[] fields = {R.id.info_item_one_value, R.id.info_item_two_value, R.id.info_item_three_value,
                R.id.info_item_four_value, R.id.info_item_five_value};
        // The first click makes the five fields editable and the second saves them.
        screen.findViewById(R.id.info_edit_button).performClick();
        for (int i = 0; i < fields.length; i++)
            ((EditText) screen.findViewById(fields[i])).setText("info " + i);
        screen.findViewById(R.id.info_edit_button).performClick();

        // The photo view first requests a permission; once it is allowed, the screen starts an
        // activity for a result that the test answers.
        screen.findViewById(R.id.xpdr_photo_view).performClick();
        AppHost.answerPermissions(screen, true);
        Robolectric.setupContentProvider(GoneImages.class, "gone.images");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gone.images/1")));
        AppHost.idle();
        assertEquals(0, stored(ID).getData().length);
        screen.findViewById(R.id.xpdr_photo_view).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, photoResult());
        AppHost.idle();

        Transponder stored = stored(ID);
        // Field one is stored as the region and field five as the code.
        assertEquals("info 0", stored.getRegion());
        assertEquals("info 4", stored.getCode());
        assertTrue(stored.getData().length > 0);
        ScanResultActivity reopened = Robolectric.buildActivity(ScanResultActivity.class, scan).setup().get();
        AppHost.idle();
        // Rebuilding the screen from the same intent shows field four's saved text again.
        assertEquals("info 3", text(reopened, R.id.info_item_four_value));
    }

    @Test
    public void resultScreenSaysWhenTheChipHoldsNoContact() {
        // With both flags false, the contact-not-saved text is expected at once.
        Intent noContact = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class)
                .putExtra("result.waitForContact", false)
                .putExtra("result.hasContact", false);
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class, noContact).setup().get();
        AppHost.idle();
        assertEquals(screen.getString(R.string.contact_not_saved), text(screen, R.id.scanresult_text));
    }

    @Test
    public void databaseScreenEditsAStoredTransponder() throws Exception {
        storeScan(FDXB, ID, "", -1, -1);
        ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class).setup();
        DatabaseActivity database = controller.get();
        AppHost.idle();
        ListView list = database.findViewById(R.id.lstDatabaseEntries);
        // Entries read as the type, a colon, then the id.
        assertEquals("FDXB: " + ID, list.getAdapter().getItem(0).toString());

        shadowOf(list).performItemClick(0);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // edtEntryEditType shows the id. The asserts below check that edtEntryEditId is stored as
        // the serial and edtEntryEditCountry as the region.
        assertEquals(ID, ((EditText) dialog.findViewById(R.id.edtEntryEditType)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtEntryEditId)).setText("SN-77");
        ((EditText) dialog.findViewById(R.id.edtEntryEditCountry)).setText("North");
        dialog.findViewById(R.id.imgEntryEditPhoto).performClick();
        // The photo result goes to the activity, while the dialog stays open until its positive
        // button saves.
        shadowOf(database).receiveResult(shadowOf(database).getNextStartedActivityForResult().intent, Activity.RESULT_OK, photoResult());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Transponder stored = stored(ID);
        assertEquals("SN-77", stored.getSerial());
        assertEquals("North", stored.getRegion());
        assertTrue(stored.getData().length > 0);
        // Reopening the entry shows the saved serial, so the edit reached the stored transponder.
        shadowOf(list).performItemClick(0);
        AppHost.idle();
        assertEquals("SN-77", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtEntryEditId)).getText().toString());
    }
}
