/*
 * Loads a contact photo for one phone number into a list row's image view, caching the result per
 * number in the adapter's map so each number is looked up once; rows without a photo show a
 * placeholder drawable.
 */
package app.calllog;

import android.graphics.Bitmap;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

final class ContactImageLoader implements Runnable
{
    final MissedCallLogFragment.CallLogAdapter adapter;
    final String number;
    final MissedCallLogFragment.ViewHolder holder;

    @Override
    public final void run()
    {
        Bitmap bitmap = null;
        // A null result is stored too, so a number with no photo is not looked up again on later
        // rows.
        if(!adapter.numberToBitmap.containsKey(number))
        {
            bitmap = ContactPhotoLoader.getContactPhoto(adapter.outer.getActivity(), number);
            adapter.numberToBitmap.put(number, bitmap);
        } else
        {
            bitmap = adapter.numberToBitmap.get(number);
        }
        if(bitmap == null)
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            holder.contactImage.setImageBitmap(bitmap);
    }

    ContactImageLoader(MissedCallLogFragment.CallLogAdapter adapter, String number, MissedCallLogFragment.ViewHolder holder)
    {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }
}
