/*
 * Shows the confirmation message passed in the launching intent's "confirm_text" extra. The back
 * button returns to the previous screen. The home button opens RootActivity with a
 * "switch_to_home" extra and closes this screen.
 */
package com.elvalio.itelmobiledialer.extra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

public class PackageConfirmActivity extends Activity {

	public static final int DEFAULT_VALUE = 0;
	private TextView confirmText;

	public PackageConfirmActivity()
	{
		
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView or
		// the call throws.
		requestWindowFeature(1);
		setContentView(R.layout.package_confirmation_layout);
		confirmText = (TextView) findViewById(R.id.pkgConfirmText);
		Intent intent = getIntent();
		// The extra is used as given, with no fallback text.
		String text = intent.getStringExtra("confirm_text");
		confirmText.setText(text);
		View btn = findViewById(R.id.back);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View btn2 = findViewById(R.id.home);
		btn2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PackageConfirmActivity.this,
						RootActivity.class);
				intent.putExtra("switch_to_home","switch_to_home");
				PackageConfirmActivity.this.startActivity(intent);
				// Finishing here keeps this confirmation out of the back stack, so back from
				// RootActivity does not return to it.
				PackageConfirmActivity.this.finish();	
			}
		});

	}

	public void onClick(View view) {	
		int id = view.getId();		
	}
}
