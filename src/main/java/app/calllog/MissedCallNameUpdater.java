/*
 * Runs on the fragment's handler after a row is bound. It looks up the number's contact name
 * through ContactPhotoLoader once per number and caches it in the adapter's numberToName. It then
 * writes either the name and the number, or the number and the unknown label, into the holder
 * captured at bind time.
 */
package app.calllog;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

/**
 * Posted per bind. It sets the name and number text from a cached or freshly looked-up contact
 * name.
 */
final class MissedCallNameUpdater implements Runnable
{
    final MissedCallLogFragment.CallLogAdapter adapter;
    final String number;
    final MissedCallLogFragment.ViewHolder holder;

    @Override
    public final void run()
    {
        String name = "";
        // Uses containsKey rather than get, so a null or empty name is cached too and not looked
        // up again.
        if(!adapter.numberToName.containsKey(number))
        {
            // This lookup runs on the main thread, once per distinct number for the adapter's
            // life, because the result is cached right after.
            name = ContactPhotoLoader.getContactName(adapter.outer.getActivity(), number);
            adapter.numberToName.put(number, name);
        } else
        {
            name = adapter.numberToName.get(number);
        }
        // With no name, the number goes in the name field and the unknown label goes below it.
        if(name != null && !name.equals(""))
        {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        } else
        {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.outer.getString(R.string.unknown));
        }
    }

    MissedCallNameUpdater(MissedCallLogFragment.CallLogAdapter adapter, String number, MissedCallLogFragment.ViewHolder holder)
    {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }
}
