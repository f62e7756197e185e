package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;

/** The attachment page that takes a photo or a video and hands it to the chat to send. */
public class ImageCaptureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(button(R.string.take_photo, false));
        page.addView(button(R.string.record_video, true));
        return page;
    }

    private Button button(int label, boolean video) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> startActivityForResult(
                new Intent(getContext(), FullscreenCameraCaptureActivity.class).putExtra("video", video), video ? 2 : 1));
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        FullscreenCameraCaptureActivity.CaptureListener listener = (FullscreenCameraCaptureActivity.CaptureListener) getActivity();
        if (requestCode == 2) {
            listener.onVideoCaptured(data.getStringExtra("path"));
        } else {
            listener.onImageCaptured(data.getStringExtra("path"));
        }
    }
}
