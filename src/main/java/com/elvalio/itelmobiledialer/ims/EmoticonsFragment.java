package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.EmoticonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The attachment page of emoticons; a tapped one goes into the text (code 0). */
public class EmoticonsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Map<String, Integer>> icons = new ArrayList<>();
        for (int icon : EmoticonUtils.ICONS) {
            icons.add(Collections.singletonMap("icon", icon));
        }
        GridView grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(120);
        grid.setAdapter(new SimpleAdapter(getContext(), icons, android.R.layout.activity_list_item,
                new String[] {"icon"}, new int[] {android.R.id.icon}));
        grid.setOnItemClickListener((parent, view, position, id) ->
                ((OptionsResultListener) getActivity()).onOptionResult(0, EmoticonUtils.CODES[position]));
        return grid;
    }
}
