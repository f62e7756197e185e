/*
 * Adds a second gesture detector to the PhotoView attacher. Every touch goes to the long-press
 * detector first and then to the attacher, so long presses are recognised alongside pinch and
 * double-tap zoom.
 */
package app.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Makes an ImageView zoomable on PhotoView's attacher: a double tap steps the scale through 1.0,
 * 1.75 and 3.0 at the tapped point (DoubleTapZoomListener), and a long press reaches the
 * long-click listener (LongPressListener).
 */
public final class ImageZoomController extends PhotoViewAttacher {
    View.OnLongClickListener longClickListener;
    private final GestureDetector longPressDetector;

    public ImageZoomController(ImageView imageView) {
        super(imageView);
        setOnDoubleTapListener(new DoubleTapZoomListener(this));
        // The detector is built on the image's context and reports to a LongPressListener that
        // receives this controller.
        longPressDetector = new GestureDetector(imageView.getContext(), new LongPressListener(this));
    }

    public void zoomTo(float scale, float focalX, float focalY) {
        // Animate is false, so the scale jumps straight to the new value around the focal point.
        setScale(scale, focalX, focalY, false);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        // The listener is only stored in this package-visible field; the attacher's own setter is
        // not called.
        longClickListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's result is ignored, so the attacher always handles the event too.
        longPressDetector.onTouchEvent(event);
        return super.onTouch(view, event);
    }
}
