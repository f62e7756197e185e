package app.calllog;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Keeps selectedIds in step with row check boxes. Unchecking any row also unchecks select-all.
 */
final class SelectionCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final CallLogFragment2.CallLogAdapter adapter;

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // Expects the check box to sit two levels below the row view that carries the ViewHolder
        // tag.
        CallLogFragment2.ViewHolder holder = (CallLogFragment2.ViewHolder)((View)compoundbutton.getParent().getParent()).getTag();
        // Only adds or removes on a real change, so the list never holds duplicate ids.
        if(adapter.outer.selectedIds.contains(holder.callId) && !flag)
        {
            adapter.outer.selectedIds.remove(Long.valueOf(holder.callId));
            if(adapter.outer.selectAllCheckBox.isChecked())
                adapter.outer.selectAllCheckBox.setChecked(false);
        } else
        if(!adapter.outer.selectedIds.contains(holder.callId) && flag)
            adapter.outer.selectedIds.add(Long.valueOf(holder.callId));
    }

    SelectionCheckListener(CallLogFragment2.CallLogAdapter calllogadapter)
    {
        adapter = calllogadapter;
    }
}
