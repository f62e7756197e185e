package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;

/** The attachment page that picks any file; the chat takes the pick (102) and sends it. */
public class ImportFileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getContext());
        button.setText(R.string.choose_file);
        button.setOnClickListener(v -> requireActivity().startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 102));
        return button;
    }
}
