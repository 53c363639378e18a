/*
 * Main screen of the reader app. As the ReaderListener of a ReaderConnection, it turns connect,
 * battery, version, scan and firmware callbacks into changes to the bottom panel, status text,
 * sounds and a progress dialog. Each scan is posted to RealmManager, where it is matched to a
 * stored Transponder by id, saved as a ScanRecord with a recent location, and then shown in
 * ScanResultActivity. The flags connecting, scanning and inForeground are shared by the callbacks
 * and the UI code, and UI work from callbacks goes through runOnUiThread. onSaveInstanceState
 * stores these flags so that onCreate can restore the screen without connecting again.
 */
package com.bellavex.petscan.chipreader;

import model.ScanRecord;

import base.BaseActivity;

import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

public class MainActivity extends BaseActivity implements ReaderConnection.ReaderListener {
    private ConstraintLayout bottomPanel;
    private FrameLayout overlay;
    private ImageView readerIcon;
    private ProgressBar connectProgress;
    private ImageView scanIcon;
    private ProgressBar scanProgress;
    private TextView topLabel;
    private TextView statusText;
    private TextView versionText;
    private TextView batteryText;
    /**
     * Obtained from the application in onCreate. The listener is registered again on each resume
     * and cleared in onDestroy.
     */
    private ReaderConnection reader;
    private FusedLocationProviderClient locationClient;
    /**
     * Latest fix from locationCallback. recordScan only copies it into a record while it is at
     * most five minutes old.
     */
    private Location lastLocation;

    /**
     * Both players are rewound to zero when already playing, so a quick repeat restarts the sound
     * instead of being skipped.
     */
    private MediaPlayer scanSound;
    private MediaPlayer failSound;

    /**
     * Only used by showScanCount, which cancels and replaces it on every exported record, so the
     * dialog closes 2500 ms after the last record.
     */
    private Timer dialogTimer;
    /**
     * Set by onFirmwareUpdateStarted and used as the denominator in showUpdateProgress.
     */
    private int totalSlices = 0;

    /**
     * Results without a last location are ignored, so lastLocation keeps the previous fix.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null || locationResult.getLastLocation() == null) {
                Log.w("V8M", "No location provided.");
                return;
            }
            lastLocation = locationResult.getLastLocation();
            Log.i("V8M", String.format("Location: %f, %f", lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    };

    /**
     * Receives failures of the location settings check started in startLocationUpdates.
     */
    private final OnFailureListener locationFailureListener = e -> resolveLocationError(e);

    /**
     * connecting and scanning are written only through setConnectingState and setScanningState,
     * and are saved for recreation.
     */
    private boolean connecting = false;
    private boolean scanning = false;
    /**
     * Starts true. onPause sets it false and onResume sets it back. It decides between sounds and
     * overlay in the foreground, and broadcasts in the background.
     */
    private boolean inForeground = true;
    private final View.OnClickListener readerClickListener = v -> onReaderClick(v);
    private final View.OnClickListener scanClickListener = v -> onScanClick(v);
    /**
     * Package-visible so CountDismissTask can open the history screen when the scan-count dialog
     * times out.
     */
    final View.OnClickListener historyClickListener = v -> onHistoryClick(v);
    private final View.OnClickListener databaseClickListener = v -> onDatabaseClick(v);

    /**
     * Shared with the timer tasks. Null means no dialog is shown, and both tasks set it back to
     * null after dismissing.
     */
    ScanProgressDialog progressDialog;


    /**
     * An FDXB scan that is not waiting for contact opens the result directly, with the read
     * contact when present. Every other case passes the transponder fields, sets
     * waitForContact and fades the overlay in.
     */
    private void openScanResult(RealmManager.ScanResult newScan, boolean waitForContact) {
        // A scan without a record or transponder counts as type none, so it never takes the direct
        // FDXB branch.
        final int scanType = (newScan.record != null && newScan.record.getTransponder() != null) ? newScan.record.getTransponder().getType() : Transponder.TransponderType.none.ordinal();
        if (!waitForContact && scanType == Transponder.TransponderType.FDXB.ordinal()) {
            Intent i = new Intent(MainActivity.this, ScanResultActivity.class);
            Bundle b = new Bundle();

            // The contact's textId and numericId travel under contact.name and contact.phone, and
            // result.hasContact tells the result screen whether to read them.
            if (newScan.contact != null) {
                b.putString("contact.name", newScan.contact.textId);
                b.putString("contact.phone", newScan.contact.numericId);
                i.putExtra("result.hasContact", true);
                i.putExtras(b);
            } else {
                i.putExtra("result.hasContact", false);
            }
            i.putExtra("result.waitForContact", false);

            startActivity(i);
            setScanningState(false);
        } else {

            // Every other case sends type, country prefix, number and temperature, so the result
            // screen can show the chip before a contact is known.
            Intent i = new Intent(MainActivity.this, ScanResultActivity.class);
            Bundle b = new Bundle();
            b.putByte("transponder.type", newScan.record.getTransponder().getType());
            b.putString("transponder.country", newScan.record.getTransponder().getPrefix());
            b.putString("transponder.id", newScan.record.getTransponder().getNumber());
            b.putString("temperature", newScan.record.getTemperature());
            i.putExtras(b);
            i.putExtra("result.waitForContact", true);

            // Only dims the screen when visible. Returning here triggers fadeOutOverlay in
            // onResume, because inForeground was false.
            if (inForeground) {
                fadeInOverlay();
            }

            // Uses the slow fade-in as the enter animation and none (0) for the exit.
            startActivity(i, ActivityOptions.makeCustomAnimation(MainActivity.this, R.anim.fade_in_slow, 0).toBundle());
        }
    }

    /**
     * Lets listener callbacks change the panel from any thread by posting animatePanel to the UI
     * thread.
     */
    private void updatePanel(final boolean isConnected) {
        runOnUiThread(() -> animatePanel(isConnected));
    }

    /**
     * Starts fully transparent and reaches 0.3 alpha over 400 ms, so the main screen is dimmed,
     * not hidden.
     */
    private void fadeInOverlay() {
        overlay.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);
        overlay.animate()
                .setDuration(400)
                .alpha(0.3f)
                .withLayer()
                .start();
    }


    /**
     * A null message falls back to the unknown-error string.
     */
    private void showMessage(String message) {
        MessageDialogHelper.showMessageDialog(this, message != null ? message : getString(R.string.message_unknown_error));
    }

    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    /**
     * Saves the scan with no follow-up action. It is used for exported records, which open no
     * result screen.
     */
    private void prepareScan(RealmManager.ScanResult scan) {
        resolveScan(scan, null);
    }

    /**
     * With a transponder, the lookup, the save and then action all run inside a RealmManager
     * post. Without one, nothing is saved and action runs at once on the caller's thread.
     */
    private void resolveScan(RealmManager.ScanResult scan, Runnable action) {
        if (scan.record != null && scan.record.getTransponder() != null) {
            // Let's see if the transponder is known
            RealmManager.instance.post(() -> {
                loadAndSaveScan(scan, action);
            });
        } else if (action != null) {
            action.run();
        }
    }

    /**
     * The end action sets the overlay to GONE once alpha reaches 0, so it stops covering the
     * screen.
     */
    private void fadeOutOverlay() {
        overlay.animate()
                .setDuration(400)
                .alpha(0.0f)
                .withEndAction(() -> hideOverlay())
                .withLayer()
                .start();
    }

    /**
     * Only called from inside RealmManager.instance.post, where it uses RealmManager's realm.
     */
    private void loadAndSaveScan(RealmManager.ScanResult newScan, Runnable action) {
        // If a Transponder with the same id is already stored, that object is saved with the
        // record instead of the scanned copy. For example, when id X exists, the new record links
        // to the stored X.
        RealmQuery<Transponder> query = RealmManager.instance.realm.where(Transponder.class).equalTo("id", newScan.record.getTransponder().getId());
        Transponder scanCandidate = query == null ? null : query.findFirst();
        if (scanCandidate != null) {
            recordScan(newScan.record.getTemperature(), scanCandidate, action);
            // This runs after recordScan has already invoked action.
            newScan.record.setTransponder(scanCandidate);
        } else {
            recordScan(newScan.record.getTemperature(), newScan.record.getTransponder(), action);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Resources res = getResources();

        // Only a bundle written by onSaveInstanceState carries activity.recreate. A first launch
        // has a null bundle and takes the connect path.
        Bundle b = savedInstanceState;
        boolean recreating = false;
        if (b != null && b.getBoolean("activity.recreate", false)) {
            recreating = true;
        }

        final TextView titleView = findViewById(R.id.title_label);
        titleView.setTypeface(V8mApplication.lobsterTypeface);

        topLabel = findViewById(R.id.reader_text);
        topLabel.setTypeface(V8mApplication.robotoTypeface);

        readerIcon = findViewById(R.id.reader_icon);
        // Icons get elevation 60 and their buttons 100, so each button is drawn above its icon.
        setElevationCompat(readerIcon, 60);

        connectProgress = findViewById(R.id.reader_progress);
        final FrameLayout readerButton = findViewById(R.id.reader_button);
        readerButton.setOnClickListener(readerClickListener);
        setElevationCompat(readerButton, 100);

        statusText = findViewById(R.id.scan_text);
        statusText.setTypeface(V8mApplication.robotoTypeface);
        statusText.setTextColor(res.getColor(R.color.colorDisconnected));

        scanIcon = findViewById(R.id.scan_icon);
        setElevationCompat(scanIcon, 60);

        scanProgress = findViewById(R.id.scan_progress);
        final FrameLayout scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(scanClickListener);
        setElevationCompat(scanButton, 100);

        ImageView historyIcon = findViewById(R.id.history_icon);
        setElevationCompat(historyIcon, 60);

        TextView historyText = findViewById(R.id.history_text);
        historyText.setTypeface(V8mApplication.robotoTypeface);

        final FrameLayout historyButton = findViewById(R.id.history_button);
        historyButton.setOnClickListener(historyClickListener);
        setElevationCompat(historyButton, 100);

        ImageView databaseIcon = findViewById(R.id.database_icon);
        setElevationCompat(databaseIcon, 60);

        TextView databaseText = findViewById(R.id.database_text);
        databaseText.setTypeface(V8mApplication.robotoTypeface);

        final FrameLayout databaseButton = findViewById(R.id.database_button);
        databaseButton.setOnClickListener(databaseClickListener);
        setElevationCompat(databaseButton, 100);

        ViewHelper.resetView(findViewById(android.R.id.content));

        bottomPanel = findViewById(R.id.bottom_panel);
        // The panel's height is only known at layout, so a one-shot pre-draw listener removes
        // itself and moves the panel down by its full height. It stays off screen until
        // animatePanel slides it in.
        bottomPanel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                bottomPanel.getViewTreeObserver().removeOnPreDrawListener(this);
                bottomPanel.setTranslationY(bottomPanel.getHeight());
                return true;
            }
        });

        versionText = findViewById(R.id.version_label);
        batteryText = findViewById(R.id.battery_label);
        overlay = findViewById(R.id.result_overlay);

        // The connection comes from the application, not from this activity. The recreation path
        // therefore reads its state and never calls connect.
        reader = V8mApplication.getReaderConnection(this);
        reader.setListener(this);

        if (recreating) {
            // Only the client is recreated here. onResume, which follows onCreate, starts the
            // updates.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            if (reader.isConnected()) {
                versionText.setText(b.getCharSequence("reader.version", "Unknown version"));
                batteryText.setText(b.getCharSequence("reader.battery", ""));
                setConnectingState(false);
                updatePanel(true);
                setScanningState(b.getBoolean("reader.scanning", false));
            } else if (b.getBoolean("reader.connecting", false)) {
                updatePanel(false);
                setConnectingState(true);
            } else {
                setConnectingState(false);
                updatePanel(false);
            }
        } else {
            // A reader that is already connected on first launch is shown by calling the version
            // and battery callbacks directly with its stored values.
            if (reader.isConnected()) {
                updatePanel(true);
                onVersionReceived(reader.deviceName);
                onBatteryLevel(reader.batteryLevel);
            }

            // Runtime permissions apply from M. Storage permissions are only listed below
            // TIRAMISU, and BLUETOOTH_CONNECT and BLUETOOTH_SCAN only from S.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Vector<String> permissions = new Vector<String>();
                permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(android.Manifest.permission.BLUETOOTH);
                permissions.add(android.Manifest.permission.BLUETOOTH_ADMIN);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                    permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
                }

                boolean needPermissions = false;

                // One missing permission is enough to request the whole list again.
                for (String p : permissions) {
                    if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        needPermissions = true;
                        break;
                    }
                }

                if (needPermissions) {
                    String[] permStr = permissions.toArray(new String[permissions.size()]);
                    // 1803 is matched in onRequestPermissionsResult, which connects and creates
                    // the location client once all are granted.
                    requestPermissions(permStr, 1803);

                } else {
                    reader.connect(this);
                    locationClient = LocationServices.getFusedLocationProviderClient(this);
                }
            } else {
                // Below M, permissions are granted at install time, so the app connects directly.
                reader.connect(this);
                locationClient = LocationServices.getFusedLocationProviderClient(this);
            }
        }

        scanSound = MediaPlayer.create(this, R.raw.scan_sound);
        failSound = MediaPlayer.create(this, R.raw.fail_sound);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reader no longer calls back into this activity once it is destroyed.
        reader.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reader.setListener(this);
        startLocationUpdates();
        // inForeground is still false when returning from another screen, so the overlay dimmed by
        // openScanResult fades out.
        if (!inForeground)
            fadeOutOverlay();
        inForeground = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1802 is the Bluetooth enable request from onBluetoothUnavailable. The connection is
        // retried only if the user turned Bluetooth on.
        if (requestCode == 1802) {
            Log.i("V8M", String.format("Enable BT intent result code: %d", resultCode));
            if (resultCode == RESULT_OK) {
                reader.connect(this);
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        // onResume starts the updates again.
        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Does nothing until the client exists and both location permissions are granted. The location
     * settings are checked first, and updates are only requested on success. Because the listeners
     * are bound to this activity, they are dropped when it stops.
     */
    private void startLocationUpdates() {

        if (locationClient != null) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationRequest request = new LocationRequest();
                // Updates arrive about every 60 s, but no faster than every 5 s, at balanced power
                // accuracy.
                request.setInterval(60000);
                request.setFastestInterval(5000);
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

                LocationServices.getSettingsClient(this)
                        .checkLocationSettings(builder.build())
                        .addOnSuccessListener(this, r -> {
                            requestLocationUpdates(request, r);

                        })
                        .addOnFailureListener(this, locationFailureListener);
            }

        }
    }

    private void requestLocationUpdates(LocationRequest req, LocationSettingsResponse res) {

        // The settings response is not used. Updates go to locationCallback until onPause removes
        // them.
        locationClient.requestLocationUpdates(req, locationCallback, null);
    }

    private void resolveLocationError(Exception e) {
        // Only ResolvableApiException is acted on, using request code 1804. Any other exception is
        // dropped, and a failed intent send is only logged.
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException resEx = (ResolvableApiException) e;
                resEx.startResolutionForResult(MainActivity.this, 1804);
            } catch (IntentSender.SendIntentException sendEx) {
                Log.w("V8M", sendEx);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Version and battery are saved as the text shown, so the recreated screen can show them
        // without new reader callbacks.
        bundle.putBoolean("activity.recreate", true);
        bundle.putBoolean("reader.connecting", connecting);
        bundle.putBoolean("reader.scanning", scanning);
        bundle.putCharSequence("reader.version", versionText.getText());
        bundle.putCharSequence("reader.battery", batteryText.getText());
    }

    /**
     * Toggles the connection. It connects when idle and disconnects when connected, after clearing
     * scan state. A click while connecting does nothing.
     */
    private void onReaderClick(View v) {

        if (!reader.isConnected() && !connecting) {

            reader.connect(this);

        } else if (reader.isConnected()) {

            setScanningState(false);
            reader.disconnect();
        }
    }

    private void onHistoryClick(View v) {

        Intent i = new Intent(this, HistoryActivity.class);
        startActivity(i);
    }

    private void onDatabaseClick(View v) {
        Intent i = new Intent(MainActivity.this, DatabaseActivity.class);
        startActivity(i);
    }

    private void onScanClick(View v) {

        // Ignored when not connected or while a scan is running. The busy state is set before
        // startScan, so a second click is rejected at once.
        if (reader.isConnected() && !scanning) {
            setScanningState(true);
            reader.startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original permissions request
        if (requestCode == 1803) {
            // The first denied permission opens a dialog naming it, and the loop stops there. Its
            // Close button finishes the activity. An empty grantResults leaves hadFailure false
            // and takes the granted path.
            boolean hadFailure = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hadFailure = true;
                    // Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.dialog_title_permission_denied);
                    builder.setMessage(getString(R.string.dialog_text_permission_denied) + "\n\n" + permissions[i]);
                    builder.setNeutralButton(R.string.dialog_button_close, (dialog, id) -> closeOnDenied(dialog, id));
                    builder.show();
                    break;
                }

            }

            if (!hadFailure) {
                reader.connect(this);
                locationClient = LocationServices.getFusedLocationProviderClient(this);
                // onResume already ran while the client was null, so updates are started
                // explicitly here.
                startLocationUpdates();
            }
        }
    }

    private void closeOnDenied(DialogInterface dialog, int id) {
        this.finish();
    }

    @Override
    public void onBluetoothUnavailable(String deactivationReason) {

        // Only a null reason opens the system dialog to enable Bluetooth. Any non-null reason is
        // ignored here.
        if (deactivationReason == null) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 1802);
        }
    }

    /**
     * When connected, the panel is placed its height below, made visible, and slid to 8 dp (16 px
     * at density 2). When disconnected, it slides down by its height and hidePanel then makes it
     * INVISIBLE.
     */
    private void animatePanel(final boolean isConnected) {

        topLabel.setText(isConnected ? R.string.status_connected : R.string.status_disconnected);
        readerIcon.setImageDrawable(ContextCompat.getDrawable(this, isConnected ? R.drawable.ic_stop : R.drawable.ic_play));
        statusText.setTextColor(ContextCompat.getColor(this, isConnected ? R.color.colorConnected : R.color.colorDisconnected));

        if (isConnected) {
            bottomPanel.setTranslationY(bottomPanel.getHeight());
            bottomPanel.setVisibility(View.VISIBLE);
        }

        final float newY = isConnected ? (8.0f * getResources().getDisplayMetrics().density) : bottomPanel.getHeight();

        bottomPanel.animate()
                .translationY(newY)
                .setDuration(500)
                .withEndAction(() -> hidePanel(isConnected))
                .withLayer()
                .start();

    }

    /**
     * Receives the connected flag from animatePanel, so the panel is only hidden after sliding out
     * on disconnect.
     */
    private void hidePanel(boolean visible) {
        if (!visible) {
            bottomPanel.setVisibility(View.INVISIBLE);
        }
    }

    private void updateConnectingUi(final boolean isConnecting) {
        // Label and busy icon are only set while connecting. Otherwise they are left for
        // animatePanel, which the connection callbacks call alongside.
        if (connecting) {
            topLabel.setText(R.string.status_connecting);
            readerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_busy));
        }
        connectProgress.setVisibility(isConnecting ? View.VISIBLE : View.INVISIBLE);
    }

    private void setConnectingState(final boolean isConnecting) {
        // The flag changes at once on the caller's thread, and only the UI waits for the UI
        // thread, so checks such as onReaderClick see the new value immediately.
        connecting = isConnecting;
        runOnUiThread(() -> updateConnectingUi(isConnecting));
    }

    private void updateScanningUi(final boolean newScanning) {
        statusText.setText(newScanning ? R.string.status_scanning : R.string.status_standby);
        scanIcon.setImageDrawable(ContextCompat.getDrawable(this, newScanning ? R.drawable.ic_busy : R.drawable.ic_scan));
        scanProgress.setVisibility(newScanning ? View.VISIBLE : View.INVISIBLE);
    }

    private void setScanningState(final boolean isScanning) {
        scanning = isScanning;
        runOnUiThread(() -> updateScanningUi(isScanning));
    }

    private void setVersionText(String version) {
        // The version header string is followed directly by the version, with no separator added.
        versionText.setText(String.format(Locale.getDefault(), "%s%s", getString(R.string.version_header), version));
    }

    protected static void setElevationCompat(View view, float elevation) {
        // LOLLIPOP is the first level with View.setElevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(elevation);
        } else {
            // ViewCompat handles levels without View.setElevation.
            ViewCompat.setElevation(view, elevation);
        }
    }

    /**
     * Reuses the firmware progress dialog: the final message becomes the title, the message line
     * is hidden, and DismissDialogTask closes it after 3000 ms.
     */
    private void showDialogMessage(String message) {
        progressDialog.setTitle(message);
        progressDialog.setMessage(null);

        new Timer().schedule(new DismissDialogTask(this), 3000);
    }

    private void showUpdateStart(int totalSlices) {

        // Each update start creates a new dialog, showing progress 0 out of the total slice count.
        progressDialog = new ScanProgressDialog(this);
        progressDialog.getDialog().show();
        progressDialog.setTitle(getString(R.string.downloading_title));
        progressDialog.setMessage(String.format(Locale.getDefault(), "%s 0/%d", getString(R.string.downloading_message), totalSlices));
    }

    private void showUpdateProgress(int currentStep) {
        // Steps are shown one-based. With 10 slices, step 0 shows 1/10 under the downloading
        // title, and step 3 switches the title to updating and shows 4/10.
        if (currentStep > 0) {
            progressDialog.setTitle(getString(R.string.updating_title));
        }
        progressDialog.setMessage(String.format(Locale.getDefault(), "%s %d/%d", getString(R.string.downloading_message), currentStep + 1, totalSlices));
    }

    /**
     * Each exported record restarts a 2500 ms timer and reuses the open dialog. For example,
     * records 1, 2 and 3 arriving within 2.5 s of each other update one dialog, and 2.5 s after
     * record 3 CountDismissTask closes it and opens history.
     */
    private void showScanCount(int scanNumber) {
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }

        dialogTimer = new Timer();
        dialogTimer.schedule(new CountDismissTask(this), 2500);

        if (progressDialog == null) {
            progressDialog = new ScanProgressDialog(MainActivity.this);
            progressDialog.getDialog().show();
        }

        progressDialog.setTitle(getString(R.string.scanning_title));
        progressDialog.setMessage(String.format(Locale.getDefault(), "%d %s", scanNumber, getString(R.string.scanning_message)));
    }

    /**
     * Runs inside a RealmManager post. It stops the scanning state and plays the scan sound from
     * the start.
     */
    private void handleNewScan(RealmManager.ScanResult scan, boolean acquiringContact) {

        if (scanning) {
            setScanningState(false);
        }

        if (scan != null) {

            Log.i("V8M", String.format("New scan: %s", scan.record.getTransponder().getId()));

            if (scanSound.isPlaying()) {
                scanSound.seekTo(0);
            }
            scanSound.start();

            Runnable postScanView = () -> openScanResult(scan, acquiringContact);

            // When a contact is being acquired, or the chip is not FDXB, the scan is saved first
            // and the result opens afterwards. An FDXB scan without contact acquisition opens on
            // the UI thread and is not saved here.
            if (acquiringContact) {
                resolveScan(scan, postScanView);
            } else {
                if (scan.record == null || scan.record.getTransponder() == null || scan.record.getTransponder().getType() != Transponder.TransponderType.FDXB.ordinal()) {
                    resolveScan(scan, postScanView);
                } else {
                    runOnUiThread(postScanView);
                }
            }
        }
    }

    /**
     * Transaction body used by recordScan.
     */
    private static void insertRecord(ScanRecord record, Realm db) {
        db.insert(record);
    }

    private void recordScan(String temperature, Transponder scannedTransponder, Runnable action) {
        ScanRecord newRecord = new ScanRecord();
        newRecord.setTransponder(scannedTransponder);
        newRecord.setTemperature(temperature);
        // A fix is attached only if it is at most 5 minutes (300000 ms) old. A fix 4 minutes old
        // is stored, while one 6 minutes old leaves the coordinates unset. Accuracy is truncated
        // to an int.
        if (lastLocation != null && lastLocation.getTime() >= System.currentTimeMillis() - (1000 * 60 * 5)) {
            newRecord.setLatitude(lastLocation.getLatitude());
            newRecord.setLongitude(lastLocation.getLongitude());
            newRecord.setAccuracy((int) lastLocation.getAccuracy());
        }
        // executeTransaction commits before returning, so action only runs after the record is
        // stored.
        RealmManager.instance.realm.executeTransaction(db -> insertRecord(newRecord, db));

        if (action != null) {
            action.run();
        }

    }

    @Override
    public void onBatteryLevel(int batteryLevel) {
        // Shows the level with a percent sign, for example 85 as 85%.
        runOnUiThread(() -> batteryText.setText(String.format(Locale.getDefault(), "%d%%", batteryLevel)));
    }

    @Override
    public void onScanModeChanged(final boolean scanAvailable) {

        // The scanning state follows scanAvailable. In the foreground, the fail sound plays
        // whenever a scan was running before, whatever the new mode is. In the background, a start
        // or failed event is broadcast instead.
        final boolean wasScanning = scanning;
        setScanningState(scanAvailable);

        if (inForeground) {
            if (wasScanning) {
                if (failSound.isPlaying()) {
                    failSound.seekTo(0);
                }
                failSound.start();
            }
        } else {
            Log.i("V8M", "New scan initiated/ended while in background, sending scan broadcast.");
            Intent send = new Intent();
            send.setAction("com.bellavex.petscan.v8m.scanresult.broadcast.event");
            send.putExtra("scanresult.event", scanAvailable ? "event.scan.start" : "event.scan.failed");
            sendBroadcast(send);


        }
    }

    @Override
    public void onConnecting() {
        setConnectingState(true);
    }

    @Override
    public void onConnected() {
        // Connection callbacks clear the connecting state and slide the panel in or out.
        setConnectingState(false);
        updatePanel(true);
    }

    @Override
    public void onConnectionLost(String message) {
        setConnectingState(false);
        updatePanel(false);
    }

    @Override
    public void onVersionReceived(String version) {
        runOnUiThread(() -> setVersionText(version));
    }

    @Override
    public void onConnectionError(String error) {
        setConnectingState(false);
        updatePanel(false);
        runOnUiThread(() -> showMessage(error));
    }

    @Override
    public void onFirmwareUpdateStarted(int totalSlices) {
        Log.w("V8M", String.format("Starting update: %d slices", totalSlices));
        this.totalSlices = totalSlices;
        runOnUiThread(() -> showUpdateStart(totalSlices));
    }

    @Override
    public void onFirmwareUpdateFinished(String message) {
        // The finish message only appears in a dialog opened by onFirmwareUpdateStarted.
        if (progressDialog != null)
            runOnUiThread(() -> showDialogMessage(message));
    }

    @Override
    public void onFirmwareStep(final int currentStep) {
        if (progressDialog != null) {
            runOnUiThread(() -> showUpdateProgress(currentStep));
        }
    }

    @Override
    public void onScanFailed() {
        if (scanning) {
            setScanningState(false);
        }

        // In the background, a failed-scan broadcast replaces the fail sound.
        if (!inForeground) {
            Intent send = new Intent();
            send.setAction("com.bellavex.petscan.v8m.scanresult.broadcast.event");
            send.putExtra("scanresult.event", "event.scan.failed");
            sendBroadcast(send);
        } else {
            if (failSound.isPlaying()) {
                failSound.seekTo(0);
            }
            failSound.start();
        }
    }

    @Override
    public void onExportRecord(RealmManager.ScanResult scan, int scanNumber) {
        // Each record is saved through prepareScan on RealmManager without opening a result, while
        // the UI shows a running count.
        Log.w("V8M", String.format("Receiving scan #%d: %s", scanNumber, scan.record.getTransponder().getId()));
        scan.record.setLatitude(-1);
        scan.record.setLongitude(-1);
        RealmManager.instance.post(() -> prepareScan(scan));
        runOnUiThread(() -> showScanCount(scanNumber));
    }

    @Override
    public void onScanResult(RealmManager.ScanResult scan, boolean acquiringContact) {
        // The lookup and the save run on RealmManager, and handleNewScan is posted there.
        RealmManager.instance.post(() -> handleNewScan(scan, acquiringContact));
    }

}
