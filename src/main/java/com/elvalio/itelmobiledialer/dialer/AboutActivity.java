/*
 * Fills one text view with the version name from the package manager and wires a back button.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

/** Shows the app's name and version. */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the version shows as empty text inside
            // the formatted string.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
        // The back button behaves like the system back key.
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
    }
}
