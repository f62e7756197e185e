/*
 * Item click listener that ignores every click, so tapping a recharge history row does nothing.
 */
package app.payment;

import android.view.View;
import android.widget.AdapterView;

final class NoOpItemClickListener implements AdapterView.OnItemClickListener {
    NoOpItemClickListener() {
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
    }
}
