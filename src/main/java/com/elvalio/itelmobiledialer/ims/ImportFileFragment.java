package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;

import files.FilePathUtil;

/** The attachment page that picks any file and hands its path to the chat (code 6). */
public class ImportFileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getContext());
        button.setText(R.string.choose_file);
        button.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1));
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = FilePathUtil.getPath(getContext(), data.getData(), FilePathUtil.getDocumentType(getContext(), data.getData()));
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(getContext(), R.string.invalid_file_can_not_send, Toast.LENGTH_SHORT).show();
        } else {
            ((OptionsResultListener) getActivity()).onOptionResult(6, path);
        }
    }
}
