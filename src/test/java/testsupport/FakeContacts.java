/*
 * Serves contact queries from a static list set by install, registered under the contacts
 * authority so the app's ContactsContract queries reach it. query chooses rows from what the URI
 * and selection ask for, then builds each cursor row in the caller's projection through column.
 * Writes change nothing.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts for tests (Robolectric has no contacts provider): answers phone lookups
 * by number (its digits), lists the contacts (by name filter, or the starred ones) and each one's
 * phone.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Static, so install's rows serve every later query until the next install replaces them.
     */
    private static final List<Object[]> contacts = new ArrayList<>();

    /** Registers the provider with these contacts, each {id, name, lookup key, number, starred}. */
    public static void install(Object[]... rows) {
        contacts.clear();
        // contact[0] must be a Long: the phones query compares it with Long.valueOf of the
        // selection argument.
        contacts.addAll(List.of(rows));
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        // Phone lookups and URIs with a filter segment carry the search text as their last
        // segment; any other URI lists every contact.
        String filter = lookup || uri.getPathSegments().contains("filter") ? uri.getLastPathSegment() : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] contact : contacts) {
            boolean matches = filter == null
                    || (lookup ? digits(contact[3]).equals(digits(filter)) : ((String) contact[1]).toLowerCase().startsWith(filter.toLowerCase()));
            // A phones URI with selection arguments asks for one contact's numbers, with args[0]
            // as its id.
            boolean phonesOfOne = uri.getPath().contains("phones") && args != null;
            if (!matches || (phonesOfOne && !contact[0].equals(Long.valueOf(args[0])))
                    || (selection != null && selection.contains("starred") && !Boolean.TRUE.equals(contact[4]))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(contact, projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** A number's digits: a phone lookup matches numbers written either way. */
    private static String digits(Object number) {
        // \D strips every non-digit, including spaces, dashes and plus signs.
        return ((String) number).replaceAll("\\D", "");
    }

    private static Object column(Object[] contact, String name) {
        // Each contact has one number, so contact and phone ids are the same value; unknown
        // columns come back null.
        switch (name) {
            case "_id": case "contact_id": return contact[0];
            case "display_name": return contact[1];
            case "lookup": return contact[2];
            case "number": case "data1": return contact[3];
            case "starred": return Boolean.TRUE.equals(contact[4]) ? 1 : 0;
            case "has_phone_number": return 1;
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
