/*
 * Runs once at process start to set up shared state. It creates the RealmManager, loads two
 * typefaces into static fields that activities read, and makes the single ReaderConnection and
 * DeviceSettings. Activities reach those through static getters, which cast the activity's
 * Application to this class.
 */
package com.bellavex.petscan.chipreader;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class V8mApplication extends Application {
    public static Typeface lobsterTypeface;
    public static Typeface robotoTypeface;
    protected ReaderConnection readerConnection;

    protected DeviceSettings deviceSettings;

    /**
     * Returns null when the activity has no application.
     */
    protected static DeviceSettings getDeviceSettings(Activity activity) {
        V8mApplication app = (V8mApplication) activity.getApplication();
        return (app != null) ? app.deviceSettings : null;
    }

    protected static ReaderConnection getReaderConnection(Activity activity) {
        V8mApplication app = (V8mApplication) activity.getApplication();
        // When there is no application, it shows an exit dialog and still returns a separate new
        // ReaderConnection, so callers never get null.
        if (app == null) {
            new AlertDialog.Builder(activity, R.style.AppTheme_AppDialog)
                    .setTitle(R.string.title_application_error)
                    .setMessage(R.string.error_application_solved)
                    .setNeutralButton(R.string.action_exit_application, (dlg, id) -> finishOnError(activity, dlg, id))
                    .show();
            return new ReaderConnection();
        } else
            return app.readerConnection;
    }

    private static void finishOnError(Activity activity, DialogInterface unused, int id) {
        activity.finish();
    }

    private static void logDatabaseInfo() {
        Log.i("V8M", String.format("Realm Database: %s path: %s",
                RealmManager.instance.realm.toString(),
                RealmManager.instance.realm.getPath()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before anything posts to it; the logging task is posted right after.
        RealmManager.instance = new RealmManager(this);
        RealmManager.instance.post(V8mApplication::logDatabaseInfo);
        // Application.onCreate runs before any activity, so these fields are set before activities
        // read them.
        lobsterTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Lobster-Regular.ttf");
        robotoTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        readerConnection = new ReaderConnection();
        deviceSettings = new DeviceSettings(this);
    }
}
