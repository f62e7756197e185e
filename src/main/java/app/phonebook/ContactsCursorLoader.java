/*
 * Background loader whose result is the cursor from ContactPhotoLoader.getContactsCursor;
 * ContactsFragment uses it for the favorites load.
 */
package app.phonebook;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.media.AbstractCursorLoader;

import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

final class ContactsCursorLoader extends AbstractCursorLoader {

    ContactsCursorLoader(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public final Object loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = ContactPhotoLoader.getContactsCursor(getContext());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }
}
