package app.phonebook;

import android.os.Bundle;

/**
 * Notified when a contact has been selected, with a Bundle holding the
 * data of the selected contact.
 */
public interface ContactSelectedListener {
    /**
     * Keys come from ContactClickListener: name, _id, is_default and number.
     */
    void onContactSelected(Bundle meta);
}
