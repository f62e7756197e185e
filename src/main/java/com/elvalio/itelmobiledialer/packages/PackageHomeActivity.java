/*
 * Entry screen for the package flow: it sets the package_home_activity layout and puts a
 * PackageListFragment into fl_container, the same container DealChartFragment later adds its
 * confirmation fragment to.
 */
package com.elvalio.itelmobiledialer.packages;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ivitta_apps_limited.hya.R;

import fragments.PackageListFragment;

public class PackageHomeActivity extends FragmentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.package_home_activity);

        FragmentTransaction supportFragment = getSupportFragmentManager().beginTransaction();
        // Runs on every onCreate, including recreation, so the list fragment is replaced anew each
        // time.
        supportFragment.replace(R.id.fl_container, new PackageListFragment(), null);
        supportFragment.commit();
    }
}
