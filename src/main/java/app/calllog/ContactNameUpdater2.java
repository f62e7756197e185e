package app.calllog;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

/**
 * Posted per bind. It sets the name and number text from a cached or freshly looked-up contact
 * name.
 */
final class ContactNameUpdater2 implements Runnable
{
    final CallLogFragment2.CallLogAdapter adapter;
    final String number;
    final CallLogFragment2.ViewHolder holder;

    @Override
    public final void run()
    {
        String name = "";
        // Uses containsKey rather than get, so a null or empty name is cached too and not looked
        // up again.
        if(!adapter.numberToName.containsKey(number))
        {
            name = ContactPhotoLoader.getContactName(adapter.outer.getActivity(), number);
            adapter.numberToName.put(number, name);
        } else
        {
            name = (String)adapter.numberToName.get(number);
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

    ContactNameUpdater2(CallLogFragment2.CallLogAdapter calllogadapter, String s, CallLogFragment2.ViewHolder viewholder)
    {
        adapter = calllogadapter;
        number = s;
        holder = viewholder;
    }
}
