package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

import java.util.ArrayList;

/** Lists the chat's participants by name, or by number where no contact has it. */
public class GroupMembersDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] numbers = requireArguments().getStringArray("numbersArray");
        String title = requireArguments().getString("groupname");
        ArrayList<String> names = new ArrayList<>();
        for (String number : numbers == null ? new String[0] : numbers) {
            String name = ContactPhotoLoader.getContactName(requireContext(), number);
            names.add(name == null || name.isEmpty() ? number : name + " (" + number + ")");
        }
        if (requireArguments().getString("groupid") != null && title != null) {
            getDialog().setTitle(title);
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        return list;
    }
}
