/*
 * Shows stored scan records in a searchable list, opens a scan on a map, deletes one or all
 * records, and exports them as a CSV file to share. Three lists are shared: storedRecords holds
 * the managed Realm objects, records holds unmanaged copies in the same order, and filteredRecords
 * holds whichever of those copies the search currently shows, which is what the adapter binds.
 * Loading and deletes are posted to RealmManager, and the adapter is then notified on the UI
 * thread. Positions in records and storedRecords must stay aligned, so every removal takes the
 * same index out of both.
 */
package com.bellavex.petscan.chipreader;

import model.ScanRecord;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {
    //region Private Members
    private List<ScanRecord> records = new ArrayList<>();
    private List<ScanRecord> storedRecords = new ArrayList<>();
    /**
     * Holds the same objects as records, not copies of them, so indexOf on records can locate a
     * filtered entry.
     */
    private List<ScanRecord> filteredRecords = new ArrayList<>();
    private HistoryAdapter adapter = new HistoryAdapter();
    private FloatingActionButton fab;
    /**
     * When true, rows show their delete icon and row taps are ignored; it is switched off again
     * after each single delete.
     */
    private boolean deleteMode = false;
    //endregion

    class RecordViewHolder extends RecyclerView.ViewHolder {
        //region Private Members
        private ImageView deleteIcon;
        private TextView titleText;
        private TextView dateText;
        private ImageView signalIcon;
        private ImageView gpsIcon;
        //endregion

        //region Private Methods
        private void deleteStoredRecord(int pos, Realm realm) {
            // Must run inside a Realm write transaction, because Realm rejects deletes outside
            // one; pos here is an index into records and storedRecords.
            storedRecords.get(pos).deleteFromRealm();
        }

        private void deleteStoredRecordAt(int offset, Realm realm) {
            storedRecords.get(offset).deleteFromRealm();
        }

        private void finishRemove(int pos) {
            // Leaving delete mode also rebinds every row, which refreshes the position tags that
            // the removal shifted.
            adapter.notifyItemRemoved(pos);
            setDeleteMode(false);
        }

        private void removeRecord(final int pos) {
            // Equal sizes mean no search is narrowing the list, so a filtered position is also the
            // position in records and storedRecords.
            if (records.size() == filteredRecords.size()) {
                // The Realm delete runs before the list removals because it reads the managed
                // object from storedRecords at that index.
                RealmManager.instance.realm.executeTransaction(realm -> deleteStoredRecord(pos, realm));
                storedRecords.remove(pos);
                records.remove(pos);
            } else {
                // Example: records holds five, the search shows records[1] and records[3], and
                // delete is tapped on filtered position 1, so offset is 3; index 3 is deleted from
                // Realm and removed from storedRecords and records, and filtered position 1 is
                // removed below.
                int offset = records.indexOf(filteredRecords.get(pos));
                RealmManager.instance.realm.executeTransaction(realm -> deleteStoredRecordAt(offset, realm));
                storedRecords.remove(offset);
                records.remove(offset);
            }
            filteredRecords.remove(pos);
            runOnUiThread(() -> finishRemove(pos));
        }

        private void onDeleteClick(View v, View view) {
            if (deleteMode) {
                // The tag is the filtered position that bindRecord wrote on the row's item view.
                final int pos = (int) v.getTag();
                // Drops stale or bad tags; the removal itself is posted to RealmManager.
                if (pos >= 0 && pos < storedRecords.size()) {
                    RealmManager.instance.post(() -> removeRecord(pos));
                }
            }
        }

        private void dismissDialog(DialogInterface dialog, int i) {
            dialog.dismiss();
        }

        private void onItemClick(View v) {
            if (!deleteMode) {
                final ScanRecord record = filteredRecords.get((int) v.getTag());
                if (record != null) {
                    // Both coordinates at -1, or either one at -2, count as no location; a record
                    // with latitude -1 and longitude 30 still opens the map.
                    if (record.getLatitude() == -1 && record.getLongitude() == -1 || record.getLatitude() == -2 || record.getLongitude() == -2) {
                        new AlertDialog.Builder(HistoryActivity.this).setTitle(R.string.issue_gps_scan_title).setMessage(R.string.issue_gps_scan_message).setNeutralButton(android.R.string.cancel, (dialog, i) -> dismissDialog(dialog, i)).show();
                    } else {
                        final Intent mapIntent = new Intent(HistoryActivity.this, TransponderMapsActivity.class);
                        final Bundle extras = new Bundle();
                        // A manual scan has no transponder; the map shows "---" for its fields.
                        if (record.getTransponder() != null) {
                            extras.putString("xpdr.type", record.getTransponder().typeLabel());
                            extras.putString("xpdr.country", record.getTransponder().getPrefix());
                            extras.putString("xpdr.id", record.getTransponder().getNumber());
                        }
                        extras.putDouble("scan.latitude", record.getLatitude());
                        extras.putDouble("scan.longitude", record.getLongitude());
                        // Same date pattern as the list and the CSV, so the map shows the date as
                        // it appears here.
                        extras.putString("scan.date", DateFormat.format("yyyy-MM-dd HH:mm:ss", record.getDate()).toString());
                        mapIntent.putExtras(extras);
                        startActivity(mapIntent);
                    }
                }
            }
        }
        //endregion

        //region Constructor
        private RecordViewHolder(View v) {
            super(v);

            this.deleteIcon = v.findViewById(R.id.imgHistoryRecordDelete);
            this.deleteIcon.setOnClickListener((dView) -> onDeleteClick(v, dView));

            this.gpsIcon = v.findViewById(R.id.imgHistoryRecordGps);

            this.titleText = v.findViewById(R.id.lblHistoryRecordTitle);
            this.titleText.setTypeface(V8mApplication.robotoTypeface);

            this.dateText = v.findViewById(R.id.lblHistoryRecordDate);
            this.dateText.setTypeface(V8mApplication.robotoTypeface);

            this.signalIcon = v.findViewById(R.id.imgHistoryRecordSignal);

            // The tag read by the click handlers is set on each bind, since a holder is reused for
            // other positions.
            v.setOnClickListener((view) -> onItemClick(view));
        }
        //endregion
    }

    private class HistoryAdapter extends RecyclerView.Adapter implements Filterable {
        //region Private Members
        private Filter recordFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<ScanRecord> list = new ArrayList<>();
                // Only the query is lowercased; ids and formatted dates are matched as they are,
                // and an empty query matches every record because contains("") is true.
                final String filterString = constraint.toString().toLowerCase();
                for (ScanRecord record : records) {
                    // && binds tighter than ||, so a record without a transponder can still match
                    // by its date text.
                    if (record.getTransponder() != null && record.getTransponder().getId().contains(filterString) || DateFormat.format("yyyy-MM-dd HH:mm:ss", record.getDate()).toString().contains(filterString)) {
                        list.add(record);
                    }
                }
                filterResults.values = list;
                filterResults.count = list.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, as Filter delivers results there, and replaces the list
                // that the adapter and click handlers index into.
                filteredRecords = (List<ScanRecord>) results.values;
                notifyDataSetChanged();
            }
        };
        //endregion

        //region Override Methods (Adapter)
        @Override
        public int getItemCount() {
            return filteredRecords.size();
        }

        @Override
        public Filter getFilter() {
            return recordFilter;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bindRecord((RecordViewHolder) vh, position);
        }

        public void bindRecord(RecordViewHolder vh, int position) {
            ScanRecord record = filteredRecords.get(position);
            // Stores the filtered position for onItemClick and onDeleteClick; it goes stale after
            // removals until the rows are rebound.
            vh.itemView.setTag(position);

            if (deleteMode && vh.deleteIcon.getVisibility() != View.VISIBLE)
                vh.deleteIcon.setVisibility(View.VISIBLE);
            else if (!deleteMode && vh.deleteIcon.getVisibility() != View.GONE)
                vh.deleteIcon.setVisibility(View.GONE);

            // coordinates of -1 or -2 mark a scan without a usable location
            float alpha = record.getLatitude() == -1 && record.getLongitude() == -1 || record.getLatitude() == -2 || record.getLongitude() == -2 ? 0 : 1;
            // Alpha 0 hides the GPS and signal icons while keeping their space in the row, so
            // every row keeps the same layout.
            vh.gpsIcon.setAlpha(alpha);
            vh.signalIcon.setAlpha(alpha);

            vh.titleText.setText(record.getTransponder() == null ? getString(R.string.manual_scan_title) : String.format("%s \u2022 %s", record.getTransponder().typeLabel(), record.getTransponder().getId()));

            String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", record.getDate()).toString();
            // A temperature of "21.5" turns the second line into the date followed by " • 21.5°c";
            // an empty temperature leaves the date alone.
            if (!record.getTemperature().isEmpty())
                date += " \u2022 " + record.getTemperature() + "\u00b0c";

            vh.dateText.setText(date);
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.content_history_record, parent, false);
            return new RecordViewHolder(v);
        }
        //endregion
    }

    //region Private Methods
    private void exportCsv() {
        // The check is on all records, not on the search result; the export also ignores any
        // search.
        if (records.size() == 0) {
            Snackbar.make(fab, R.string.no_records_found, Snackbar.LENGTH_SHORT).show();
        } else {
            // build the CSV contents from the records
            StringBuilder contentBuilder = new StringBuilder("Type;ID;Date;GPS latitude;GPS longitude\n");
            for (ScanRecord record : records) {
                // Manual scans without a transponder are skipped, so a history of only manual
                // scans exports the header line alone; %f follows the default locale, so the
                // decimal separator can differ from device to device.
                if (record.getTransponder() != null)
                    contentBuilder.append(String.format(Locale.getDefault(), "%s;%s;%s;%f;%f\n", record.getTransponder().typeLabel(), record.getTransponder().getId(), DateFormat.format("yyyy-MM-dd HH:mm:ss", record.getDate()).toString(), record.getLatitude(), record.getLongitude()));
            }
            String contents = contentBuilder.toString();

            // save it to a file
            File file = new File(getExternalFilesDir(null), "export-" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()).toString() + ".csv");
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                // getBytes uses the platform default charset.
                os.write(contents.getBytes());
                os.flush();
                os.close();
            } catch (IOException ex) {
                // Closes the stream if it was opened, then reports the failure and stops before
                // any sharing.
                try {
                    if (os != null) os.close();
                } catch (IOException closeEx) {
                    // nothing more to release
                }
                Snackbar.make(fab, R.string.failed_prepare_file, Snackbar.LENGTH_SHORT).show();
                return;
            }
            // A file that cannot be made readable by all is treated as a failed export.
            if (!file.setReadable(true, false)) {
                Snackbar.make(fab, R.string.failed_prepare_file, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // share it with another application
            Intent open = new Intent(Intent.ACTION_VIEW);
            // getUriForFile needs a FileProvider declared for this authority string and throws
            // IllegalArgumentException if the file lies outside its configured paths.
            open.setDataAndType(FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file), "text/csv");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("vnd.android.cursor.dir/email");
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Intent chooser = Intent.createChooser(send, getString(R.string.open_export_file));
            // The chooser lists send targets and offers a nested chooser for viewing the file as
            // an extra entry.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{Intent.createChooser(open, getString(R.string.open))});
            startActivity(chooser);
        }
    }

    private void setDeleteMode(boolean value) {
        // An unchanged value does nothing; a change rebinds every row so the delete icons appear
        // or hide.
        if (deleteMode != value) {
            deleteMode = value;
            adapter.notifyDataSetChanged();
        }
    }

    private void onExportClick(View v) {
        exportCsv();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private static void clearRealm(Realm realm) {
        realm.delete(ScanRecord.class);
    }

    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    private void deleteAllRecords() {
        // The in-memory lists are cleared first, then every ScanRecord is deleted from Realm in
        // one transaction.
        records.clear();
        storedRecords.clear();
        filteredRecords.clear();
        RealmManager.instance.realm.executeTransaction((realm) -> clearRealm(realm));
        runOnUiThread(() -> notifyDataChanged());
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int i) {
        RealmManager.instance.post(() -> deleteAllRecords());
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void loadRecords() {
        RealmResults<ScanRecord> realmRecords = RealmManager.instance.realm.where(ScanRecord.class).findAll();
        if (realmRecords != null && realmRecords.size() > 0) {
            this.storedRecords.addAll(realmRecords);
            // Managed objects go into storedRecords for deletion, while records and
            // filteredRecords get unmanaged copies from the same results, so all three share one
            // order.
            this.records = RealmManager.instance.realm.copyFromRealm(realmRecords);
            this.filteredRecords.addAll(records);
        }
        // The adapter is notified even when nothing was found, so an empty list is also shown.
        runOnUiThread(() -> refreshAdapter());
    }

    private void reloadRecords() {
        // Clearing before posting the load keeps a repeated reload from appending duplicates.
        this.records.clear();
        this.storedRecords.clear();
        this.filteredRecords.clear();
        RealmManager.instance.post(() -> loadRecords());
    }
    //endregion

    //region Activity Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbarHistory);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fabHistoryExport);
        fab.setOnClickListener((v) -> onExportClick(v));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Setup the recyclerview
        RecyclerView recyclerView = findViewById(R.id.rcvHistoryRecords);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);

        // Called last, after the adapter is attached, so the posted load's notification reaches
        // it.
        reloadRecords();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_history, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.mnuHistorySearch).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Each keystroke refilters records from scratch; the results arrive through
                // publishResults.
                adapter.getFilter().filter(text);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves submit handling to SearchView itself.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.mnuHistoryDelete:
                // Only home returns true directly; the delete cases break and return whatever
                // super returns.
                setDeleteMode(!deleteMode);
                break;
            case R.id.mnuHistoryDeleteAll:
                // Cancel only dismisses; OK posts deleteAllRecords with no further confirmation.
                new AlertDialog.Builder(this).setTitle(R.string.delete_all).setMessage(R.string.delete_confirmation).setNegativeButton(android.R.string.cancel, (dialog, i) -> dismissDialog(dialog, i)).setPositiveButton(android.R.string.ok, (dialog, i) -> onDeleteAllConfirmed(dialog, i)).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
