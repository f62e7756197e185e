/*
 * Shows the total passed in the "earningsTotal" intent extra. Back defers to onBackPressed, and
 * home opens RootActivity with a "switch_to_home" extra and then finishes this screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

public class EarningsActivity extends Activity
{
    public static final int DEFAULT_CODE=0;

    @Override
    protected final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.earnings_activity);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }

        });
        findViewById(R.id.home).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent=new Intent(EarningsActivity.this,RootActivity.class);
                intent.putExtra("switch_to_home","switch_to_home");
                EarningsActivity.this.startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from
                // RootActivity does not return here.
                EarningsActivity.this.finish();

            }

        });

        String earningBalance=getIntent().getStringExtra("earningsTotal");
        System.out.println("totalEarning "+earningBalance);
        TextView earningEnabledText=findViewById(R.id.earning);
        // If the extra is absent, string concatenation shows the word null.
        earningEnabledText.setText("You have earned "+earningBalance);
    }
}
