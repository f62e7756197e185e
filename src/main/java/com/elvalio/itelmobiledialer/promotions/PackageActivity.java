/*
 * Activity that only sets the activity_package layout; everything it shows comes from that layout.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ivitta_apps_limited.hya.R;

public class PackageActivity extends FragmentActivity {
    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_package);
    }
}
