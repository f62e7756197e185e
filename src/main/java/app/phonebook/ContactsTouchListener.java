/*
 * Handles touches on the side index. On a press it stores the point in ContactsFragment's static
 * scrollX and scrollY and calls scrollToSection. Every event then goes to the fragment's
 * gestureDetector, and a release hides scrollText.
 */
package app.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the side index: a touch jumps the list to the section under the finger, a drag
 * follows it through the gesture detector, and lifting the finger hides the section label.
 */
final class ContactsTouchListener implements View.OnTouchListener {
    private final ContactsFragment fragment;

    ContactsTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ContactsFragment.scrollX = event.getX();
            ContactsFragment.scrollY = event.getY();
            fragment.scrollToSection();
        }
        fragment.gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.scrollText.setVisibility(View.INVISIBLE);
        }
        // Every event is consumed, the press included, so the rest of the gesture keeps coming to
        // this listener.
        return true;
    }
}
