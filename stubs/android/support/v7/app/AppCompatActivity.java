/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7): the
 * registries here don't serve the support library whole. A plain Activity; the manifest's theme
 * gives the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
