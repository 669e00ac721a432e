/*
 * Stand-in for the support library's ActivityCompat (com.android.support:support-compat): the
 * registries here don't serve the support library whole. Only requestPermissions, which asks the
 * activity itself, as the platform does since API 23.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always calls the API 23 method; the support library instead reports current grants below
        // API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
