/*
 * Forwards a long press to the ImageZoomController's long-click listener, if one is set, passing
 * the controller's image view.
 */
package app.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class LongPressListener extends GestureDetector.SimpleOnGestureListener {

    final ImageZoomController zoomController;

    LongPressListener(ImageZoomController zoomController){
        this.zoomController = zoomController;
    }
    @Override
    public void onLongPress(MotionEvent e){
        // The listener is read on each press, so one set or cleared later takes effect.
        if(zoomController.longClickListener!=null){
            zoomController.longClickListener.onLongClick(zoomController.getImageView());
        }
    }
}
