/*
 * Activity that shows PackageFragment.getInstance() in the pack_container view.
 * requestWindowFeature has to come before setContentView, as Android requires. replace removes any
 * fragment already in the container, such as one restored from saved state, before adding the new
 * one.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ivitta_apps_limited.hya.R;

public class FragPack extends FragmentActivity {
    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        setContentView(R.layout.activity_frag_pack);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.pack_container, PackageFragment.getInstance(), null);

        fragmentTransaction.commit();
    }
}
