/*
 * Turns a contact Uri from the picker into a list whose first entry is the display name and whose
 * later entries are that contact's phone numbers.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/** Reads a contact that the contacts picker returned. */
public final class ContactsSelectionUtil {
    private static final ContactsSelectionUtil instance = new ContactsSelectionUtil();

    public static ContactsSelectionUtil getInstance() {
        return instance;
    }

    /** The contact's name, then each of its phone numbers. */
    public ArrayList<String> getNumbers(Context context, Uri contactUri) {
        // Stays empty when the contact is not found; otherwise index 0 is the name even if it has
        // no numbers.
        ArrayList<String> result = new ArrayList<>();
        try (Cursor contact = context.getContentResolver().query(contactUri,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (contact == null || !contact.moveToFirst()) {
                return result;
            }
            result.add(contact.getString(1));
            try (Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {contact.getString(0)}, null)) {
                // Numbers come in the provider's order; failures here are not caught and reach the
                // caller.
                while (phones != null && phones.moveToNext()) {
                    result.add(phones.getString(0));
                }
            }
        }
        return result;
    }
}
