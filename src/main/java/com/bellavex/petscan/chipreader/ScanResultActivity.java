/*
 * Shows one chip scan: its type, country, id and temperature from the launching intent, the stored
 * record for that chip, and a contact that can be written back to the chip. handleIntent reads
 * "result.waitForContact" to pick a mode. In scan mode it keeps the chip fields and posts
 * loadTransponderAndPopulate to RealmManager, which finds the record by "country id" and hops back
 * to the UI thread to fill the views. In contact mode it shows the contact that was read, or a
 * not-saved notice. A receiver that is live only between onResume and onPause reports scan start
 * and failure. Contact writes go through reader.writeContact, and info edits and photos go through
 * Realm transactions.
 */
package com.bellavex.petscan.chipreader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import base.BaseActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ScanResultActivity extends BaseActivity {

    private ImageView photoView;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView typeLabel;
    private TextView countryLabel;
    private TextView idLabel;
    private TextView temperatureLabel;
    private EditText contactNameInput;
    private EditText contactPhoneInput;
    private EditText infoInputOne;
    private EditText infoInputTwo;
    private EditText infoInputThree;
    private EditText infoInputFour;
    private EditText infoInputFive;
    private Button contactEditButton;
    private Button contactCancelButton;
    private Button infoEditButton;
    private Button infoCancelButton;
    /**
     * Set by handleIntent; setContactEditing reads it to decide whether the progress bar comes
     * back when editing ends.
     */
    private boolean waitingForScan = true;
    /**
     * Last confirmed contact values. They change only on a successful write or a received contact,
     * and they are restored into the inputs on cancel or on a failed write.
     */
    private String contactName;
    private String contactPhone;
    private MediaPlayer successSound;
    private MediaPlayer failureSound;
    /**
     * Chip fields copied from intent extras. Country and id are joined with one space into the
     * record key and the write label, so "250" and "123" give "250 123".
     */
    private String transponderType;
    private String transponderCountry;
    private String transponderId;
    private String temperature;
    /**
     * Snapshot of the five info inputs, taken on each press of the info button and used both to
     * persist and to revert.
     */
    private String savedInfoOne;
    private String savedInfoTwo;
    private String savedInfoThree;
    private String savedInfoFour;
    private String savedInfoFive;
    private ReaderConnection reader;
    private boolean contactEditing = false;
    private boolean infoEditing = false;
    /**
     * Realm record for the current chip. It is null when no record matched or when
     * loadTransponderAndPopulate has not yet run.
     */
    private Transponder transponder;

    /**
     * Acts on the "scanresult.event" extra, not on the intent action, and handles only two keys;
     * any other key is logged and ignored.
     */
    private final BroadcastReceiver scanEventReceiver = new BroadcastReceiver() {
        // Resets the translation and alpha that an earlier failure or result animation left on the
        // status text.
        private void showScanStarted(Context context) {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setTextColor(context
                    .getResources()
                    .getColor(android.R.color.primary_text_light));
            statusText.setTranslationX(0);
            statusText.setAlpha(1.0f);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.scanning);
        }

        private void hideProgressBar() {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setAlpha(1.0f);
        }

        // Fades the bar out over 800 ms and then hides it with alpha back at 1.0. The status text
        // slides left by the bar's width at the same time, so it takes the bar's place.
        private void showScanFailed(Context context) {
            statusText.setText(R.string.scan_failed);
            statusText.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
            progressBar
                    .animate()
                    .alpha(0.0f)
                    .setDuration(800)
                    .withEndAction(this::hideProgressBar)
                    .withLayer()
                    .start();

            statusText
                    .animate()
                    .translationXBy(-progressBar.getWidth())
                    .setDuration(800)
                    .withLayer()
                    .start();
            // Rewound first so a repeated failure restarts the sound instead of being dropped while
            // it is still playing.
            if (failureSound.isPlaying())
                failureSound.seekTo(0);
            failureSound.start();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // runOnUiThread keeps all view changes on the main thread whichever thread delivered
            // the broadcast.
            if (intent != null) {
                String key = intent.getStringExtra("scanresult.event");
                Log.i("V8M", String.format("New scan Intent with key: %s", (key != null)
                        ? key
                        : "(null)"));
                if ("event.scan.start".equals(key))
                    runOnUiThread(() -> showScanStarted(context));
                else if ("event.scan.failed".equals(key))
                    runOnUiThread(() -> showScanFailed(context));
            }
        }
    };

    /**
     * Positive-button handler of the write confirmation. It shows progress and sends the current
     * input text to the reader, and the outcome comes back through postResult.
     */
    private void writeTransponderMemory(DialogInterface dialog, int which) {
        dialog.dismiss();
        Log.w("V8M", "Writing transponder memory.");
        progressBar.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        statusText.setText(R.string.writing_transponder);
        statusText.setTranslationX(0);
        statusText.setAlpha(1.0f);
        // Uses the input text rather than contactName, because contactName is only updated after
        // the write succeeds.
        reader.writeContact(
                contactNameInput.getText().toString(),
                contactPhoneInput.getText().toString(),
                this::postResult, String.format("%s %s", transponderCountry, transponderId),
                getResources());
    }

    /**
     * Status text priority: the success string if successful; otherwise the given errorMessage;
     * otherwise the generic failure string. Success commits the inputs as the confirmed contact,
     * and failure rolls the inputs back to the last confirmed values.
     */
    private void showResult(boolean successful, String errorMessage) {
        String text = (successful)
                ? getString(R.string.success_write_xpdr)
                : (errorMessage == null
                    ? getString(R.string.failure_write_xpdr)
                    : errorMessage);

        statusText.setText(text);
        statusText.setTextColor(getResources().getColor(successful
                ? android.R.color.holo_green_dark
                : android.R.color.holo_red_light));
        // The end action leaves the bar invisible at alpha 0.5, unlike the scan-failure path,
        // which restores 1.0.
        progressBar
                .animate()
                .alpha(0.0f)
                .setDuration(800)
                .withEndAction(this::dimProgressBar)
                .withLayer()
                .start();

        statusText
                .animate()
                .translationXBy(-progressBar.getWidth())
                .setDuration(800)
                .withLayer()
                .start();
        if (successful) {
            contactName = contactNameInput.getText().toString();
            contactPhone = contactPhoneInput.getText().toString();
            if (successSound.isPlaying())
                successSound.seekTo(0);
            successSound.start();
        } else {
            contactNameInput.setText(contactName);
            contactPhoneInput.setText(contactPhone);
            if (failureSound.isPlaying())
                failureSound.seekTo(0);
            failureSound.start();
        }
    }

    /**
     * Callback handed to reader.writeContact. It wraps showResult in runOnUiThread so the views
     * are touched on the main thread whichever thread calls back.
     */
    private void postResult(boolean successful, String errorMessage) {
        runOnUiThread(() -> showResult(successful, errorMessage));
    }

    private static void dismissWriteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The same button starts and ends editing. The flag flips first, and only the switch out of
     * editing asks for confirmation. Cancelling that dialog only dismisses it, so the edited text
     * stays in the now-disabled inputs without being written.
     */
    private void toggleContactEdit(View view) {
        setContactEditing(!contactEditing);
        if (!contactEditing) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_write_xpdr)
                    .setMessage(R.string.prompt_write_xpdr)
                    .setPositiveButton(R.string.action_continue, this::writeTransponderMemory)
                    .setNegativeButton(android.R.string.cancel, ScanResultActivity::dismissWriteDialog)
                    .show();
        }
    }

    /**
     * Leaves edit mode without writing and puts the last confirmed contact back.
     */
    private void revertContactEdits(View unused) {
        contactNameInput.setText(contactName);
        contactPhoneInput.setText(contactPhone);
        setContactEditing(false);
    }

    /**
     * Transaction body; the realm argument is unused. When no record matched, it does nothing, so
     * info edits for an unknown chip are not stored.
     */
    private void persistInfo(Realm realm) {
        if (transponder != null) {
            transponder.setRegion(savedInfoOne);
            transponder.setSerial(savedInfoTwo);
            transponder.setNotes(savedInfoThree);
            transponder.setLabel(savedInfoFour);
            transponder.setCode(savedInfoFive);
        }
    }

    /**
     * Runs the copy inside a transaction on the shared realm that loadTransponderAndPopulate
     * queried.
     */
    private void persistInfoAsync() {
        RealmManager.instance.realm.executeTransaction(this::persistInfo);
    }

    /**
     * The snapshot is taken on both presses. Entering edit mode captures the pre-edit text, which
     * revertInfoEdits restores. Leaving edit mode captures the edited text, which is then
     * persisted.
     */
    private void saveInfoEdits(View view) {
        setInfoEditing(!infoEditing);
        savedInfoOne = infoInputOne.getText().toString();
        savedInfoTwo = infoInputTwo.getText().toString();
        savedInfoThree = infoInputThree.getText().toString();
        savedInfoFour = infoInputFour.getText().toString();
        savedInfoFive = infoInputFive.getText().toString();
        // Only the press that ends editing writes to Realm.
        if (!infoEditing)
            RealmManager.instance.post(this::persistInfoAsync);
    }

    /**
     * Restores the snapshot taken when editing began.
     */
    private void revertInfoEdits(View unused) {
        infoInputOne.setText(savedInfoOne);
        infoInputTwo.setText(savedInfoTwo);
        infoInputThree.setText(savedInfoThree);
        infoInputFour.setText(savedInfoFour);
        infoInputFive.setText(savedInfoFive);
        setInfoEditing(false);
    }

    private void finishOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    private void showWaitingForTag() {
        statusText.setTranslationX(0);
        statusText.setAlpha(1.0f);
        statusText.setText(R.string.waiting_for_scan);
        statusText.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Used for a chip type other than FDXB. It empties the status text, and GONE removes the bar's
     * space rather than just hiding it.
     */
    private void showUnknownTransponder() {
        statusText.setTranslationX(0);
        statusText.setAlpha(1.0f);
        statusText.setText(null);
        statusText.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Request code 1978 matches launchPhotoPicker. A picked image returns a URI, which is loaded
     * through ImageUtils. A camera capture made without an output URI returns a small bitmap in
     * the "data" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (responseCode == RESULT_OK) {
            if (requestCode == 1978) {
                Bitmap bitmap = null;
                Uri photoUri = intent.getData();
                if (photoUri == null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null)
                        bitmap = (Bitmap) extras.get("data");
                } else
                    bitmap = ImageUtils.loadRotatedThumbnail(this, photoUri);
                if (bitmap != null) {
                    // Only the displayed copy is cropped to a circle; the uncropped bitmap is what
                    // gets saved.
                    Bitmap circleBitmap = ImageUtils.cropToCircle(bitmap);
                    photoView.setImageBitmap(circleBitmap);
                    // Without a matching record, the photo is shown but not stored.
                    if (transponder != null) {
                        // bitmap is reassigned above, so it is not effectively final; this copy
                        // lets the lambda capture it.
                        Bitmap photo = bitmap;
                        RealmManager.instance.post(() -> savePhoto(photo));
                    }
                } else
                    Snackbar.make(photoView, R.string.message_photo_load_fail, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Finishes with a custom exit animation and no enter animation for the screen underneath.
        overridePendingTransition(0, R.anim.activity_out_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scan_result);
        ((TextView) findViewById(R.id.xpdr_title_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_type_title))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_country_title))
                .setTypeface(V8mApplication.robotoTypeface);
        typeLabel = findViewById(R.id.xpdr_type_label);
        typeLabel.setTypeface(V8mApplication.robotoTypeface);
        countryLabel = findViewById(R.id.xpdr_country_label);
        countryLabel.setTypeface(V8mApplication.robotoTypeface);
        idLabel = findViewById(R.id.xpdr_id_label);
        idLabel.setTypeface(V8mApplication.robotoTypeface);
        temperatureLabel = findViewById(R.id.xpdr_temperature_label);
        temperatureLabel.setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_id_label_separator))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.contact_title_label))
                .setTypeface(V8mApplication.robotoTypeface);
        contactNameInput = findViewById(R.id.contact_name_value);
        contactNameInput.setEnabled(false);
        // The name accepts letters, digits, spaces and @ . _ + - up to 25 characters. The inputs
        // stay disabled until edit mode enables them.
        contactNameInput.setFilters(new InputFilter[] {
                new RegexInputFilter("[A-Za-z0-9 @._+-]*"),
                new InputFilter.LengthFilter(25)
        });
        contactPhoneInput = findViewById(R.id.contact_phone_value);
        contactPhoneInput.setEnabled(false);
        // An optional leading "+" followed by digits, 13 characters at most: "+123456789012" just
        // fits.
        contactPhoneInput.setFilters(new InputFilter[] {
                new RegexInputFilter("^(\\+)?[0-9]*$"),
                new InputFilter.LengthFilter(13)
        });
        photoView = findViewById(R.id.xpdr_photo_view);
        MainActivity.setElevationCompat(photoView, 50.0F);
        // Tapping the photo checks permissions first; the picker opens only once they are granted.
        photoView.setOnClickListener(this::requestPhotoPermissions);
        statusText = findViewById(R.id.scanresult_text);
        statusText.setTypeface(V8mApplication.robotoTypeface);
        progressBar = findViewById(R.id.scanresult_progressbar);
        contactEditButton = findViewById(R.id.contact_edit_button);
        contactEditButton.setOnClickListener(this::toggleContactEdit);
        contactCancelButton = findViewById(R.id.contact_cancel_button);
        contactCancelButton.setOnClickListener(this::revertContactEdits);
        ((TextView) findViewById(R.id.info_item_one_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.info_item_two_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.info_item_three_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.info_item_four_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.info_item_five_label))
                .setTypeface(V8mApplication.robotoTypeface);
        infoInputOne = findViewById(R.id.info_item_one_value);
        infoInputOne.setEnabled(false);
        infoInputTwo = findViewById(R.id.info_item_two_value);
        infoInputTwo.setEnabled(false);
        infoInputThree = findViewById(R.id.info_item_three_value);
        infoInputThree.setEnabled(false);
        infoInputFour = findViewById(R.id.info_item_four_value);
        infoInputFour.setEnabled(false);
        infoInputFive = findViewById(R.id.info_item_five_value);
        infoInputFive.setEnabled(false);
        infoEditButton = findViewById(R.id.info_edit_button);
        infoEditButton.setOnClickListener(this::saveInfoEdits);
        infoCancelButton = findViewById(R.id.info_cancel_button);
        infoCancelButton.setOnClickListener(this::revertInfoEdits);
        reader = V8mApplication.getReaderConnection(this);
        Intent initialIntent = getIntent();
        if (initialIntent != null)
            handleIntent(initialIntent);
        // The sounds are played only by later result and failure callbacks, so creating them after
        // handleIntent is early enough.
        successSound = MediaPlayer.create(this, R.raw.success);
        failureSound = MediaPlayer.create(this, R.raw.bounce);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A reused instance handles each new scan intent through the same path as onCreate.
        if (intent != null)
            handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so scan events reach the screen only while it
        // is in the foreground.
        unregisterReceiver(scanEventReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] results) {
        // 218 matches requestPhotoPermissions. The first denied permission shows a dialog naming
        // it, and closing that dialog finishes the screen. An empty results array skips the loop
        // and opens the picker.
        if (requestCode == 218) {
            for (int i = 0; i < results.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_title_permission_denied);
                    builder.setMessage(getString(R.string.dialog_text_permission_denied)
                            + "\n\n"
                            + permissions[i]);
                    builder.setNeutralButton(R.string.dialog_button_close, this::finishOnDismiss);
                    builder.show();
                    return;
                }
            }
            launchPhotoPicker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bellavex.petscan.v8m.scanresult.broadcast.event");
        // From Android O on, the three-argument form with RECEIVER_EXPORTED is used so that
        // broadcasts from outside the app can arrive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            registerReceiver(scanEventReceiver, filter);
        } else {
            registerReceiver(scanEventReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * End action for a write result: the bar stays invisible at alpha 0.5. Views that later set it
     * visible do not reset the alpha.
     */
    private void dimProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setAlpha(0.5f);
    }

    /**
     * End action for the received-contact path; it does the same as dimProgressBar.
     */
    private void dimProgressBarAfterContact() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setAlpha(0.5f);
    }

    /**
     * Unlike the failure paths, the status text fades out completely instead of sliding aside.
     */
    private void showContactSaved() {
        contactNameInput.setText(contactName);
        contactPhoneInput.setText(contactPhone);
        statusText
                .animate()
                .alpha(0.0f)
                .setDuration(800)
                .withLayer()
                .start();

        progressBar
                .animate()
                .alpha(0.0f)
                .setDuration(800)
                .withEndAction(this::dimProgressBarAfterContact)
                .withLayer()
                .start();
    }

    private void dimProgressBarAfterReset() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setAlpha(0.5f);
    }

    /**
     * Keeps the status text's current color; only the text, the bar fade and the slide change.
     */
    private void showNoContact() {
        statusText.setText(R.string.contact_not_saved);
        progressBar
                .animate()
                .alpha(0.0f)
                .setDuration(800)
                .withEndAction(this::dimProgressBarAfterReset)
                .withLayer()
                .start();

        statusText
                .animate()
                .translationXBy(-progressBar.getWidth())
                .setDuration(800)
                .withLayer()
                .start();
    }

    /**
     * Offers a chooser over gallery pick, with camera capture added as an extra entry. The camera
     * intent has no output URI, so it returns a thumbnail bitmap, which onActivityResult handles.
     */
    private void launchPhotoPicker() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(pickPhotoIntent, getString(R.string.select_xpdr_photo));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
        startActivityForResult(chooser, 1978);
    }

    /**
     * Runtime permissions apply from Android M. Storage access is READ_EXTERNAL_STORAGE below
     * Android 13 and READ_MEDIA_IMAGES from 13, plus the camera. If any one is missing, the whole
     * list is requested again. Below M the picker opens directly.
     */
    private void requestPhotoPermissions(View view) {
        Vector<String> permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new Vector<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            permissions.add(Manifest.permission.CAMERA);

            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions.toArray(new String[permissions.size()]),
                            218);
                    return;
                }
            }
        }
        launchPhotoPicker();
    }

    private void handleIntent(final Intent intent) {
        // The extra defaults to true, so an intent without it is treated as a fresh scan.
        if (intent.getBooleanExtra("result.waitForContact", true)) {
            waitingForScan = true;
            final Bundle extras = intent.getExtras();
            Runnable showWaiting = this::showWaitingForTag;
            if (extras != null) {
                // The type defaults to 0 and is compared by enum ordinal. Only FDXB shows the
                // waiting state; every other type gets the blank unknown state.
                final byte type = extras.getByte("transponder.type", (byte) 0);
                if (type == Transponder.TransponderType.FDXB.ordinal())
                    runOnUiThread(showWaiting);
                else
                    runOnUiThread(this::showUnknownTransponder);
                transponderType = Transponder.typeName(Transponder.TransponderType.values()[type]);
                // These defaults feed the labels directly; an empty temperature later hides its
                // label.
                transponderCountry = extras.getString("transponder.country", "---");
                transponderId = extras.getString("transponder.id", "XXX");
                temperature = extras.getString("temperature", "");
                RealmManager.instance.post(this::loadTransponderAndPopulate);
            } else
                runOnUiThread(showWaiting);
        } else {
            waitingForScan = false;
            // Cleared first, so a contact intent that has "result.hasContact" but no extras leaves
            // empty values and shows nothing.
            contactName = "";
            contactPhone = "";
            if (intent.getBooleanExtra("result.hasContact", false)) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    contactName = extras.getString("contact.name", "").trim();
                    contactPhone = extras.getString("contact.phone", "").trim();
                    runOnUiThread(this::showContactSaved);
                }
            } else
                runOnUiThread(this::showNoContact);
        }
    }

    private void loadTransponderAndPopulate() {
        // findFirst returns null when no record has that id, which leaves transponder null for
        // every later step.
        transponder = RealmManager.instance.realm.where(Transponder.class)
                .equalTo("id",
                String.format("%s %s", transponderCountry, transponderId))
                .findFirst();
        runOnUiThread(this::populateViews);
    }

    /**
     * Runs on the UI thread after the lookup. A temperature such as "21.5" shows as "Temperature:
     * 21.5°c". The contact inputs are always emptied, because only showContactSaved fills them.
     */
    private void populateViews() {
        typeLabel.setText(transponderType);
        countryLabel.setText(transponderCountry);
        idLabel.setText(transponderId);
        if (temperature.isEmpty())
            temperatureLabel.setVisibility(View.INVISIBLE);
        else {
            temperatureLabel.setVisibility(View.VISIBLE);
            temperatureLabel.setText("Temperature: " + temperature + "\u00b0c");
        }
        if (transponder != null) {
            infoInputOne.setText(transponder.getRegion());
            infoInputTwo.setText(transponder.getSerial());
            infoInputThree.setText(transponder.getNotes());
            infoInputFour.setText(transponder.getLabel());
            infoInputFive.setText(transponder.getCode());
            // Decodes the PNG bytes that savePhoto stored and crops them for display.
            if ((transponder.getData() != null) && (transponder.getData().length > 0)) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(transponder.getData(),
                        0, transponder.getData().length);
                bitmap = ImageUtils.cropToCircle(bitmap);
                photoView.setImageBitmap(bitmap);
            }
        } else {
            infoInputOne.setText("");
            infoInputTwo.setText("");
            infoInputThree.setText("");
            infoInputFour.setText("");
            infoInputFive.setText("");
        }
        contactNameInput.setText("");
        contactPhoneInput.setText("");
    }

    /**
     * Entering edit mode enables the inputs, shows cancel, hides the status text and forces the
     * keyboard open. Leaving it shows the bar again only while a scan is still awaited.
     */
    private void setContactEditing(boolean editing) {
        contactEditing = editing;
        Resources resources = getResources();
        contactNameInput.setEnabled(editing);
        contactPhoneInput.setEnabled(editing);
        contactEditButton.setText(editing
                ? R.string.button_write_xpdr
                : R.string.button_edit_xpdr);
        contactEditButton.setTextColor(resources.getColor(editing
                ? android.R.color.holo_red_light
                : android.R.color.holo_blue_dark));
        contactCancelButton.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(!editing && waitingForScan ? View.VISIBLE : View.INVISIBLE);
        statusText.setVisibility(editing ? View.INVISIBLE  : View.VISIBLE);
        if (editing) {
            contactNameInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Same toggle as setContactEditing for the info inputs, but it leaves the status text and
     * progress bar alone.
     */
    private void setInfoEditing(boolean editing) {
        infoEditing = editing;
        Resources resources = getResources();
        infoInputOne.setEnabled(editing);
        infoInputTwo.setEnabled(editing);
        infoInputThree.setEnabled(editing);
        infoInputFour.setEnabled(editing);
        infoInputFive.setEnabled(editing);
        infoEditButton.setText(editing
                ? R.string.button_save_xpdr
                : R.string.button_edit_xpdr);
        infoEditButton.setTextColor(resources.getColor(editing
                ? android.R.color.holo_red_light
                : android.R.color.holo_blue_dark));
        infoCancelButton.setVisibility(editing
                ? View.VISIBLE
                : View.INVISIBLE);
        if (editing) {
            infoInputOne.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Transaction body; the realm argument is unused. It depends on transponder being non-null,
     * which onActivityResult checks before posting.
     */
    private void storePhoto(ByteArrayOutputStream outputStream, Realm realm) {
        transponder.setData(outputStream.toByteArray());
    }

    private void savePhoto(Bitmap bitmap) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        RealmManager.instance.realm.executeTransaction(r -> storePhoto(outputStream, r));
    }
}
