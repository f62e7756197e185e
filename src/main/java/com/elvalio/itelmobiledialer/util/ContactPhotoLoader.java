/*
 * Answers questions about a phone number from the device contacts provider: id, lookup key,
 * display name and photo, plus the owner's profile photo and a cursor of starred contacts. All
 * number lookups go through lookup, which returns one column of the first PhoneLookup match, or
 * null when the number is empty, unmatched or the query throws. The photo by number first finds
 * the id, then opens that contact's photo stream.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks up a phone number in the device's contacts: the contact's id, lookup key, name and photo.
 * Each lookup answers null (or -1 for the id) where the number is no contact's.
 */
public final class ContactPhotoLoader {

    private ContactPhotoLoader() {
    }

    /**
     * Catching RuntimeException also covers SecurityException, which is thrown when contacts
     * permission is missing, so callers see null rather than a crash.
     */
    private static String lookup(Context context, String number, String column) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Uri.encode keeps characters such as '#' or '/' in the number from breaking the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor and accepts a null one; only the first matching row
        // is used.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static long getContactId(Context context, String number) {
        String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        // -1 stands for "no contact"; other callers check for id below zero.
        return id == null ? -1 : Long.parseLong(id);
    }

    /** Finds the number's contact ahead of the name and photo lookups; returns its id. */
    public static long lookupContact(Context context, String number) {
        // Same result as getContactId.
        return getContactId(context, number);
    }

    /** The photo of the device owner's own contact card, or null. */
    public static Uri getOwnPhotoUri(Context context) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] {ContactsContract.Profile.PHOTO_URI}, null, null, null)) {
            String uri = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            // A profile without a photo gives null rather than a Uri.
            return uri == null ? null : Uri.parse(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        long id = getContactId(context, number);
        // Skips the photo query when the number has no contact.
        return id < 0 ? null : getContactPhoto(context, id);
    }

    public static Bitmap getContactPhoto(Context context, long id) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // The stream is null when the contact has no photo.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The photo of the device owner's own contact card, or null. */
    public static Uri getContactPhotoUri(Context context) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] {ContactsContract.Profile.PHOTO_URI}, null, null, null)) {
            String photo = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            return photo == null ? null : Uri.parse(photo);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The starred contacts: _id, display_name and lookup. */
    public static Cursor getContactsCursor(Context context) {
        // Not guarded: a permission failure propagates, and the caller must close the returned
        // cursor, which may be null. Names sort with the locale's collation.
        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.STARRED + "=1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }
}
