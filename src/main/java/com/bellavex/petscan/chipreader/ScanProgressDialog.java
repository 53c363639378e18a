/*
 * Wraps an AlertDialog built from a layout with title and message text views, both set in the
 * Roboto typeface. Passing null for either text hides that line, and any other value shows it
 * again.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ScanProgressDialog {

    private TextView titleView;
    private TextView messageView;
    private AlertDialog dialog;

    ScanProgressDialog(Context context) {
        // Inflate the layout
        View v = View.inflate(context, R.layout.scan_progress_dialog, null);

        // If inflation returns null, the views and the dialog all stay null.
        if (v == null) {
            return;
        }

        titleView = v.findViewById(R.id.dialog_title);
        titleView.setTypeface(V8mApplication.robotoTypeface);
        messageView = v.findViewById(R.id.dialog_message);
        messageView.setTypeface(V8mApplication.robotoTypeface);

        // Built with the transparent dialog style. Callers show it through getDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentAlertDialog);
        builder.setView(v);
        dialog = builder.create();
    }

    protected AlertDialog getDialog() {
        return dialog;
    }

    void setMessage(CharSequence message) {
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    void setTitle(CharSequence title) {
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }
}
