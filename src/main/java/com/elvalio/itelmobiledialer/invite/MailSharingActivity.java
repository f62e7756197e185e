/*
 * Shows email and Gmail share choices, each as a text button and an image. The email text button
 * and the Gmail image only set shareStarted, while the other two get listeners whose handlers are
 * empty. Once shareStarted is set, the next onResume clears it and closes the activity.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

public class MailSharingActivity extends Activity {
    public boolean shareStarted;

    private TextView shareByEmailButton;
    private TextView shareByGmailButton;

    private ImageView emailImage;
    private ImageView gmailImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_mail_share);

        shareStarted = false;

        //TextViews
        shareByEmailButton = findViewById(R.id.share_by_email_button);
        shareByGmailButton = findViewById(R.id.share_by_gmail_button);

        //ImageView
        emailImage = findViewById(R.id.email);
        gmailImage = findViewById(R.id.gmail);

        shareByEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareStarted = true;
            }
        });

        emailImage.setOnClickListener(new EmailClickListener());

        gmailImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareStarted = true;
            }
        });

        shareByGmailButton.setOnClickListener(new GmailClickListener());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onCreate clears the flag, so it is false on the first resume and the screen stays open
        // until a choice has set it.
        if (shareStarted)
        {
            shareStarted = false;

            finish();
        }
    }
}
