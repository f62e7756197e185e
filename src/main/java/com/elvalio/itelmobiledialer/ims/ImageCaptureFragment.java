package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.AppUtil;
import com.ivitta_apps_limited.hya.R;

import java.io.File;

/**
 * The attachment page that takes a photo into a new file of the app's (101, at capturedFilePath)
 * or a video into the device's media (103) with the camera app; the chat takes it and sends it.
 */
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
        button.setOnClickListener(v -> capture(video));
        return button;
    }

    private void capture(boolean video) {
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        if (!video) {
            File directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            directory.mkdirs();
            File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
            SendMessageActivity.capturedFilePath = file.getAbsolutePath();
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), AppUtil.providerAuthority, file))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        requireActivity().startActivityForResult(capture, video ? 103 : 101);
    }
}
