/*
 * Starts a camera capture or an image picker through the activity, then turns the activity's
 * result back into a uri for the callback. For a camera shot, pickImage must run first, because it
 * creates the output uri that handleActivityResult later passes on. The two request codes tell the
 * two cases apart when the result comes back.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Picks an image with the camera or from the gallery for an activity, which hands its activity
 * results to handleActivityResult; the picked image goes to the ProfileCallback.
 */
public class ImagePickerHelper {
    /**
     * The activity must forward results with these codes unchanged; any other code is ignored.
     */
    static final int REQUEST_CAMERA = 201;
    static final int REQUEST_GALLERY = 202;

    private final Activity activity;
    private final ProfileCallback callback;
    /**
     * Set only by a camera pick and read when the camera result arrives.
     */
    private Uri cameraUri;

    public ImagePickerHelper(Activity activity, ProfileCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void pickImage(ImagePickerType type) {
        if (type == ImagePickerType.FROM_CAMERA) {
            cameraUri = CameraUtils.getMediaFileUri(CameraUtils.MediaFileType.IMAGE, activity);
            // With EXTRA_OUTPUT the camera app writes to cameraUri, and the flags let it write
            // there.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } else if (type == ImagePickerType.FROM_GALLERY) {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
        } else {
            // Any other type, including null, shows the system chooser over the same gallery
            // intent.
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(Intent.createChooser(gallery, null), REQUEST_GALLERY);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick never reaches the callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The camera's own result data is not used; the uri chosen before capture is passed
            // on.
            callback.onImagePicked(cameraUri);
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            callback.onImagePicked(data.getData());
        }
    }
}
