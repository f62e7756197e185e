/*
 * Swaps the phone book and favourites fragments in one container and shows a detail pane in their
 * place. The fragments call back through onContactSelected, which fills the pane, and
 * onContactClicked, which reveals it. The chosen number is kept in number for the chat and call
 * buttons. The activity must be hosted in a RootActivity, because the call button uses that
 * parent's dialpad.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.ivitta_apps_limited.hya.R;

import app.media.ContactPresenceCache;
import app.phonebook.ContactClickedListener;
import app.phonebook.ContactSelectedListener;
import app.phonebook.ContactsFragment;
import app.phonebook.FavoriteContactsFragment;

/**
 * The contacts tab: the phone book and the favourites. A tapped contact shows in its own pane,
 * from which the user calls its number on the dialpad or chats with it.
 */
public class ContactsActivity extends FragmentActivity implements ContactSelectedListener, ContactClickedListener {
    private View pane;
    private View list;
    private String number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        pane = findViewById(R.id.contact_pane);
        list = findViewById(R.id.contacts_container);
        // The presence cache is set up with this activity's loader manager before any list
        // fragment is added.
        ContactPresenceCache.initialize(getApplicationContext(), LoaderManager.getInstance(this));
        // After recreation the fragment manager restores the list that was shown, so a new list is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            show(new ContactsFragment());
        }
        // Each tap builds a new fragment and hides the pane, so switching lists always shows the
        // list.
        findViewById(R.id.show_contacts).setOnClickListener(v -> show(new ContactsFragment()));
        findViewById(R.id.show_favorites).setOnClickListener(v -> show(new FavoriteContactsFragment()));
        findViewById(R.id.contact_pane_back).setOnClickListener(v -> showPane(false));
        findViewById(R.id.contact_pane_chat).setOnClickListener(v ->
                startActivity(new Intent(this, SendMessageActivity.class).putExtra("number", number)));
        // getParent must be a RootActivity. showDialer runs first so that getCurrentActivity then
        // returns the dialpad, which receives the number.
        findViewById(R.id.contact_pane_call).setOnClickListener(v -> {
            RootActivity root = (RootActivity) getParent();
            root.showDialer();
            ((ITelMobileDialerGUI) root.getCurrentActivity()).dial(number);
        });
    }

    private void show(Fragment fragment) {
        showPane(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.contacts_container, fragment).commit();
    }

    private void showPane(boolean shown) {
        // The pane and the list are never visible at the same time.
        pane.setVisibility(shown ? View.VISIBLE : View.GONE);
        list.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onContactSelected(Bundle meta) {
        // The default covers a missing or null number; a contact without one is looked up by _id,
        // which is 0 when absent.
        number = meta.getString("number", "");
        if (number.isEmpty()) {
            number = phoneNumber(meta.getLong("_id"));
        }
        ((TextView) findViewById(R.id.contact_pane_name)).setText(meta.getString("name"));
        ((TextView) findViewById(R.id.contact_pane_number)).setText(number);
    }

    /** Pane 1 is a contact from the phone book, 2 one from the favourites: both show its pane. */
    @Override
    public void onContactClicked(int paneId) {
        // paneId is not read, so both panes behave the same.
        showPane(true);
    }

    /** The contact's first phone number, for a contact who is no subscriber. */
    private String phoneNumber(long contactId) {
        // The try-with-resources block closes the cursor on every path.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null)) {
            // A null cursor or a cursor with no rows gives an empty number, which the chat and
            // call buttons then use as it is.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
