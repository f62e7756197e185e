/*
 * Displays the contacts returned by a ContactsCursorLoader in a list and reports a tapped row to
 * the host. onCreate starts loader 0, onCreateView builds the list with a cursor adapter and a
 * scroll helper, and onLoadFinished hands each new cursor to that adapter, which onLoaderReset
 * clears. When the activity also contains the details fragment, the list switches to single choice
 * and its checked row is saved and restored through the instance state. Each row shows the name, a
 * free-call icon and a photo that is skipped during flings. A click on a row builds a Bundle for
 * ContactSelectedListener and then calls ContactClickedListener.
 */
package app.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.CursorAdapter;
import app.contacts.DataHelper;
import app.contacts.ContactNumber;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.ListScrollHelper;

import java.util.HashMap;

/**
 * Shows favourite contacts from a loader cursor. The activity must implement
 * ContactSelectedListener and getHost() must return a ContactClickedListener, or a ClassCastException
 * with a readable message is thrown.
 */
public class FavoriteContactsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks {
	private ViewGroup rootView = null;
	private ContactSelectedListener contactSelectedListener;
	private ContactClickedListener contactClickedListener;
	private ContactCursorAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Kept from onCreate so onLoadFinished can restore the row saved under "selectedItem"; it is
	 * null on a fresh start, which skips the restore.
	 */
	private Bundle savedState = null;
	private ListScrollHelper scrollListener;
	/**
	 * Application context taken in onCreateView and passed by bindView to DataHelper; being
	 * static, it is shared by every instance of this fragment.
	 */
	private static Context appContext;
	
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			contactSelectedListener = (ContactSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactSelectedListener");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedState = savedInstanceState;
		Log.d("ShowFavoriteFragment", "In method onCreate");

		// Results arrive in onLoadFinished, which uses adapter and listView, and both of those are
		// built in onCreateView.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();

		rootView = (ViewGroup) inflater.inflate(
				R.layout.phonebook_show_favorite, container, false);

		listView = (ListView) rootView.findViewById(R.id.favorite);
		adapter = new ContactCursorAdapter();
		// The adapter reads this helper's scroll state in bindView to skip photo loading while the
		// list flings.
		scrollListener = new ListScrollHelper(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);

		return rootView;
	}

	@Override
	public final void onPause() {
		super.onPause();
		Log.d("ShowFavoriteFragment", "In method onPause");
	}

	@Override
	public final void onResume() {
		super.onResume();
		Log.d("ShowFavoriteFragment", "In method onResume");
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The checked row is saved only in the two-pane layout, where the details fragment is
		// present; getCheckedItemPosition gives -1 when nothing is checked.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {

			outState.putInt("selectedItem", listView.getCheckedItemPosition());
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Single choice is what lets setItemChecked in onLoadFinished and in the row click keep
		// one row highlighted.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		try {
			// Looked up on every start, so the click handler calls whatever host is current.
			contactClickedListener = (ContactClickedListener) getHost();
		} catch (ClassCastException e) {
			throw new ClassCastException(getHost().toString()
					+ " must implement OnContactClickedListener");
		}
	}

	@Override
	public final void onLoadFinished(Loader loader, Object result) {
		Cursor data = (Cursor) result;

		adapter.changeCursor(data);
		Log.d("jdoe", "Favourite fragment ");
		// The restore runs only in two-pane mode and only while the new cursor has not been moved
		// off its start.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			if (data.isBeforeFirst()) {

				// The saved row is applied only when no row is checked yet: a saved 3 with a
				// checked position of -1 checks row 3, while a later load with a row already
				// checked keeps that row.
				if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION
						&& savedState != null) {
					listView.setItemChecked(
							savedState.getInt("selectedItem"), true);
				}
				Log.d("asmith","Favourite fragment "+listView.getCheckedItemPosition());
			}
		}
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		return new ContactsCursorLoader(getActivity());
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// changeCursor closes the previous cursor and empties the list, so no row keeps reading
		// data the loader has released.
		adapter.changeCursor(null);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public final void clearSelection() {
		// Unchecks the current row; onCreateView must have run first, since listView is null
		// before that.
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}

	/**
	 * Per-row cache of views filled in newView; number and isDefault are written by bindView and
	 * read by the click listener at tap time.
	 */
	static final class ContactViewHolder {
		TextView nameView;
		ImageView callFreeIcon, contactImage, unknownContactImage;
		String number;
		boolean isDefault;
	}

	private final class ContactCursorAdapter extends CursorAdapter {

		public ContactCursorAdapter() {
			// Starts with no cursor, so rows appear once onLoadFinished supplies one; the true
			// flag asks CursorAdapter to requery automatically.
			super(getActivity(), null, true);
			new HashMap<>();
		}

		@Override
		public final View newView(Context context, Cursor cursor,
				ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();

			View view = inflater.inflate(R.layout.phonebook_contact_row, null);

			ContactViewHolder vh = new ContactViewHolder();
			vh.nameView = (TextView) view.findViewById(R.id.tvName);
			vh.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);

			vh.contactImage = ((ImageView) view
					.findViewById(R.id.contact_image));
			vh.unknownContactImage = ((ImageView) view
					.findViewById(R.id.contact_image_unknown));

			// Rows in this list never show the section header that the row layout contains.
			view.findViewById(R.id.header).setVisibility(View.GONE);

			view.setTag(vh);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, final Cursor cursor) {

			final ContactViewHolder holder = (ContactViewHolder) view.getTag();
			final String name = cursor.getString(cursor
					.getColumnIndex(Data.DISPLAY_NAME));
			String lookup = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			final long id = cursor.getLong(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));

			holder.nameView.setText(name);

			// The free-call icon needs both the global SIP switch and a subscriber matching this
			// contact's lookup key.
			if (SIPProvider.freeCallEnabled && DataHelper.getInstance(appContext).subscriberExistsByLookupKey(lookup))
				holder.callFreeIcon.setImageResource(R.drawable.icon);
			else
				holder.callFreeIcon
						.setImageResource(R.drawable.ic_phonebook_transparent);

			// Photos are not loaded while the list is flinging
			if (scrollListener.getScrollState() != ListView.OnScrollListener.SCROLL_STATE_FLING) {

				
				Bitmap bitmap = null;
				
				// Both branches set holder.number, so a recycled row never keeps the previous
				// contact's number. Cached contacts use their number, others get "".
				ContactNumber tv = ContactsFragment.contactCache.get(id);
				// A contact in ContactsFragment's cache has a known number, so its profile picture
				// is fetched at 96 by 96; any other contact falls back to the provider photo
				// looked up by id.
				if(tv !=null){
					bitmap = ProfilePictureHelper.getProfileImageBitmap(96, 96, getActivity(), tv.number);
					holder.number = tv.number;
				}
				else{
					  bitmap = ContactPhotoLoader.getContactPhoto(getActivity(),id);
					  holder.number="";
					}
				
			    if(bitmap==null)
			    {
					holder.unknownContactImage.setImageResource(R.drawable.pic_phonebook_no_image);
					holder.contactImage.setVisibility(View.GONE);
					holder.unknownContactImage.setVisibility(View.VISIBLE);
					// isDefault tells the click receiver that the placeholder image, not a photo,
					// is showing.
					holder.isDefault=true;
			      }
			    else
			    {
			    	
			    	 RoundedBitmapDrawable drawable= RoundedBitmapDrawableFactory.create(getResources(), bitmap);
					  // The radius is the larger side divided by 2.5; for example, 96 px gives
					  // 38.4, which rounds the corners strongly without making a full circle.
					  drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.5f);   
					  holder.contactImage.setImageDrawable(drawable);
					  holder.contactImage.setVisibility(View.VISIBLE);
					  holder.unknownContactImage.setVisibility(View.GONE);
					  holder.isDefault=false;
			    }
			}
			else
			{
				holder.unknownContactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				holder.contactImage.setVisibility(View.GONE);
				holder.unknownContactImage.setVisibility(View.VISIBLE);
				holder.isDefault=true;
			}
			
			// The position is captured now because the cursor moves on, and the view is reused for
			// other rows later.
			final int position = cursor.getPosition();

			// Each bind replaces the listener, so a recycled row reports the contact it now shows.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle selectedContact = new Bundle();
					selectedContact.putString("name", name);
					selectedContact.putLong("_id", id);
					selectedContact.putString("number",holder.number);
					selectedContact.putBoolean("is_default", holder.isDefault);

					// The tapped row stays highlighted only in single choice mode, which onStart
					// sets in the two-pane layout.
					listView.setItemChecked(position, true);

					contactSelectedListener
							.onContactSelected(selectedContact);
					
					contactClickedListener.onContactClicked(2);

				}

			});

		}
	}
}
