package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.elvalio.itelmobiledialer.util.AppUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes a photo, or a video with the extra "video", with the device's camera app into a new file
 * of the app's, and returns the file's path as the result's "path".
 */
public class FullscreenCameraCaptureActivity extends Activity {
    private File file;

    /** What the chat does with the pictures and videos the capture and gallery pages give it. */
    public interface CaptureListener {
        void onImageCaptured(String path);

        void onVideoCaptured(String path);

        void onGalleryImagesSelected(ArrayList paths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean video = getIntent().getBooleanExtra("video", false);
        File directory = getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        file = new File(directory, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AppUtil.providerAuthority, file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && file.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        } else {
            file.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
