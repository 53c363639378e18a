/*
 * Keeps one list of Transponder objects as the backing list of an ArrayAdapter shown in
 * lstDatabaseEntries. reloadTransponders posts a Realm query through RealmManager.instance, and
 * the results are copied into that list on the UI thread before the adapter is told to redraw. A
 * tap builds an EntryEditDialog for the tapped record and keeps it in editDialog, so that a later
 * photo result can reach it. The dialog is given reloadTransponders as its callback.
 */
package com.bellavex.petscan.chipreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored transponders. A tap edits the stored record in EntryEditDialog, which asks this
 * screen for a photo under request code 1752; the list is shown again after a save.
 */
public class DatabaseActivity extends AppCompatActivity {
    /**
     * The adapter was built on this very list object, so it must be refilled in place; assigning a
     * new list would leave the adapter showing the old contents.
     */
    private final List<Transponder> transponders = new ArrayList<>();
    private ArrayAdapter<Transponder> adapter;
    /**
     * Replaced on every tap and never cleared, so a photo result always goes to the most recently
     * opened dialog; results arriving before any tap are dropped.
     */
    private EntryEditDialog editDialog;

    private void onEntryClick(int position) {
        editDialog = new EntryEditDialog(this, transponders.get(position), this::reloadTransponders);
        editDialog.getDialog().show();
    }

    private void showTransponders(List<Transponder> stored) {
        transponders.clear();
        transponders.addAll(stored);
        adapter.notifyDataSetChanged();
    }

    private void loadTransponders() {
        List<Transponder> stored = RealmManager.instance.realm.where(Transponder.class).findAll();
        // The Realm results are passed on as they are; only the copy into the adapter's list and
        // the redraw run on the UI thread.
        runOnUiThread(() -> showTransponders(stored));
    }

    private void reloadTransponders() {
        RealmManager.instance.post(this::loadTransponders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, transponders);
        ListView list = findViewById(R.id.lstDatabaseEntries);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));

        // Runs after the adapter exists, because showTransponders calls notifyDataSetChanged on
        // it.
        reloadTransponders();
    }

    /**
     * A camera capture brings a small bitmap in the "data" extra, a picked image its URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1752 && resultCode == RESULT_OK && editDialog != null) {
            Uri photoUri = intent.getData();
            // A URI wins over the extra: a picked image is read through
            // ImageUtils.loadRotatedThumbnail, otherwise the "data" bitmap is used, and with
            // neither the dialog is left unchanged.
            Bitmap photo = photoUri != null ? ImageUtils.loadRotatedThumbnail(this, photoUri)
                    : intent.getExtras() != null ? (Bitmap) intent.getExtras().get("data") : null;
            if (photo != null)
                editDialog.setPhoto(photo);
        }
    }
}
