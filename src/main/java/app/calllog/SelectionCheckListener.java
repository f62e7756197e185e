/*
 * Keeps the fragment's set of selected call ids in step with the row check boxes, and clears the
 * select-all box whenever a row is unchecked.
 */
package app.calllog;

import android.view.View;
import android.widget.CompoundButton;

final class SelectionCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final MissedCallLogFragment.CallLogAdapter adapter;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // The holder comes from the tag on the check box's grandparent view, so the row layout
        // must nest the box exactly two levels below the tagged view.
        MissedCallLogFragment.ViewHolder holder = (MissedCallLogFragment.ViewHolder)((View)button.getParent().getParent()).getTag();
        if(adapter.outer.selectedIds.contains(holder.callId) && !isChecked)
        {
            adapter.outer.selectedIds.remove(Long.valueOf(holder.callId));
            if(adapter.outer.selectAllCheckBox.isChecked())
                adapter.outer.selectAllCheckBox.setChecked(false);
        } else
        if(!adapter.outer.selectedIds.contains(holder.callId) && isChecked)
            adapter.outer.selectedIds.add(Long.valueOf(holder.callId));
    }

    SelectionCheckListener(MissedCallLogFragment.CallLogAdapter adapter)
    {
        this.adapter = adapter;
    }
}
