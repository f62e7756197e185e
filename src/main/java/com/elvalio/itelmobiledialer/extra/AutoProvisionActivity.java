package com.elvalio.itelmobiledialer.extra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ivitta_apps_limited.hya.R;

/**
 * The first-run screen: it welcomes the user, who goes on to sign in from here.
 */
public class AutoProvisionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_provision);
    }

    public void onClick(View view) {
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }
}
