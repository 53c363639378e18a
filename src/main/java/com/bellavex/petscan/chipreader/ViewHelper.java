/*
 * Declares a package-private static helper taking a View, with an empty body.
 */
package com.bellavex.petscan.chipreader;

import android.view.View;

abstract class ViewHelper {
    static void resetView(View view) {
    }
}
