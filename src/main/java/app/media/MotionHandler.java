/*
 * Callback contract for objects that receive touch events as MotionEvent.
 */
package app.media;

import android.view.MotionEvent;

public interface MotionHandler {

	public void onTouchEvent(MotionEvent event);
}
