package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ivitta_apps_limited.hya.R;

import java.util.ArrayList;

/**
 * The attachment page of the device's pictures. Tapping pictures selects them, and the chat sends
 * the selection with its send button.
 */
public class ImageGalleryFragment extends Fragment {
    private final ArrayList<String> selected = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /** A page whose tiles fit the given width and height. */
    public static ImageGalleryFragment newInstance(int width, int height) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        args.putInt("width", width);
        args.putInt("height", height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> paths = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            paths.clear();
        }
        int side = Math.max(requireArguments().getInt("height") / 2, 120);
        adapter = new ArrayAdapter<String>(requireContext(), 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView tile = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                tile.setLayoutParams(new GridView.LayoutParams(side, side));
                tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.setPadding(6, 6, 6, 6);
                tile.setBackgroundResource(selected.contains(getItem(position)) ? R.drawable.tab_bar_pressed : 0);
                Glide.with(getContext()).load(getItem(position)).into(tile);
                return tile;
            }
        };
        GridView grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(side);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String path = adapter.getItem(position);
            if (!selected.remove(path)) {
                selected.add(path);
            }
            adapter.notifyDataSetChanged();
            ((FullscreenCameraCaptureActivity.CaptureListener) getActivity()).onGalleryImagesSelected(selected);
        });
        return grid;
    }

    public void clearSelection() {
        selected.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
