/*
 * Touch listener that drags a video surface inside the bounds of a container view and forwards
 * confirmed single taps to the video call activity. Each event first goes to a gesture detector. A
 * down event then records the touch point and the target's position, move events add the finger's
 * travel to that position and clamp it to the container, and an up event resets the state. The
 * activity passed in must be a VideoCallFrameActivity, or the constructor's cast throws.
 */
package app.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

@SuppressLint("NewApi")
public final class VideoTouchDragListener implements View.OnTouchListener {
 
    /**
     * Id of the pointer that drives the drag; -1 means none is tracked.
     */
    private int activePointerId = -1;
    private float downX;
    private float downY;
    private float offsetX;
    private float offsetY;
    private float maxX;
    private float minX;
    private float minY;
    private View target;
    private View container;
    GestureDetectorCompat gestureDetector;
	VideoCallFrameActivity activity;
 

    /**
     * @param target the View to be dragged
     * @param container the view used as a bounding box
     */
    public VideoTouchDragListener(Context context, Activity activity, SurfaceView target, RelativeLayout container) {
        this.target = target;
        this.container = container;
        
        gestureDetector = new GestureDetectorCompat(context, new DragGestureListener());
        
        this.activity= (VideoCallFrameActivity)activity;
    }
    
    @SuppressLint("NewApi") @Override
    public boolean onTouch(final View view, final MotionEvent event) { 
     	
    	gestureDetector.onTouchEvent(event);
    	
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            activePointerId = event.getPointerId(0);
            
            downX = event.getX(0);
            downY = event.getY(0);
            
            //set initial offset
            if (offsetX == 0) {
            	offsetX = target.getX();
            }
            	
            if (offsetY == 0) {
            	offsetY = target.getY();
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        {
        	offsetX = 0;
        	offsetY = 0;
        	downX = 0;
        	downY = 0;
        	
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        {
            // A cancel only drops the tracked pointer; the offsets keep their values until the
            // next up event.
            activePointerId = -1;
            break;
        }
        case MotionEvent.ACTION_MOVE:
        {
            // find the index of the active pointer and fetch its position
            final int activePointerIndex = event.findPointerIndex(activePointerId);
            float currentX = event.getX(activePointerIndex);
            float currentY = event.getY(activePointerIndex);
            
            // Travel is measured from the down point and added to the stored offset on each move.
            float diffX = currentX - downX;
            float diffY = currentY - downY;
            
            offsetX += diffX;
            offsetY += diffY;
            
            try {
            	minX  = container.getX();
				minY = container.getY();
				// The bounds keep the whole target inside the container. For example, a container
				// at x=0 that is 500 wide and a target 200 wide give maxX = 300.
				maxX = minX+container.getWidth()-target.getWidth();
        	   	float maxY = minY+container.getHeight()-target.getHeight();
        	   	if (offsetX < minX) {
        		   offsetX = minX;
        	   	}
        	   
        	   	if (offsetX > maxX) {
        		   offsetX = maxX;
        	   	}
        	   
        	   	
        	   	if (offsetY < minY) {
        		   offsetY = minY;
        	   	}
        	   
        	   	if (offsetY > maxY) {
        		   offsetY = maxY;
        	   	}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	   
       	   target.setX(offsetX);
       	   target.setY(offsetY);

        }
        	
            break;
        case MotionEvent.ACTION_POINTER_UP:
        {
            // Pulls the index of the lifted pointer out of the action's upper bits.
            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);
            if (pointerId == activePointerId) {
                // When the tracked finger lifts, tracking moves to whichever of the first two
                // pointers is still down.
                final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
                activePointerId = event.getPointerId(newPointerIndex);
            }
            break;
        }
     }
     // Returning true consumes every event, so this listener keeps receiving the rest of the
     // gesture.
     return true;
   } 

	final class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onDoubleTap(final MotionEvent e) {

			// Double taps are consumed with no action, so they do not count as single taps.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap means no second tap followed, so a double tap never triggers
			// these activity calls.
			activity.onSurfaceTapped();
			activity.updateAfterTap();

			return true;
		}
	}

}
