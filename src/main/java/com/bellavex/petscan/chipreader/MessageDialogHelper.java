/*
 * Shows a one-button dialog for a message string, taking an optional title from a "[[title]]"
 * prefix.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

abstract class MessageDialogHelper {
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    // A message of the form "[[title]]body" is shown with its own title.
    static void showMessageDialog(Context context, String message) {
        // A message is split only when it both starts with "[[" and contains "]]":
        // "[[Error]]Reader offline" gives title "Error" and body "Reader offline", while
        // "Error]]x" is shown whole with a null title, so the dialog has no title.
        String title = (message.startsWith("[[") && message.contains("]]"))
                ? message.substring(2, message.indexOf("]]"))
                : null;
        String body = (message.startsWith("[[") && message.contains("]]"))
                ? message.substring(message.indexOf("]]") + 2)
                : message;
        new AlertDialog.Builder(context, R.style.AppTheme_AppDialog)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton(android.R.string.cancel, MessageDialogHelper::dismissDialog)
                .show();
    }
}
