package com.elvalio.itelmobiledialer.ims;

import java.util.ArrayList;

/**
 * Holds the chat's capture listener. The capture page itself starts the device's camera app
 * through the chat (ImageCaptureFragment).
 */
public final class FullscreenCameraCaptureActivity {
    private FullscreenCameraCaptureActivity() {
    }

    /** What the chat does with the pictures and videos the capture and gallery pages give it. */
    public interface CaptureListener {
        void onImageCaptured(String path);

        void onVideoCaptured(String path);

        void onGalleryImagesSelected(ArrayList paths);
    }
}
