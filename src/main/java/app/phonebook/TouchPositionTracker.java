/*
 * Stores each touch's position within a row in ContactsFragment's static touchX and touchY;
 * returning false leaves the event unconsumed.
 */
package app.phonebook;

import android.view.MotionEvent;
import android.view.View;

final class TouchPositionTracker implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ContactsFragment.touchX = event.getX();
        ContactsFragment.touchY = event.getY();
        return false;
    }
}
