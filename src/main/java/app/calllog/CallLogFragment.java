/*
 * Shows the call log as a paged list with a selection mode for deleting entries. A loader asks
 * DataHelper for pageIndex*50 rows in the background and writes the cursor and rowCount straight
 * into this fragment. onLoadFinished swaps that cursor into CallLogAdapter. When the count grew,
 * it raises pageIndex, so binding the last row restarts the loader for a bigger page. Binding a
 * row posts name and photo lookups to the handler, which later fill the row from per-number
 * caches. Checked call ids collect in selectedIds, and the take_action button deletes them or
 * clears the whole log.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.DensityUtil;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own callbacks for loader id 0 and as the click listener for the take_action button.
 */
public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    
    /**
     * Formats a call time on a 12-hour clock with an AM/PM marker, so 21:05 shows as 09:05 PM. It
     * is built in onCreateView with the default locale.
     */
    SimpleDateFormat timeFormat;
    
    private ListView listView = null;
    private Handler handler = null;
    /**
     * firstVisiblePosition and topOffset form a scroll snapshot. It is taken on every bindView and
     * restored in onLoadFinished, so a longer cursor keeps the same row at the same pixel offset.
     */
    private int firstVisiblePosition = 0;
    /**
     * Page number for the next query, starting at 1. It rises by one each time a load returns more
     * rows than the one before, so the next query's limit is pageIndex*50.
     */
    int pageIndex = 1;
    /**
     * CallLogLoader writes this before delivery. lastRowCount holds the count seen by the previous
     * onLoadFinished, and the two are compared there.
     */
    int rowCount = 0;
    private int lastRowCount = 0;
    private int topOffset = 0;
    /**
     * Set once a load returns no more rows than the previous one. From then on bindView stops
     * restarting the loader.
     */
    private boolean loadComplete = false;
    
    /**
     * Holds the _ID values of checked rows. Rows recycle their views, so bindView re-derives each
     * checkbox from this list.
     */
    ArrayList<Long> selectedIds = null;
    /**
     * The latest query result. CallLogLoader assigns it in its background method, and the same
     * cursor is swapped into the adapter.
     */
    Cursor cursor = null;
    boolean inSelectionMode = false;
    
    private LinearLayout selectAllHeader;
    CheckBox selectAllCheckBox;
    private ImageButton deleteButton;
    
    private ViewGroup rootView = null;
    CallLogAdapter adapter;
    
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        
        // Created here so it is bound to the thread running this callback. Contact lookups and the
        // first loader start are posted to it.
        this.handler = new Handler();
        
        this.listView = (ListView) this.rootView.findViewById(R.id.list_call_logs);
        this.adapter = new CallLogAdapter();
        this.listView.setAdapter(this.adapter);
        this.registerForContextMenu(this.listView);
        
        // Posting defers initLoader until this callback has returned and the adapter is attached.
        this.handler.post(new InitLoaderTask(this));
    }
    
    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        // Returns true for delete_item to mark the menu choice handled. Any other item falls
        // through to false.
        if (menuItem.getItemId() == R.id.delete_item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            
            // CursorAdapter supplies the _id column as the item id, so the long-pressed call's id
            // is passed as a one-element id list.
            if (info != null) DataHelper.getInstance(getActivity()).deleteCallLogs("" + info.id);
            
            return true;
        }
        return false;
    }
    
    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        
        getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        
        ((Button) this.rootView.findViewById(R.id.take_action)).setOnClickListener(this);
        this.selectAllHeader = (LinearLayout) this.rootView.findViewById(R.id.select_all_header);
        this.selectAllCheckBox = (CheckBox) this.rootView.findViewById(R.id.edit_option_select_all);
        
        // Reacts only to user clicks, because setChecked calls elsewhere do not reach an
        // OnClickListener. Unchecking select-all from a row therefore leaves selectedIds intact.
        this.selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (selectAllCheckBox.isChecked()) {
                        selectAllCheckBox.setChecked(true);
                        
                        // isChecked already holds the post-click state. Checking walks the first
                        // rowCount cursor rows, collecting each _ID, then rewinds. With 50 rows
                        // loaded, selectedIds ends with 50 ids.
                        cursor.moveToFirst();
                        selectedIds.clear();
                        for (int i = 0; i < rowCount; i++) {
                            selectedIds.add(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
                            cursor.moveToNext();
                        }
                        cursor.moveToFirst();
                    } else {
                        selectAllCheckBox.setChecked(false);
                        selectedIds.clear();
                    }
                    
                    adapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        
        this.selectedIds = new ArrayList<Long>();
        
        // Looked up in the hosting activity's views, not this fragment's. Its icon shows whether
        // selection mode is on.
        this.deleteButton = (ImageButton) getActivity().findViewById(R.id.delete_call_log);
        
        this.timeFormat = new SimpleDateFormat("hh:mm aa");
        
        return this.rootView;
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops loader 0, the only loader this fragment uses.
        LoaderManager.getInstance(this).destroyLoader(0);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Every return to the screen starts outside selection mode.
        exitSelectionMode();
    }
    
    /**
     * Does nothing when selection mode is already off, so onResume and onClick can both call it
     * unconditionally.
     */
    public final void exitSelectionMode() {
        if (this.inSelectionMode) {
            this.inSelectionMode = false;
            this.selectAllHeader.setVisibility(View.GONE);
            this.deleteButton.setImageResource(R.drawable.buttonselector_ic_menu_delete);
            this.adapter.notifyDataSetChanged();
        }
    }
    
    public final void toggleSelectionMode() {
        if (this.inSelectionMode) {
            exitSelectionMode();
        } else if (this.cursor.getCount() != 0) {
            this.inSelectionMode = true;
            this.selectAllHeader.setVisibility(View.VISIBLE);
            this.selectAllCheckBox.setChecked(false);
            this.deleteButton.setImageResource(android.R.drawable.ic_delete);
            this.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Binds rows from the cursor swapped in by onLoadFinished. nameCache and photoCache keep
     * lookup results per phone number, null results included, for the adapter's lifetime.
     */
    final class CallLogAdapter extends CursorAdapter {
        HashMap<String, String> nameCache = new HashMap<String, String>();
        HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
        
        public CallLogAdapter() {
            // Starts with no cursor and without auto-requery, so data arrives only through
            // swapCursor.
            super(CallLogFragment.this.getActivity(), null, false);
        }
        
        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) return;
            
            ViewHolder holder = (ViewHolder) view.getTag();
            isNewDateGroup(cursor);
            
            // Recorded on every bind so the latest scroll spot is ready when the next page is
            // swapped in.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            
            View firstChild = listView.getChildAt(0);
            topOffset = firstChild == null ? 0 : firstChild.getTop();
            
            if (inSelectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
            
            // Reaching the last loaded row asks the loader for the next page.
            if (cursor.getPosition() == rowCount - 1 && !loadComplete) {
                loadMoreWithLoader();
            }
            
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            holder.callId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
            
            // The check state comes from selectedIds, not from the recycled view. A row reused for
            // another call therefore shows that call's own selection.
            if (selectedIds.contains(holder.callId)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            
            String time = timeFormat.format(new Date(callDate));
            
            // Type codes map to icons: 1 incoming, 0 outgoing, 2 missed, 3 the call-through icon.
            // Other codes set no icon here.
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(R.drawable.incoming_icon);
            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_icon);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(R.drawable.miss_call_icon);
            } else if (type == 3) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            }
            
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd, MMM yyyy");
            
            Date now = new Date();
            Date fromAdapter = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
            
            String strFromDate = sdfDate.format(fromAdapter);
            String dateToShow = sdfDate.format(now);
            
            long yesterday = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
            
            // Day strings are compared. A call on today's day shows only its time, such as 09:15
            // AM. One whose day matches the moment 24 hours ago shows the yesterday string.
            // Anything older shows its day in dd, MMM yyyy form.
            if (strFromDate.equals(dateToShow)) {
                dateToShow = time;
            } else {
                if (strFromDate.equals(sdfDate.format(new Date(yesterday)))) {
                    dateToShow = CallLogFragment.this.getString(R.string.yesterday);
                } else {
                    dateToShow = strFromDate;
                }
            }
            
            holder.dateText.setText(dateToShow);
            
            ContactPhotoLoader.lookupContact(getActivity(), number);
            
            // The lookups are posted rather than run inline, so they run after this bind returns,
            // on the handler's thread.
            handler.post(new ContactNameUpdater(this, number, holder));
            handler.post(new ContactPhotoUpdater(this, number, holder));
            
            // Type 3 uses the call-through duration formatter. The duration column must parse as a
            // long, or parseLong throws NumberFormatException.
            if (type == 3) {
                holder.durationText.setText(DensityUtil.formatCallThroughDuration(Long.parseLong(duration)).toString());
            } else {
                holder.durationText.setText(DensityUtil.formatDuration(Long.parseLong(duration)).toString());
            }
            
            // The holder is passed twice: once as the source of the shown name, and once as the
            // row whose checkbox toggles in selection mode.
            holder.itemLayout.setOnClickListener(new CallLogItemClickListener(this, number, holder, holder));
            
            holder.itemLayout.setOnLongClickListener(new NoOpLongClickListener());
            
            // A new listener is set on each bind. It finds its row through the checkbox's view
            // tree, not through anything captured here.
            holder.checkBox.setOnCheckedChangeListener(new CallLogCheckListener(this));
        }
        
        // True when the row's day differs from the previous row's day, or it is the first row.
        public final boolean isNewDateGroup(Cursor cursor) {
            int pos = cursor.getPosition();
            
            String dateFormat = "dd, MMM yyyy";
            
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);
            
            Long dateFromAdapter = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            String strFromAdapterDate = sdfDate.format(dateFromAdapter);
            String strFromAdapterPreviousDate = "";
            
            boolean isNewSection = true;
            
            // Steps back one row to read the previous date, then moveToPosition(pos) returns the
            // cursor so callers still read the current row. On the first row the step to -1 fails
            // and no previous date is read.
            if (cursor.moveToPosition(pos - 1)) {
                dateFromAdapter = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                strFromAdapterPreviousDate = sdfDate.format(dateFromAdapter);
            }
            
            cursor.moveToPosition(pos);
            
            // Two calls on the same day format to the same day string and give false. A call from
            // an earlier day than the row above gives true.
            if (strFromAdapterPreviousDate.equalsIgnoreCase("")) {
                isNewSection = true;
            } else {
                if (strFromAdapterDate.equalsIgnoreCase(strFromAdapterPreviousDate)) {
                    isNewSection = false;
                } else {
                    isNewSection = true;
                }
            }
            
            return isNewSection;
        }
        
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            ViewHolder h = new ViewHolder();
            // Caches each child view in a ViewHolder set as the row tag, so bindView needs no
            // findViewById.
            View view = CallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
            ViewHolder viewHolder = new ViewHolder();
            
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
            
            isNewDateGroup(cursor);
            
            TextView timeHeader = (TextView) view.findViewById(R.id.header);
            
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.dateText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            LinearLayout info = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            
            view.setTag(viewHolder);
            return view;
        }
        
        @Override
        public final boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position instead of assuming
            // every row is enabled.
            return false;
        }
    }
    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        // onContextItemSelected handles the delete_item entry of this menu.
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }
    
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Runs on initLoader and on every restartLoader, so each load gets a new loader that reads
        // the current pageIndex.
        return new CallLogLoader(this, getActivity());
    }
    
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // A null or closed cursor is ignored, leaving the list and the paging state as they were.
        if ((cursor != null) && (!cursor.isClosed())) {
            this.adapter.swapCursor(cursor);
            
            // Example: the first load (pageIndex 1, limit 50) returns 50 rows, which differs from
            // 0, so pageIndex becomes 2. Binding row 49 restarts with limit 100, 73 rows return,
            // and pageIndex becomes 3. Binding row 72 restarts with limit 150, 73 equals
            // lastRowCount, and loadComplete ends paging.
            if (rowCount != lastRowCount) {
                listView.setSelectionFromTop(firstVisiblePosition, topOffset);
                lastRowCount = rowCount;
                pageIndex++;
                loadComplete = false;
            } else {
                loadComplete = true;
            }
        }
    }
    
    @Override
    public final void onLoaderReset(Loader loader) {
        // Detaches the cursor so the adapter stops reading it once the loader resets.
        this.adapter.swapCursor(null);
    }
    
    private void loadMoreWithLoader() {
        // restartLoader replaces loader 0. The new loader queries with the pageIndex already
        // raised in onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_action:
                // Joins the selected ids with commas in selection order, so ids 12, 7 and 30 give
                // "12,7,30".
                String itemsList = "";
                
                for (int i = 0; i < this.selectedIds.size(); i++) {
                    if (itemsList.length() == 0) {
                        itemsList = "" + this.selectedIds.get(i);
                    } else {
                        itemsList = itemsList + "," + this.selectedIds.get(i);
                    }
                }
                
                // With select-all checked, the log is cleared through clearCallLog instead of
                // deleting by the id list.
                if (this.selectAllCheckBox.isChecked()) {
                    DataHelper.getInstance(getActivity()).clearCallLog();
                } else {
                    DataHelper.getInstance(getActivity()).deleteCallLogs(itemsList);
                }
                
                this.selectAllHeader.setVisibility(View.GONE);
                this.selectAllCheckBox.setChecked(false);
                this.adapter.notifyDataSetChanged();
                
                exitSelectionMode();
                break;
        }
    }
    
    /**
     * Keeps selectedIds in step with a row checkbox, whether the box is tapped directly or toggled
     * by CallLogItemClickListener in selection mode.
     */
    final class CallLogCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        final CallLogFragment.CallLogAdapter adapter;
        
        CallLogCheckListener(CallLogFragment.CallLogAdapter adapter) {
            this.adapter = adapter;
        }
        
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checkbox must sit exactly two levels below the tagged row view, or no ViewHolder
            // is found.
            ViewHolder holder = (ViewHolder) ((View) buttonView.getParent().getParent()).getTag();
            
            // Adds only absent ids and removes only present ones, so repeated callbacks with the
            // same state create no duplicates.
            if (CallLogFragment.this.selectedIds.contains(holder.callId) && !isChecked) {
                // callId is a long, so it is boxed to Long and remove matches by value, not by
                // index.
                CallLogFragment.this.selectedIds.remove(holder.callId);
                // Unchecking any row also unchecks select-all, so take_action then deletes the
                // listed ids instead of clearing the log.
                if (CallLogFragment.this.selectAllCheckBox.isChecked()) {
                    CallLogFragment.this.selectAllCheckBox.setChecked(false);
                }
            } else if (!CallLogFragment.this.selectedIds.contains(holder.callId) && isChecked) {
                CallLogFragment.this.selectedIds.add(holder.callId);
            }
        }
    }
    
    /**
     * Fills a row's name and number fields, looking a number's contact name up only on its first
     * use.
     */
    final class ContactNameUpdater implements Runnable {
        final CallLogAdapter adapter;
        final String number;
        final ViewHolder view;
        
        ContactNameUpdater(CallLogFragment.CallLogAdapter adapter, String number, CallLogFragment.ViewHolder view) {
            this.adapter = adapter;
            this.number = number;
            this.view = view;
        }
        
        @Override
        public final void run() {
            
            String name;
            // containsKey is used rather than a null test, so a number with no contact is cached
            // as null and not looked up again.
            if (!adapter.nameCache.containsKey(number)) {
                name = ContactPhotoLoader.getContactName(CallLogFragment.this.getActivity(), number);
                adapter.nameCache.put(number, name);
            } else {
                name = adapter.nameCache.get(number);
            }
            
            // With no contact name, the number goes in the name field and the unknown string in
            // the number field.
            if ((name == null) || name.equals("")) {
                view.nameText.setText(number);
                view.numberText.setText(CallLogFragment.this.getString(R.string.unknown));
            } else {
                view.nameText.setText(name);
                view.numberText.setText(number);
            }
        }
    }
    
    /**
     * Sets a row's contact picture through photoCache, looking each number up only once, null
     * results included.
     */
    final class ContactPhotoUpdater implements Runnable {
        final CallLogAdapter adapter;
        final String number;
        final ViewHolder view;
        
        ContactPhotoUpdater(CallLogFragment.CallLogAdapter adapter, String number, ViewHolder view) {
            this.adapter = adapter;
            this.number = number;
            this.view = view;
        }
        
        @Override
        public final void run() {
            Bitmap photo;
            
            if (!adapter.photoCache.containsKey(number)) {
                photo = ContactPhotoLoader.getContactPhoto(CallLogFragment.this.getActivity(), number);
                adapter.photoCache.put(number, photo);
            } else {
                photo = adapter.photoCache.get(number);
            }
            
            // A number without a photo gets the placeholder image.
            if (photo == null) {
                view.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            } else {
                view.contactImage.setImageBitmap(photo);
            }
        }
    }
    
    /**
     * A tap dials the row's number through the dialer screen, or toggles the row checkbox in
     * selection mode.
     */
    final class CallLogItemClickListener implements View.OnClickListener {
        final CallLogFragment.CallLogAdapter adapter;
        final String number;
        final ViewHolder holder;
        final ViewHolder tagHolder;
        
        CallLogItemClickListener(CallLogFragment.CallLogAdapter adapter, String number, CallLogFragment.ViewHolder holder, CallLogFragment.ViewHolder tagHolder) {
            this.adapter = adapter;
            this.number = number;
            this.holder = holder;
            this.tagHolder = tagHolder;
        }
        
        @Override
        public void onClick(View v) {
            
            if (!CallLogFragment.this.inSelectionMode) {
                Fragment f;
                
                // A number equal to "unknown", ignoring case, dials whatever the name field
                // currently shows rather than the number.
                if (number.equalsIgnoreCase("unknown")) {
                    f = CallLogFragment.this;
                    final String name = holder.nameText.getText().toString();
                    // The activity's parent must be a RootActivity, and after showDialer its
                    // current activity must be an ITelMobileDialerGUI, or the casts throw
                    // ClassCastException.
                    RootActivity parent = (RootActivity) f.getActivity().getParent();
                    parent.showDialer();
                    ((ITelMobileDialerGUI) parent.getCurrentActivity()).dial(name);
                } else {
                    f = CallLogFragment.this;
                    RootActivity parent = (RootActivity) f.getActivity().getParent();
                    parent.showDialer();
                    ((ITelMobileDialerGUI) parent.getCurrentActivity()).dial(number);
                }
            } else {
                // The toggle fires CallLogCheckListener, which updates selectedIds.
                tagHolder.checkBox.toggle();
            }
        }
    }
    
    /**
     * Static, so it reaches the fragment only through the field. It writes cursor and rowCount
     * into the fragment from the background thread before returning the cursor for delivery.
     */
    static final class CallLogLoader extends AbstractCursorLoader {
        final CallLogFragment fragment;
        
        @Override
        public final Object loadInBackground() {
            try {
                // Each page extends the query by 50 rows.
                fragment.cursor = DataHelper.getInstance(this.getContext()).getCallLogs(fragment.pageIndex * 50);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
            if (fragment.cursor != null) {
                fragment.rowCount = fragment.cursor.getCount();
                registerContentObserver(fragment.cursor, DataHelper.callLogUri);
            }
            return fragment.cursor;
        }
        
        CallLogLoader(CallLogFragment fragment, FragmentActivity activity) {
            super(activity);
            this.fragment = fragment;
        }
    }
    
    public static final int DEFAULT_MODE = 0;
    
    /**
     * initLoader reuses an existing loader 0 instead of creating a second one.
     */
    static final class InitLoaderTask implements Runnable {
        final CallLogFragment fragment;
        
        @Override
        public final void run() {
            LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
        }
        
        InitLoaderTask(CallLogFragment fragment) {
            this.fragment = fragment;
        }
    }
    
    /**
     * Returns false, so this listener does not consume the long press.
     */
    static final class NoOpLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View v) {
            return false;
        }
        
        NoOpLongClickListener() {
        }
    }
    
    /**
     * Child views of one row, stored as the row's tag, plus the _ID of the call most recently
     * bound into it.
     */
    static final class ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView numberText;
        ImageView typeIcon;
        ImageView contactImage;
        TextView durationText;
        CheckBox checkBox;
        LinearLayout itemLayout;
        long callId;
    }
    
}
