/*
 * Timer task that closes MainActivity's progress dialog if one is showing and sets the field to
 * null, which the activity reads as no dialog.
 */
package com.bellavex.petscan.chipreader;

import java.util.TimerTask;

class DismissDialogTask extends TimerTask {

    final MainActivity activity;

    DismissDialogTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.getDialog().dismiss();
            activity.progressDialog = null;

        }
    }
}
