/*
 * Confirmation screen that shows the text passed in the confirm_text intent extra. The back
 * control does the same as the system back button. The home control opens RootActivity with the
 * switch_to_home extra and finishes this screen, so it does not stay on the back stack.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

public class PackageConfirmActivity extends Activity {

    public static final int defaultIndex = 0;

    private TextView confirmTextView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.package_confirmation_layout);

        confirmTextView = findViewById(R.id.pkgConfirmText);

        // If the intent carries no confirm_text extra, this is null and the TextView is left
        // showing empty text.
        String confirmText = this.getIntent().getStringExtra("confirm_text");

        confirmTextView.setText(confirmText);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PackageConfirmActivity.this, RootActivity.class);
                intent.putExtra("switch_to_home", "switch_to_home");
                startActivity(intent);
                finish();
            }
        });
    }

    public void onClick(View view) {

        view.getId();

    }
}
