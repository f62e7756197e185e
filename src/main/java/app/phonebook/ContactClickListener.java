/*
 * Handles a click on one contact row: onClick packs the captured name and id, plus the holder's
 * current number and placeholder-photo flag, into a Bundle. It then checks the row in the
 * fragment's list, passes the Bundle to the selected listener and passes pane id 1 to the clicked
 * listener.
 */
package app.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

final class ContactClickListener implements View.OnClickListener {

    final ContactsFragment.ContactsAdapter adapter;

    final String contactName;
    final long contactId;
    final ContactsFragment.ContactRowHolder holder;
    final int position;
    ContactClickListener(ContactsFragment.ContactsAdapter contactsAdapter, String contactName, long contactId,
                         ContactsFragment.ContactRowHolder rowHolder, int position) {

        this.adapter = contactsAdapter;
        this.contactName = contactName;
        this.contactId = contactId;
        this.holder = rowHolder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        try {
            Bundle bundle = new Bundle();

            bundle.putString("name", contactName);
            bundle.putLong("_id", contactId);
            bundle.putBoolean("is_default", holder.hasUnknownPhoto);
            bundle.putString("number", holder.number);
            // Without the single-choice mode set in onStart, this check is ignored and the logged
            // position is -1.
            adapter.fragment.listView.setItemChecked(position, true);
            this.adapter.fragment.selectedListener.onContactSelected(bundle);
            this.adapter.fragment.clickedListener.onContactClicked(1);
            Log.d("Jdoe","Selected row position " + this.adapter.fragment.listView.getCheckedItemPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
