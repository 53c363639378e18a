/*
 * Starts the app with permissions denied. It checks that the application built its shared objects,
 * that the main screen shows its three buttons, and that the denial dialog's neutral button
 * finishes the activity.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

public class StartJobTest extends AppRun {

    @Test
    public void startsAndClosesWhenAPermissionIsDenied() throws Exception {
        // The application must have built its typefaces, reader connection and device settings
        // before any activity is started.
        V8mApplication app = (V8mApplication) RuntimeEnvironment.getApplication();
        assertNotNull(V8mApplication.lobsterTypeface);
        assertNotNull(V8mApplication.robotoTypeface);
        assertNotNull(app.readerConnection);
        assertNotNull(app.deviceSettings);

        // Starting with false is expected to leave the denial dialog as the latest one shown.
        MainActivity activity = startApp(false);
        assertNotNull(realm());
        for (int button : new int[]{R.id.reader_button, R.id.history_button, R.id.database_button})
            assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(2131755103), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Only the start of the message is checked: the denial text and a blank line, after which
        // more text may follow.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith(app.getString(R.string.dialog_text_permission_denied) + "\n\n"));
        assertEquals(app.getString(2131755047), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
