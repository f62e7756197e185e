/*
 * Shows phone-book contacts in a list backed by three loaders that onCreate starts together: id 0
 * supplies the contact rows to ContactsAdapter, id 1 fills the static contactCache with numbers,
 * and id 2 rebuilds the favorites map. bindView reads contactCache and favorites on every bind to
 * choose each row's photo, free-call icon and star, and the favorites load asks the adapter to
 * rebind afterwards. Text typed into the search field restarts loader 0 with a filtered URI, and
 * each contacts cursor rebuilds the section items the side index shows. ScrollGestureListener sums
 * scroll distances into the static scrollX and scrollY, from which scrollToSection picks a section
 * and jumps the list to it. A row click goes through ContactClickListener, which reaches back into
 * this fragment's list and listeners.
 */
package app.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.contacts.ContactNumber;
import androidx.cursoradapter.widget.CursorAdapter;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.ListScrollHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the phone-book contacts that have a phone number, with a search field
 * and a side index for jumping to a section of the list.
 */
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks, ListScrollHelper.ScrollStateListener {
    /**
     * onActivityCreated looks up all child views through this, which works because onCreateView
     * runs before it.
     */
    private View rootView = null;
    /**
     * Package-private so ContactClickListener can check the clicked row; onSaveInstanceState
     * stores that checked position and onLoadFinished restores it.
     */
    ListView listView = null;
    /**
     * Receives the section items after each contacts load and stays hidden until showIndex makes
     * it visible.
     */
    CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    /**
     * bindView asks it for the scroll state and skips photo loading while it reports a fling.
     */
    private ListScrollHelper scrollHelper;
    /**
     * Static, so shared by every instance; the code here only ever sets it to true.
     */
    public static boolean visible = true;
    /**
     * Columns asked of loader 0; bindView reads DISPLAY_NAME, PHOTO_ID and _ID from the rows.
     */
    private String[] projection;
    EditText searchText = null;
    GestureDetector gestureDetector;

    /**
     * Created in onActivityCreated on the main thread, so posted work runs on the main looper;
     * scrollToSection sends the section label text through it.
     */
    private Handler handler = null;
    static Context appContext;
    /**
     * Maps a contact id to a ContactNumber whose contactId is that id and whose number is its number. Case
     * 1 of onLoadFinished fills it, onCreate replaces it, and a reset of any loader but 0 clears it. It
     * is static, so all instances share it.
     */
    public static HashMap<Long, ContactNumber> contactCache;
    /**
     * Maps an id read from the favorites cursor to its lookup key; bindView only checks whether a
     * row's contact id is a key, to show the star.
     */
    private HashMap<Long, String> favorites;
    /**
     * Holds the latest bundle passed to onCreate or onActivityCreated, possibly null;
     * onLoadFinished reads selectedItem from it.
     */
    private Bundle savedState;
    /**
     * Saved and restored under fisrtLoad; its only test, in onLoadFinished, just clears it on the
     * first contacts load that sees a details pane.
     */
    private boolean firstLoad = true;
    ContactsAdapter adapter;
    /**
     * Static and shared: TouchPositionTracker stores the absolute touch point in touchX and
     * touchY, TouchScrollListener shifts them by scroll deltas, and ScrollGestureListener
     * accumulates scrollX and scrollY for scrollToSection.
     */
    static float touchX,touchY,scrollX,scrollY;
    /**
     * Each entry is an Object array whose element 0 is the section label and element 1 the list
     * position, as scrollToSection reads them; null until the first contacts load.
     */
    private ArrayList<Object[]> sectionItems = null;
    /**
     * Set in onStart from getHost() and called by ContactClickListener with pane id 1.
     */
    ContactClickedListener clickedListener;
    /**
     * Set in onAttach from the activity and given the clicked contact's Bundle by
     * ContactClickListener.
     */
    ContactSelectedListener selectedListener;

    /**
     * The activity must implement ContactSelectedListener; a failed cast is rethrown with a
     * message naming the activity, so attaching to any other activity fails at once.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.selectedListener = (ContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnContactSelectedListener");
        }
    }

    /**
     * The "fisrtLoad" key must match the one written in onSaveInstanceState. Ids 0, 1 and 2 are the cases handled
     * in onCreateLoader and onLoadFinished. contactCache and favorites must exist before those results arrive,
     * because onLoadFinished writes into them without a null check. contactCache is static, so
     * each call discards entries loaded by any earlier instance.
     */
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.savedState = savedState;
        if (savedState != null) {
            this.firstLoad = savedState.getBoolean("fisrtLoad");
        }
        LoaderManager.getInstance(this).initLoader(0, null, this);
        contactCache = new HashMap<Long, ContactNumber>();
        this.favorites = new HashMap<Long, String>();
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // This is the application context, so the static field refers to the application, not the
        // activity. ContactsAdapter's constructor and the gesture detectors read it, so it must be
        // set before onActivityCreated builds them.
        appContext = inflater.getContext().getApplicationContext();
        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedState) {
        ListView listView;
        super.onActivityCreated(savedState);
        this.savedState = savedState;
        // The adapter starts without a cursor; onLoadFinished swaps loader 0's cursor in and
        // onLoaderReset takes it out.
        ContactsAdapter contactsAdapter = new ContactsAdapter();
        this.adapter = contactsAdapter;
        setListAdapter(contactsAdapter);
        visible = true;
        this.handler = new Handler();
        mainWindow = this.rootView.findViewById(R.id.main_window);
        searchText = this.rootView.findViewById(R.id.searchText);
        // Each text change may restart loader 0 through SearchWatcher.
        searchText.addTextChangedListener(new SearchWatcher());

        scrollText = this.rootView.findViewById(R.id.scroll_text);
        // The floating section label is hidden until scrollToSection shows it.
        scrollText.setVisibility(View.INVISIBLE);


        ViewTreeObserver vto = mainWindow.getViewTreeObserver();
        vto.addOnPreDrawListener(new PreDrawListener(this));
        sideIndex = this.rootView.findViewById(R.id.side_index);
        // Hidden at first; only showIndex makes it visible again.
        sideIndex.setVisibility( View.INVISIBLE);

        listView = this.rootView.findViewById(android.R.id.list);
        this.listView = listView;

        //Listen to scrolling events..
        scrollHelper = new ListScrollHelper(adapter);


        scrollHelper.setScrollStateListener(this);
        listView.setOnScrollListener(scrollHelper);

        // Kept in the gestureDetector field; it drives ScrollGestureListener only when touch
        // events are passed to it.
        gestureDetector = new GestureDetector(appContext, new ScrollGestureListener());

        sideIndex.setOnTouchListener(new ContactsTouchListener(this));

        new GestureDetector(appContext, new TouchScrollListener());


    }

    /**
     * Maps the accumulated scrollY onto the side index: the index height is split evenly among the
     * sections, the slice scrollY falls in picks a section, its label is shown and the list jumps
     * to its position. Does nothing before the first contacts load or when that load gave no
     * sections.
     */
    public final void scrollToSection(){

       if(sectionItems != null && sectionItems.size() >0) {
            int listPosition, itemPosition;
            // For example, a 520-pixel index with 26 sections gives slices of 20, so scrollY 130
            // picks section 6 and scrollY 600 picks 30, clamped below to 25.
            double sectionHeight = (double) sideIndex.getHeight() / (double) sectionItems.size();
            itemPosition = (int) (scrollY / sectionHeight);
           // If the index has no height yet, the division gives infinity, which the cast makes
           // Integer.MAX_VALUE and this clamp makes the last section; a scrollY of 0 then gives
           // NaN, which casts to 0.
           if (itemPosition >= (sectionItems.size())) {
               itemPosition = sectionItems.size() - 1;
               Log.d("itemPosition converted", "" + itemPosition);

           }
           // The cast truncates toward zero, so -10 over a slice of 20 already gives 0, and only a
           // scrollY at least one full slice below zero reaches this clamp.
           if (itemPosition < 0) {
               itemPosition = 0;
               Log.d("itemPosition converted", "" + itemPosition);

           }

           Log.d("Index Item Position", "" + itemPosition);
           Object[] rowData = this.sectionItems.get(itemPosition);
           String sectionName = (String) rowData[0];
           scrollText.setVisibility(View.VISIBLE);
           // The visibility changes now, but the text is set from a message handled later on the
           // handler's looper; sectionName is captured as an effectively final local.
           handler.post(new Runnable() {
               @Override
               public void run() {
                   scrollText.setText(sectionName);
               }
           });

           // Element 1 is read through toString, so an Integer or a numeric String both parse,
           // while a non-numeric value makes Integer.parseInt throw NumberFormatException;
           // negative positions become the first row.
           listPosition = Integer.parseInt(rowData[1].toString());
           if (listPosition < 0) {
               listPosition = 0;
           }
           getListView().setSelection(listPosition);
       }

    }

    @Override
    public final void onPause() {
        super.onPause();
        // The section label is hidden on pause; the flag 0 passed below applies no
        // HIDE_IMPLICIT_ONLY limit, so the keyboard closes even when it was opened explicitly.
        scrollText.setVisibility(View.INVISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(),
                0); // hide keyboard
    }

    /**
     * Does the same as onPause, marks the fragment visible, and asks the main window to take focus
     * away from the search field.
     */
    @Override
    public final void onResume() {
        super.onResume();
        visible = true;
        mainWindow.requestFocus();
        scrollText.setVisibility(View.INVISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(),
                0); // hide keyboard
    }

    /**
     * "fisrtLoad" must match the key read back in onCreate. The checked row is saved only when a
     * showdetails_fragment is present, the only case in which onStart turns on single choice.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("fisrtLoad", this.firstLoad);
        if (getActivity().getSupportFragmentManager().findFragmentById(
                R.id.showdetails_fragment) != null) {
            outState.putInt("selectedItem", this.listView.getCheckedItemPosition());
        }
    }

    /**
     * Single-choice mode is set only when a showdetails_fragment exists, so rows stay checked only
     * then. The object from getHost() must implement ContactClickedListener, or this throws a
     * ClassCastException naming it.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (getActivity().getSupportFragmentManager().findFragmentById(
                R.id.showdetails_fragment) != null) {
            this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        try {
            this.clickedListener = (ContactClickedListener) getHost();
        } catch (ClassCastException e) {
            throw new ClassCastException(getHost().toString() + " must implement OnContactClickedListener");
        }
    }

    /**
     * Builds the loader for each id started in onCreate: 0 for contacts, 1 for ContactsSearchLoader, and
     * any other id for FavoritesLoader.
     */
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case 0:
                this.projection = new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.PHOTO_ID};


                // In onCreate searchText is still null, so the first load keeps the stored
                // searchQuery, which is then null and gives the unfiltered URI; restarts from
                // SearchWatcher read the live text instead.
                if (this.searchText != null) {
                    this.searchQuery = this.searchText.getText().toString();
                }
                Uri uri;
                // Empty text and null both mean no filter; otherwise the query is percent-encoded
                // into the filter URI's last segment, so typing jo an asks for jo%20an.
                if (this.searchQuery == null || this.searchQuery.equals("")) {
                    uri = ContactsContract.Contacts.CONTENT_URI;
                } else {
                    uri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(this.searchQuery));
                }

                // The selection keeps contacts with a non-null, non-empty name that are flagged as
                // having a phone number, sorted by name under localized collation; bindView's
                // charAt(0) on the name depends on names never being empty.
                loader = new CursorLoader(getActivity(), uri, this.projection,
                        "(("
                                + ContactsContract.Contacts.DISPLAY_NAME
                                + " NOTNULL) AND ("
                                + ContactsContract.Contacts.HAS_PHONE_NUMBER
                                + "=1) AND ("
                                + ContactsContract.Contacts.DISPLAY_NAME
                                + " != '' ))", null, ContactsContract.Contacts.DISPLAY_NAME +
                        " COLLATE LOCALIZED ASC");
                break;
            case 1:
                // Its rows are read in case 1 of onLoadFinished through the _ID and NUMBER
                // columns.
                loader = new ContactsSearchLoader(this, this.getActivity());
                break;
            default:
                // onCreate starts only id 2 here; its cursor becomes the favorites map.
                loader = new ContactsCursorLoader(this.getActivity());
        }
        return loader;
    }

    /**
     * Switches on getId(): 0 swaps in the contacts cursor and rebuilds the side index, 1 fills
     * contactCache, and any other value rebuilds favorites.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // Every loader built in onCreateLoader delivers a Cursor, so the cast holds for each id;
        // the favorites loader may deliver null.
        Cursor cursor = (Cursor) data;
        ContactNumber contact;
        switch (loader.getId()) {
            case 0:
                // changeCursor also closes the cursor it replaces.
                adapter.changeCursor(cursor);
                // isBeforeFirst is true while the cursor is still at position -1, as a new result
                // is before anything moves it, so this branch runs for a fresh result only when a
                // details pane is present.
                if (getActivity().getSupportFragmentManager().findFragmentById(
                        R.id.showdetails_fragment) != null
                        && cursor.isBeforeFirst()) {

                    if (firstLoad) {
                        firstLoad = false;
                    }

                    int selectedItem = -1;
                    // A row is restored only when none is checked yet, so a later reload keeps the
                    // current choice; a bundle without selectedItem reads as 0 and checks the
                    // first row.
                    if (listView.getCheckedItemPosition() == -1
                            && savedState != null) {
                        selectedItem = savedState.getInt("selectedItem");
                        listView.setItemChecked(selectedItem, true);
                    }

                }
                visible = true;
                if (cursor != null) {
                    // Section items are rebuilt from every new contacts cursor, each search result
                    // included, and the side index gets the new list; the label leaves the layout
                    // until the next jump.
                    sectionItems = CustomLinearLayout.buildSectionItems(cursor);
                    sideIndex.setSectionItems(sectionItems);
                    scrollText.setVisibility(View.GONE);
                }
                break;
            case 1:
                // Each row's _ID becomes both the contactId and the cache key, and its NUMBER
                // becomes the number; a later row with the same id replaces the earlier one.
                // bindView looks the entry up by the contact _ID.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            contact = new ContactNumber();
                            contact.contactId = cursor.getInt(cursor
                                    .getColumnIndex(CallLog.Calls._ID));
                            contact.number = cursor.getString(cursor
                                    .getColumnIndex(CallLog.Calls.NUMBER));


                            cursor.getInt(cursor
                                    .getColumnIndex("presencestate"));

                            cursor.getString(cursor
                                    .getColumnIndex("presencenote"));

                            synchronized (ContactsFragment.contactCache) {
                                ContactsFragment.contactCache.put(
                                        (long) contact.contactId, contact);
                            }
                        } while (cursor.moveToNext());
                    }

                }
                break;
            default:
                // Cleared first, so a contact missing from the new cursor loses its star; a null
                // or empty cursor leaves no favorites.
                this.favorites.clear();
                Log.v("reloadContacts", "updating favorite entries...");
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    long contact_id;
                    String lookup;
                    do {
                        // Data._ID and Contacts._ID are both the column name _id, the same name
                        // bindView reads its contactId from, and the star lookup matches on that
                        // id.
                        contact_id = cursor.getLong(cursor
                                .getColumnIndex(ContactsContract.Data._ID));
                        lookup = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        this.favorites.put(contact_id, lookup);
                    } while (cursor.moveToNext());
                }
                // The rows shown get their stars again.
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * When getId() is 0 the adapter's cursor is dropped; for any other value contactCache is emptied
     * and favorites are left as they are.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            adapter.changeCursor(null);
        } else {
            ContactsFragment.contactCache.clear();
        }
    }

    /**
     * Unchecks the row that getCheckedItemPosition reports, undoing a check made by
     * ContactClickListener or by the restore in onLoadFinished.
     */
    public final void clearListSelection() {
        this.listView.setItemChecked(listView.getCheckedItemPosition(), false);
    }

    /**
     * ScrollStateListener callback; the index is shown and invalidate schedules a redraw with its
     * current section items.
     */
    @Override
    public final void showIndex() {
        Log.v("ScrollManager", "VISIBLE");
        sideIndex.setVisibility(View.VISIBLE);
        sideIndex.invalidate();
    }

    /**
     * Counterpart of showIndex; GONE also removes the index from layout, unlike the INVISIBLE it
     * starts with.
     */
    @Override
    public final void hideIndex() {
        Log.v("ScrollManager", "GONE");
        sideIndex.setVisibility(View.GONE);
        sideIndex.invalidate();
    }

    /**
     * The floating section label; scrollToSection sets its text and shows it, and pausing,
     * resuming or a new contacts load hides it.
     */
    TextView scrollText = null;

    /**
     * Moves the static touch point with scroll gestures; onDown returns true to report the down
     * event as handled.
     */
    final class TouchScrollListener extends GestureDetector.SimpleOnGestureListener {



        @Override
        public boolean onDown(MotionEvent event) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // GestureDetector gives the distance as the previous position minus the current one,
            // so subtracting follows the finger: dragging 12 pixels down gives distanceY -12 and
            // raises touchY by 12.
            touchX = touchX - distanceX;
            touchY = touchY - distanceY;
            return super.onScroll(e1,e2,distanceX,distanceY);
        }
    }
    /**
     * Turns drags into section jumps by accumulating their distances into scrollX and scrollY.
     */
    final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {




        @Override
        public boolean onDown(MotionEvent event) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            scrollX = scrollX - distanceX;
            scrollY = scrollY - distanceY;
            // Jumps only while both totals are non-negative; with scrollY at 0, dragging 45 pixels
            // down makes it 45 and a jump follows, while dragging up first makes it negative and
            // no jump happens.
            if (scrollX >= 0 && scrollY >= 0) {
                scrollToSection();
            }
            // Hides the label when either event handed to onScroll is a release.
            if(e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollText.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
    /**
     * Binds contact rows from loader 0's cursor; the fragment field lets ContactClickListener
     * reach the list and the listeners.
     */
    final class ContactsAdapter extends CursorAdapter {
        final ContactsFragment fragment = ContactsFragment.this;

        public ContactsAdapter() {
            // No initial cursor and no auto-requery; new data arrives as a new cursor from loader
            // 0 instead.
            super(appContext, null, false);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            Bundle savedState = ContactsFragment.this.savedState;
            // Inflated with no parent, so layout attributes on the row's root element are dropped
            // and the list supplies its own.
            View view = ContactsFragment.this.getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
            ContactsFragment.ContactRowHolder rowHolder = new ContactsFragment.ContactRowHolder();
            rowHolder.nameView = (TextView) view.findViewById(R.id.tvName);
            rowHolder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            rowHolder.favoriteIcon = (ImageView) view.findViewById(R.id.favorite);
            rowHolder.photoView = (ImageView) view
                    .findViewById(R.id.contact_image);
            rowHolder.unknownPhotoView = (ImageView) view
                    .findViewById(R.id.contact_image_unknown);
            rowHolder.headerView = (TextView) view.findViewById(R.id.header);
            rowHolder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
            rowHolder.headLayout = (LinearLayout) view.findViewById(R.id.head);

            // The holder is stored as the view's tag, so bindView reuses its views on every rebind
            // of a recycled row.
            view.setTag(rowHolder);
            return view;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            Cursor currentCallerCursor = cursor;
            if (currentCallerCursor == null) {
                return;
            }

            final ContactsFragment.ContactRowHolder rowHolder = (ContactsFragment.ContactRowHolder) view
                    .getTag();
            int tmpPosition;
            // The cursor is moved to the previous row and back. The position must be restored
            // because the row is bound from it. It is decided here, on each bind, since a recycled
            // view may have shown another row.
            tmpPosition = cursor.getPosition();
            boolean showHeader = false;

            String companyName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String previousCompanyName = "";
            if (cursor.moveToPosition(tmpPosition - 1)) {
                previousCompanyName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }

            cursor.moveToPosition(tmpPosition);

            // The header shows when the first letter differs from the previous row's, compared in
            // upper case: Bob after anna shows a B header, Ben after Bob does not, and 1800
            // Flowers does not unless it is the first row, which has no previous name and so
            // always falls to the else.
            if (!previousCompanyName.equalsIgnoreCase("")) {
                showHeader = Character.isLetter(companyName.toUpperCase(Locale.ENGLISH).charAt(0)) &&
                        !companyName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                                .equalsIgnoreCase(
                                        previousCompanyName.toUpperCase(Locale.ENGLISH).substring(0, 1));
            } else {
                showHeader = true;
            }
            rowHolder.showHeader = showHeader;
            ContactNumber contact;

            final String contactName = currentCallerCursor
                    .getString(currentCallerCursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            String photo_id = currentCallerCursor.getString(currentCallerCursor
                    .getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

            Bitmap contactPhoto = null;

            final long contactId = currentCallerCursor
                    .getLong(currentCallerCursor
                            .getColumnIndex(ContactsContract.Contacts._ID));

                // no photos are loaded while the list is flinging
                if (ContactsFragment.this.scrollHelper.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Fling path: the placeholder photo and a transparent free-call icon are shown
                    // without any lookup.
                    rowHolder.unknownPhotoView
                            .setImageResource(R.drawable.pic_phonebook_no_image);
                    rowHolder.photoView.setVisibility(View.GONE);
                    rowHolder.unknownPhotoView.setVisibility(View.VISIBLE);
                    rowHolder.callFreeIcon
                            .setImageResource(R.drawable.ic_phonebook_transparent);
                    rowHolder.hasUnknownPhoto = true;

                } else {


                    // A cached contact has its number, so the 96 by 96 profile picture is looked
                    // up by that number; otherwise the photo is loaded by contact id and the row's
                    // number is empty.
                    contact = ContactsFragment.contactCache
                            .get(contactId);

                    if (contact != null) {
                        contactPhoto = ProfilePictureHelper.getProfileImageBitmap(96, 96, ContactsFragment.this.getActivity(),
                                        contact.number);
                        rowHolder.number = contact.number;
                    } else {
                        contactPhoto = ContactPhotoLoader.getContactPhoto(
                                ContactsFragment.this.getActivity(), contactId);
                        rowHolder.number = "";
                    }

                    if (null == contactPhoto) {
                        rowHolder.unknownPhotoView
                                .setImageResource(R.drawable.pic_phonebook_no_image);
                        rowHolder.photoView.setVisibility(View.GONE);
                        rowHolder.unknownPhotoView.setVisibility(View.VISIBLE);
                        rowHolder.hasUnknownPhoto = true;
                    } else {
                        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory
                                .create(ContactsFragment.this.getResources(), contactPhoto);
                        // Radius is the larger side over 2.5: a 96 by 96 bitmap gets 38.4 pixels,
                        // rounder than a square but short of the 48 that would make a circle.
                        rbd.setCornerRadius(Math.max(contactPhoto.getWidth(),contactPhoto.getHeight()) / 2.5f);
                        rowHolder.photoView.setImageDrawable(rbd);
                        rowHolder.photoView.setVisibility(View.VISIBLE);
                        rowHolder.unknownPhotoView.setVisibility(View.GONE);
                        rowHolder.hasUnknownPhoto = false;
                    }
                }


            // Runs after both branches above, so the free-call icon chosen in the fling branch is
            // replaced here; it shows only for a cached contact while free calls are enabled.
            contact = ContactsFragment.contactCache.get(contactId);

            if (contact != null) {
                if (SIPProvider.freeCallEnabled)
                    rowHolder.callFreeIcon
                            .setImageResource(R.drawable.icon);
                else
                    rowHolder.callFreeIcon
                            .setImageResource(R.drawable.ic_phonebook_transparent);
            } else {
                rowHolder.callFreeIcon
                        .setImageResource(R.drawable.ic_phonebook_transparent);
            }

            // The star depends only on whether contactId is a key of favorites, which loader 2
            // fills.
            if (ContactsFragment.this.favorites.containsKey(contactId)) {
                rowHolder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                rowHolder.favoriteIcon.setVisibility(View.GONE);
            }

            // The cursor is back at tmpPosition, so this is the row's own position, used to check
            // it on click.
            int position = cursor.getPosition();

            // A new listener each bind captures this row's name, id and position; the holder's
            // number and hasUnknownPhoto are read only at click time, so they carry the latest
            // bind of this view.
            rowHolder.contentLayout.setOnClickListener(new ContactClickListener(this,contactName,contactId,rowHolder,position));

            // Each touch on the row records its coordinates in the fragment's static touchX and
            // touchY.
            view.setOnTouchListener(new TouchPositionTracker());


            rowHolder.nameView.setText(contactName);

            if (rowHolder.showHeader) {
                rowHolder.headLayout.setVisibility(View.VISIBLE);

                // Letters become an upper-case initial in the default locale and anything else
                // becomes #, so a first row named +44 office gets a # header.
                if (Character.isLetter(contactName.charAt(0))) {
                    rowHolder.headerView.setText(contactName.substring(0, 1).toUpperCase());
                } else {
                    rowHolder.headerView.setText("#");
                }
            } else {
                rowHolder.headLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Not every row of the list is enabled.
         */
        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

    }

    String searchQuery;

    /**
     * One per inflated row, kept as its tag; bindView sets number and hasUnknownPhoto, which
     * ContactClickListener puts in the selection Bundle.
     */
    static final class ContactRowHolder {
        TextView nameView, headerView;
        LinearLayout contentLayout,headLayout;
        ImageView photoView, favoriteIcon, callFreeIcon, unknownPhotoView;
        boolean showHeader, hasUnknownPhoto;
        String number;
    }

    /**
     * Restarts loader 0 when the search text really changes; the other two callbacks do nothing.
     */
    private final class SearchWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String query = searchText.getText().toString();
            // Empty text is stored as null, so a cleared field and the initial null state count as
            // the same query.
            if (TextUtils.isEmpty(query)) {
                query = null;
            }
            // An unchanged query returns without reloading, for example an edit that leaves the
            // same text.
            if (searchQuery == null && query == null || searchQuery != null
                    && searchQuery.equals(query)) {
                return;
            }
            searchQuery = query;

            // restartLoader drops the running contacts load and calls onCreateLoader again, which
            // reads the field's text into searchQuery once more.
            LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
        }
    }
    /**
     * Only passes the result on to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
