/*
 * Timer task that closes MainActivity's progress dialog if one is showing, clears the shared
 * field, and then opens the history screen through the activity's history listener.
 */
package com.bellavex.petscan.chipreader;

import java.util.TimerTask;

class CountDismissTask extends TimerTask {

    final MainActivity activity;

    CountDismissTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.getDialog().dismiss();
            activity.progressDialog = null;
        }

        activity.historyClickListener.onClick(null);
    }
}
