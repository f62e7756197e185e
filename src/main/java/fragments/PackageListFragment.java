/*
 * Lists a single deal and, on a tap, swaps the chart fragment into the host's container.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.packages.DealChartFragment;
import com.ivitta_apps_limited.hya.R;

/** The package home's list: the talk-time deal, which opens its chart. */
public class PackageListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                new String[] {getString(R.string.talk_time_deal)}));
        // Every position opens the same chart, since the list holds only one entry.
        list.setOnItemClickListener((parent, view, position, id) -> {
            DealChartFragment chart = new DealChartFragment();
            Bundle args = new Bundle();
            args.putString("packageName", getString(R.string.talk_time_deal));
            chart.setArguments(args);
            // Replacing inside fl_container requires the host activity to have that view. Adding
            // to the back stack makes Back return to this list.
            getParentFragmentManager().beginTransaction().replace(R.id.fl_container, chart).addToBackStack(null).commit();
        });
        return list;
    }
}
