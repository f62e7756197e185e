/*
 * Approves every pre-draw pass unchanged: onPreDraw always returns true, and the fragment passed
 * in is not kept.
 */
package app.phonebook;

import android.view.ViewTreeObserver;

/** Lets the contact list's window draw each frame as laid out. */
final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    PreDrawListener(ContactsFragment fragment) {
    }

    @Override
    public boolean onPreDraw() {
        return true;
    }
}
