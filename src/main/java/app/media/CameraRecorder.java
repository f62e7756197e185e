/*
 * Registers itself on the preview surface's holder, so the surface's lifecycle drives the camera.
 * When the surface is created, a camera is opened, its preview is pointed at the surface and a
 * PreviewFrameListener is attached. When the surface is destroyed, the camera is released. release
 * may be called any number of times, because it does nothing once camera is null.
 */
package app.media;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The local camera's preview on the video call screen, from the front camera where there is one.
 * Preview frames go to an encoder while one is set.
 */
public final class CameraRecorder implements SurfaceHolder.Callback {
    /** What takes the camera's frames for sending. */
    public interface FrameEncoder {
        void encode(byte[] frame);
    }

    FrameEncoder encoder;
    volatile boolean enabled = true;
    private Camera camera;

    public CameraRecorder(SurfaceView preview) {
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts at camera 0 and ends at the last front-facing index, so a device without a front
        // camera uses camera 0.
        int front = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front = i;
            }
        }
        try {
            camera = Camera.open(front);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new PreviewFrameListener(this));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w("MyCamera", "no camera preview: " + e.getMessage());
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    public void release() {
        if (camera != null) {
            // The callback is cleared first, so no frame reaches the listener while the camera
            // stops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
