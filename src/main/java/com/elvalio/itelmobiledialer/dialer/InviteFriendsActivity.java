/*
 * Lives for a single pick: it opens the phone picker at once, and on any result it either opens
 * the SMS app with the invitation or simply closes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.ivitta_apps_limited.hya.R;

/** The SMS invite: picks a contact's number and hands the invitation text to the SMS app. */
public class InviteFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request code is not checked in onActivityResult, since this is the only request
        // made.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked URI is queried for the number column only.
            try (Cursor phone = getContentResolver().query(data.getData(),
                    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                if (phone != null && phone.moveToFirst()) {
                    // The number is URI-encoded so characters such as + or spaces survive in the
                    // smsto address.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone.getString(0))))
                            .putExtra("sms_body", getString(R.string.sms_content)));
                }
            }
        }
        // Also finishes after a cancelled, empty or failed pick, so the screen never stays open.
        finish();
    }
}
