/*
 * Edits one transponder in a dialog. The constructor builds the form and posts loadRecord through
 * RealmManager, which keeps the managed object and fills the fields from a detached copy on the UI
 * thread. Pressing OK posts saveRecord, which compresses the current photo to PNG and writes the
 * form into the managed transponder inside one Realm transaction, then runs the caller's callback.
 * A photo passed to setPhoto is shown at once as a circle and, once a transponder is loaded,
 * stored straight away in its own transaction.
 */
package com.bellavex.petscan.chipreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;

class EntryEditDialog {
    private AlertDialog dialog;
    private ImageView photoView;
    /**
     * Full, uncropped bitmap last picked or loaded; the view shows only its circular crop, and
     * this bitmap is what gets compressed on save.
     */
    private Bitmap photo;
    private EditText idEdit;
    private EditText typeEdit;
    private EditText countryEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    /**
     * Managed Realm object being edited; it stays null until loadRecord runs, and both save paths
     * write into it.
     */
    private Transponder transponder;

    EntryEditDialog(Activity parent, Transponder tp, Runnable onSaveCallback) {
        Resources resources = parent.getResources();

        View v = View.inflate(parent, R.layout.dialog_entry_edit, null);
        // If inflation fails, every field stays null, including dialog, so getDialog returns null.
        if (v == null) return;

        photoView = v.findViewById(R.id.imgEntryEditPhoto);
        MainActivity.setElevationCompat(photoView, 60);
        photoView.setOnClickListener((view) -> pickImage(resources, parent, view));

        TextView idLabel = v.findViewById(R.id.lblEntryEditId);
        idLabel.setTypeface(V8mApplication.robotoTypeface);

        TextView typeLabel = v.findViewById(R.id.lblEntryEditType);
        typeLabel.setTypeface(V8mApplication.robotoTypeface);

        TextView countryLabel = v.findViewById(R.id.lblEntryEditCountry);
        countryLabel.setTypeface(V8mApplication.robotoTypeface);

        TextView latitudeLabel = v.findViewById(R.id.lblEntryEditLatitude);
        latitudeLabel.setTypeface(V8mApplication.robotoTypeface);

        TextView longitudeLabel = v.findViewById(R.id.lblEntryEditLongitude);
        longitudeLabel.setTypeface(V8mApplication.robotoTypeface);

        typeEdit = v.findViewById(R.id.edtEntryEditType);
        idEdit = v.findViewById(R.id.edtEntryEditId);
        countryEdit = v.findViewById(R.id.edtEntryEditCountry);
        latitudeEdit = v.findViewById(R.id.edtEntryEditLatitude);
        longitudeEdit = v.findViewById(R.id.edtEntryEditLongitude);

        // Loading goes through RealmManager's post and the fields are filled afterwards via
        // runOnUiThread, so they may still be empty when the dialog first appears.
        RealmManager.instance.post(() -> loadRecord(tp, parent));

        // OK hands the save to onSaveClicked and closes the dialog; Cancel only dismisses, leaving
        // the record untouched.
        dialog = new AlertDialog.Builder(parent, R.style.AppTheme_DialogTheme).setView(v).setPositiveButton(android.R.string.ok, (d, i) -> onSaveClicked(onSaveCallback, d, i)).setNegativeButton(android.R.string.cancel, (d, i) -> dismissDialog(d, i)).create();
    }

    //region Private Methods
    private static void pickImage(Resources resources, Activity parent, View v) {
        Intent imageGalleryIntent = new Intent(Intent.ACTION_PICK);
        imageGalleryIntent.setType("image/*");
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(imageGalleryIntent, resources.getString(R.string.select_dialog_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageCaptureIntent});
        // Offers the gallery picker with camera capture as an extra choice; the result goes to the
        // parent Activity's result callback under request code 1752, not to this dialog.
        parent.startActivityForResult(chooser, 1752);
    }

    private void fillFields(Transponder entry) {
        // Field-to-view mapping as the code has it: typeEdit shows the id, idEdit the serial,
        // latitudeEdit the notes and longitudeEdit the code; saveFields reads them back in the
        // same pairing.
        typeEdit.setText(entry.getId());
        idEdit.setText(entry.getSerial());
        countryEdit.setText(entry.getRegion());
        latitudeEdit.setText(entry.getNotes());
        longitudeEdit.setText(entry.getCode());

        // A null or zero-length data array leaves both the image view and photo untouched.
        if (entry.getData() != null && entry.getData().length > 0) {
            photo = BitmapFactory.decodeByteArray(entry.getData(), 0, entry.getData().length);
            Bitmap circular = ImageUtils.cropToCircle(photo);
            photoView.setImageBitmap(circular);
        }
    }

    private void loadRecord(Transponder tp, Activity activity) {
        transponder = tp;

        if (transponder == null)
            return;

        // copyFromRealm gives an unmanaged copy that the UI thread can read, while the managed tp
        // stays in transponder for the later write.
        final Transponder entry = RealmManager.instance.realm.copyFromRealm(transponder);
        activity.runOnUiThread(() -> fillFields(entry));
    }

    private void saveFields(ByteArrayOutputStream stream, Realm realm) {
        // Nothing to store into without a transponder.
        if (transponder == null) return;
        // Without a photo the stream is empty, so the stored data is left as it was rather than
        // cleared.
        if (photo != null)
            transponder.setData(stream.toByteArray());
        transponder.setId(typeEdit.getText().toString());
        transponder.setSerial(idEdit.getText().toString());
        transponder.setRegion(countryEdit.getText().toString());
        transponder.setNotes(latitudeEdit.getText().toString());
        transponder.setCode(longitudeEdit.getText().toString());
    }

    private void saveRecord(Runnable onSave) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // PNG ignores the quality value of 100; it is lossless either way.
        if (photo != null) photo.compress(Bitmap.CompressFormat.PNG, 100, stream);

        RealmManager.instance.realm.executeTransaction((realm) -> saveFields(stream, realm));
        // The callback runs after the transaction has returned, on the thread that RealmManager's
        // post used, not necessarily the UI thread.
        if (onSave != null)
            onSave.run();
    }

    private void onSaveClicked(Runnable onSave, DialogInterface dialog, int i) {
        RealmManager.instance.post(() -> saveRecord(onSave));
        // Dismissal does not wait for the posted save to finish.
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private void saveImage(ByteArrayOutputStream stream, Realm realm) {
        transponder.setData(stream.toByteArray());
    }

    private void persistPhoto(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Writes only the image, in a transaction of its own, leaving the text fields as they are
        // in Realm.
        RealmManager.instance.realm.executeTransaction((realm) -> saveImage(stream, realm));
    }
    //endregion

    //region Internal Methods
    protected Dialog getDialog() {
        return dialog;
    }

    void setPhoto(Bitmap image) {
        // Kept so that a later OK also saves this image through saveFields.
        this.photo = image;
        Bitmap circular = ImageUtils.cropToCircle(image);
        photoView.setImageBitmap(circular);

        // With no transponder loaded yet, the photo is only shown here and is written by
        // saveFields when OK is pressed.
        if (transponder != null)
            RealmManager.instance.post(() -> persistPhoto(image));
    }
    //endregion
}
