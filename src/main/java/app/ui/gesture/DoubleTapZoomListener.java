/*
 * Handles double taps on a zoomable image by stepping the ImageZoomController's scale through
 * fixed levels, centred on the tap point. Double-tap follow-up events are never consumed, and a
 * single tap is never consumed either. Without a controller, every handler returns false.
 */
package app.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class DoubleTapZoomListener implements GestureDetector.OnDoubleTapListener {

    private ImageZoomController zoomController;

    public DoubleTapZoomListener(ImageZoomController zoomController) {
        this.zoomController = zoomController;
    }

    public boolean onDoubleTap(MotionEvent e) {
        if (zoomController == null) {
            return false;
        }
        try {
            final float currentZoom = zoomController.getScale();
            // Cycles the zoom 1.75 -> 3.0 -> 1.0
            if (currentZoom < 1.75F) {
                zoomController.zoomTo(1.75F, e.getX(), e.getY());
            } else if (currentZoom >= 1.75F && currentZoom < 3.0F) {
                zoomController.zoomTo(3.0F, e.getX(), e.getY());
            } else {
                zoomController.zoomTo(1.0F, e.getX(), e.getY());
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        // Returns true even when the zoom call threw and was ignored, so the gesture still counts
        // as handled.
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent arg0) {
        if (zoomController == null) {
            return false;
        }

        zoomController.getImageView();

        return false;
    }
}
