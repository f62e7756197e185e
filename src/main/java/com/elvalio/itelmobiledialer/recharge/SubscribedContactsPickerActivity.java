/*
 * Shows subscribed contacts in a list, loaded through a loader into a cursor adapter, and returns
 * the numbers the user picks to the calling activity. Intent extras choose the mode: multi-select,
 * with an OK button that returns the checked numbers and a group name, or single-select, where
 * tapping a row returns that one number at once. The search field restarts the loader only when
 * its text really changes. The adapter keeps the checked numbers in its own list, so checks
 * survive row recycling and reloads. Rounded avatars are cached per number, and numbers flagged
 * through onProfileImageUpdated are rebuilt on every bind.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.PresenceFormatter;

import app.contacts.DataHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SubscribedContactsPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    boolean showOnlyGroupMembers;
    boolean selectSingleBuddy = false;
    DataHelper contactHelper;
    /**
     * Static, so flags set while no picker is open still apply to the next one. Numbers are only
     * ever added in this class, never removed, so from then on a flagged number's avatar is
     * rebuilt on every bind instead of being taken from avatarCache.
     */
    private static HashSet<String> staleContactNumbers = new HashSet<String>();

    /** A contact's picture changed: the lists load it again. */
    public static void onProfileImageUpdated(String number) {
        staleContactNumbers.add(number);
    }
    String[] existingNumbers;
    private boolean showGroupName;
    private LinearLayout buttonWrapper;
    private SubscribedContactsPickerActivity.ContactListAdapter adapter;
    private EditText groupNameEdit;
    private ListView friendList = null;
    EditText searchEdit = null;
    /**
     * Rounded avatars keyed by phone number, built in bindView. A number whose picture could not
     * be loaded gets no entry, so loading is tried again on each bind.
     */
    private HashMap<String, RoundedBitmapDrawable> avatarCache;
    private RelativeLayout searchBar = null;

    /**
     * Starts as the empty string, but the watcher stores null for empty text, so the first edit
     * that leaves the field empty still counts as a change and restarts the loader.
     */
    String searchQuery = "";
    /**
     * Handles only the OK button. It returns the adapter's checked numbers under selectednumbers
     * and the group name text under groupname with RESULT_OK, then closes. The group name is sent
     * even when its field is hidden.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOK:
                Log.e("SubscribedContactsPickerActivity", "Checked item " + adapter.getSelectedNumbers());
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectednumbers", adapter.getSelectedNumbers());
                intent.putExtra("groupname", groupNameEdit.getText().toString());
                setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        existingNumbers = intent.getStringArrayExtra("existingnumbers");
        showGroupName = intent.getBooleanExtra("showgroupname", false);
        showOnlyGroupMembers = intent.getBooleanExtra("showonlygroupmembers", false);
        selectSingleBuddy=  intent.getBooleanExtra("SELECT_SINGLE_BUDDY",false);
        setContentView(R.layout.recharge_subscribed_number_selection);
        friendList = (ListView) findViewById(R.id.friend_list);
        // 2 is ListView.CHOICE_MODE_MULTIPLE; the result is built from the row checkboxes, not
        // from the list's own choice state.
        friendList.setChoiceMode(2);
        contactHelper = DataHelper.getInstance(this);
        adapter = new SubscribedContactsPickerActivity.ContactListAdapter();
        searchBar = (RelativeLayout)findViewById(R.id.search_bar);
        searchEdit = (EditText)findViewById(R.id.searchText);
        searchEdit.addTextChangedListener(new SearchTextWatcher());

        // The search bar is hidden when only group members are listed.
        if (showOnlyGroupMembers) {
            searchBar.setVisibility(View.GONE);
        } else {
            searchBar.setVisibility(View.VISIBLE);
        }

        friendList.setAdapter(adapter);
        buttonWrapper = (LinearLayout) findViewById(R.id.button_wrapper);
        // Hidden until the first checkbox is checked; the adapter's checkbox listener shows and
        // hides it.
        buttonWrapper.setVisibility(View.GONE);
        // Loader 0 delivers its cursor to onLoadFinished; the search watcher restarts this same
        // id.
        getSupportLoaderManager().initLoader(0, null, this);
        groupNameEdit = (EditText) findViewById(R.id.edittext_groupname);
        if (showGroupName) { // if showgroupname have been set then move the cursor to the end
            groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
        }
        else {
            findViewById(R.id.groupname_edittext_wrapper_layout).setVisibility(View.GONE);
        }
        // Single-select mode hides the group name field even when showgroupname was set, since
        // tapping a row finishes the activity without it.
        if(selectSingleBuddy){
            findViewById(R.id.groupname_edittext_wrapper_layout).setVisibility(View.GONE);
        }
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = getExternalCacheDir().getPath();
        } else {
            cachePath = getCacheDir().getPath();
        }
        new File(cachePath + File.separator + "propicthumbs");
        supportInvalidateOptionsMenu();
        avatarCache = new HashMap<String, RoundedBitmapDrawable>();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Built with this activity as both arguments; each restart from the search watcher comes
        // back here for a fresh loader.
        return new SubscribedContactsLoader(this, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        Cursor data = (Cursor)obj;
        // changeCursor closes the previous cursor. bindView then reapplies checks from
        // selectedNumbers, so a new search result keeps earlier selections.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it no longer refers to the loader's data.
        adapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private final class SearchTextWatcher implements TextWatcher {
        public final void afterTextChanged(Editable editable) {
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Empty text is treated as null, so a cleared field and an unset query compare equal. The
         * loader restarts only on a real change: going from a to ab restarts it, while a callback
         * that leaves the text at ab returns early.
         */
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            String newSearch = searchEdit.getText().toString();
            if (TextUtils.isEmpty(newSearch)) {
                newSearch = null;
            }

            if (searchQuery == null && newSearch == null || searchQuery != null && searchQuery.equals(newSearch))
                return;

            searchQuery = newSearch;
            getSupportLoaderManager().restartLoader(0, null, SubscribedContactsPickerActivity.this);
        }
    }

    private final class ContactListAdapter extends CursorAdapter {
        /**
         * Holds the checked numbers in the order they were checked, with no duplicates. It is kept
         * here rather than in the views, so recycled rows show the right state.
         */
        private ArrayList<String> selectedNumbers = null;

        public ContactListAdapter() {
            super(SubscribedContactsPickerActivity.this, null, false);
            selectedNumbers = new ArrayList<String>();
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            // The holder was attached in newView. Rows are reused, so every field it carries is
            // overwritten here.
            final SubscribedContactsPickerActivity.ViewHolder holder = (SubscribedContactsPickerActivity.ViewHolder) view.getTag();

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
            String presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
            String name = cursor.getString(cursor.getColumnIndex("name"));


            // Contacts without a name show their number instead.
            if (name == null || name.equals("")) {
                holder.nameText.setText(number);
            } else {
                holder.nameText.setText(name);
            }

            // Checkboxes are hidden in single-select mode because a tap returns the row
            // immediately.
            if(selectSingleBuddy){
                holder.selectionBox.setVisibility(View.GONE);
            }else {
                holder.selectionBox.setVisibility(View.VISIBLE);
            }

            // Set before the checkbox is updated below. A recycled row still carries its earlier
            // listener, which reads holder.number, so that listener sees a state that already
            // matches selectedNumbers and neither adds nor removes anything.
            holder.number = number;

            holder.statusText.setText(PresenceFormatter.format(context, presenceNote));

            // Presence codes map to the platform icons: 1 is online, 2 busy, 3 away, and any other
            // value offline.
            if (presenceState == 1/*AVAILABLE*/) {
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_online);
            } else if (presenceState == 3) {
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_away);
            } else if (presenceState == 2) {
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_busy);
            } else {
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_offline);
            }

            // Forces a rebuild of a flagged contact's avatar.
            if (staleContactNumbers.contains(number)) {
                avatarCache.remove(number);
            }

            RoundedBitmapDrawable avatar = null;
            if (!avatarCache.containsKey(number)) {
                // Requested at 96 by 96 pixels. The corner radius is the longer side divided by
                // 2.5, so a 96-pixel bitmap gets a radius of 38.4.
                Bitmap bitmap = ProfilePictureHelper.getProfileImageBitmap(96, 96, context, number);
                if (bitmap != null) {
                    avatar = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    avatar.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.5f);
                    avatarCache.put(number, avatar);
                }
            } else {
                avatar = avatarCache.get(number);
            }

            // Contacts without a picture get the default no-image resource.
            if (avatar == null) {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            } else {
                // The avatar is handed to Glide as the placeholder for the row's image, with
                // animation and transformation turned off.
                DrawableTypeRequest<String> load = Glide.with(SubscribedContactsPickerActivity.this).load("");
                load.dontAnimate();
                load.placeholder(avatar);
                load.dontTransform();
                load.into(holder.contactImage);
            }

            // Looked up on every bind: a count of 3 shows the text 3, and 0 hides the badge.
            int unreadCount = DataHelper.getInstance(SubscribedContactsPickerActivity.this).getUnreadMessageCount(number);
            String notificationText = unreadCount + "";
            if (unreadCount > 0) {
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationText.setText(notificationText);
            } else {
                holder.notificationText.setVisibility(View.GONE);
            }
            // A fresh listener is made on each bind so it closes over this row's holder. In
            // single-select mode a tap returns the number under selectednumber and finishes;
            // otherwise it toggles the checkbox, which runs the listener set below.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectSingleBuddy){
                        Intent intent = new Intent();
                        intent.putExtra("selectednumber", holder.number);
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        holder.selectionBox.toggle();
                    }
                }
            });

            if (selectedNumbers.contains(holder.number)) {
                holder.selectionBox.setChecked(true);
            } else {
                holder.selectionBox.setChecked(false);
            }

            // Adds or removes the number only when the checked state disagrees with the list, so
            // repeated calls never create duplicates. The OK button wrapper is shown once at least
            // one number is checked and hidden when none are.
            holder.selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (selectedNumbers.contains(holder.number) && !isChecked) {
                        selectedNumbers.remove(holder.number);
                    } else if (!selectedNumbers.contains(holder.number) && isChecked) {
                        selectedNumbers.add(holder.number);
                    }

                    if (selectedNumbers.size() >= 1 && buttonWrapper.getVisibility() == View.GONE) {
                        buttonWrapper.setVisibility(View.VISIBLE);
                    } else if (selectedNumbers.size() == 0) {
                        buttonWrapper.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.ims_contact_selection_row, null);
            final SubscribedContactsPickerActivity.ViewHolder holder = new SubscribedContactsPickerActivity.ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.stateIcon = (ImageView) view.findViewById(R.id.state);
            holder.statusText = (TextView) view.findViewById(R.id.status);
            holder.notificationText = (TextView) view.findViewById(R.id.notification);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.selectionBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);

            view.setTag(holder);
            return view;
        }

        /**
         * Returns the adapter's own list, not a copy; this is what the OK button sends back.
         */
        public ArrayList<String> getSelectedNumbers() {
            return selectedNumbers;
        }
    }

    /**
     * Holds the views of one row, found once in newView. number is the contact the row currently
     * shows, and that row's listeners read it.
     */
    static final class ViewHolder {
        TextView nameText;
        CheckBox selectionBox;
        ImageView stateIcon;
        TextView statusText;
        TextView notificationText;
        ImageView contactImage;
        String number;
    }
}
