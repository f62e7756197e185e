package app.recharge;

import android.view.View;
import android.widget.AdapterView;

/**
 * Set on the history list so item taps are accepted but change nothing.
 */
final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Clicking a history entry does nothing.
	}
}
