/*
 * Shows the call log as a paged list. MissedCallLogLoader queries up to 50 rows per page on a
 * background thread and writes the cursor and its row count into this fragment. onLoadFinished
 * then swaps the cursor into CallLogAdapter, and bindView asks for the next page when it binds the
 * last row. Paging stops once a load returns the same count as the one before. Selection mode
 * shows row check boxes and a select-all header, and the take_action button then deletes the
 * chosen ids or calls DataHelper.clearMissedCallLogs. onCreateView must run before
 * onActivityCreated, because it builds rootView and selectedIds, which later steps read.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.contacts.DataHelper;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.DensityUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Call log list that loads rows in pages of growing size, offers a selection mode for bulk delete,
 * and fills in each row's name and photo through posted tasks.
 */
public class MissedCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener 
{
    /**
     * Row that holds the select-all check box. toggleSelectionMode makes it visible and
     * exitSelectionMode hides it again.
     */
    private LinearLayout selectAllHeader;
    /**
     * Created in onActivityCreated. exitSelectionMode and the select-all listener call it, so they
     * expect that method to have run.
     */
    CallLogAdapter adapter;
    public final static int defaultIndex = 0;

    /**
     * Set in onActivityCreated. bindView reads its first visible position and first child on every
     * bind.
     */
    private ListView listView = null;
    /**
     * Created during onActivityCreated, so it is bound to the main thread's looper. The loader
     * start and the two tasks per bound row run through it on that thread.
     */
    private Handler handler = null;
    /**
     * Adapter position of the top visible row. bindView records it and onLoadFinished passes it
     * back to the list.
     */
    private int firstVisiblePosition = 0;
    /**
     * Page counter for the query limit of 50 rows per page, so page 3 asks for up to 150 rows. It
     * only grows when a load returns a different count from the one before.
     */
    int loaderPage = 1;
    /**
     * Row count of the latest cursor. The loader writes it on its background thread, and the
     * adapter reads it to find the last row.
     */
    int itemCount = 0;
    /**
     * Count from the previous load. It starts at 0, so a first result of 50 counts as growth and
     * moves paging to page 2. A first result of 0 rows equals it and marks everything as loaded.
     */
    private int lastItemCount = 0;
    /**
     * Top edge in pixels of the first visible child. It is negative when that row is partly
     * scrolled off the top.
     */
    private int scrollTop = 0;
    /**
     * Set once a load returns the same count as the one before. This stops bindView from asking
     * for another page.
     */
    private boolean allItemsLoaded = false;
    /**
     * Holds the _ID values of checked rows. It is created in onCreateView, so it is null until onCreateView has run.
     */
    ArrayList<Long> selectedIds = null;
    /**
     * Assigned by the loader. The select-all handler and toggleSelectionMode read it directly, so
     * they expect a load to have finished.
     */
    Cursor cursor = null;
    /**
     * bindView reads this to show or hide each row's check box. toggleSelectionMode and
     * exitSelectionMode are the only places that change it.
     */
    boolean inSelectionMode = false;
    CheckBox selectAllCheckBox;
    /**
     * Looked up in the hosting activity's views, not in rootView, so that layout must contain it.
     * Its icon is what marks selection mode to the user.
     */
    private ImageButton deleteButton;
    private ViewGroup rootView = null;
    SimpleDateFormat dateFormat;

    // Sets up the list and its adapter, then starts the call log loader.
    @Override
    public final void onActivityCreated(Bundle icicle)
    {
        super.onActivityCreated(icicle);
        // Must exist before any row is bound, because every bind posts its name and photo tasks
        // through this handler.
        handler = new Handler();
        // rootView is set in onCreateView, so this lookup needs onCreateView to have run before this method.
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        // The adapter has no cursor yet, so the list stays empty until the first onLoadFinished.
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        // A long press opens the menu built in onCreateContextMenu. Its delete item acts on the
        // pressed row's adapter id, which is the cursor's _ID.
        registerForContextMenu(listView);
        // Posted, so the loader call happens on a later pass of the message queue rather than
        // inside this method.
        handler.post(new LoaderStarter(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Because the parent is null, the layout parameters of the layout's root are not taken
        // from container.
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        // Clicks on this button go to onClick, which does the bulk delete.
        Button addContactButton = (Button) rootView.findViewById(R.id.take_action);
        addContactButton.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        // Checking select-all collects the _ID of each of the first itemCount cursor rows.
        // Unchecking empties the selection. Either way the list is redrawn so that row check boxes
        // follow.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectAllCheckBox.isChecked())
                {
                    selectAllCheckBox.setChecked(true);
                    // Starts at row 0 and reads itemCount rows. That is the count the loader read
                    // from the cursor it stored.
                    cursor.moveToFirst();
                    selectedIds.clear();
                    for (int ctr = 0; ctr < itemCount; ctr++)
                    {
                        long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                        selectedIds.add(id);
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else
                {
                    selectAllCheckBox.setChecked(false);
                    selectedIds.clear();
                }
                // Redrawing makes bindView set each visible check box again from selectedIds.
                adapter.notifyDataSetChanged();
            }
        });
        // Created after the select-all listener is attached, but before any click can reach that
        // listener.
        selectedIds = new ArrayList<Long>();
        deleteButton = ((ImageButton) this.getActivity().findViewById(R.id.delete_call_log));
        // 12-hour time with an AM/PM marker, used for rows from today, e.g. "03:07 PM" in an
        // English locale.
        dateFormat = new SimpleDateFormat("hh:mm aa");
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Any open selection mode is closed whenever this runs.
        exitSelectionMode();
    }

    /**
     * Does nothing unless selection mode is on. The selected ids are left as they are.
     */
    public final void exitSelectionMode()
    {
        if (inSelectionMode)
        {
            inSelectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            deleteButton.setImageResource(R.drawable.buttonselector_ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }

    public final void toggleSelectionMode()
    {
        if (inSelectionMode)
        {
            exitSelectionMode();
        } else
        {
            // Selection mode is only entered when the cursor has rows, so an empty log leaves the
            // button without effect.
            if (cursor.getCount() != 0)
            {
                inSelectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                // Select-all starts unchecked on every entry, even if selectedIds still holds ids
                // from an earlier selection.
                selectAllCheckBox.setChecked(false);
                // Shows the platform delete icon while selecting. exitSelectionMode puts the app's
                // own icon back.
                deleteButton.setImageResource(android.R.drawable.ic_delete);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        // info.id is the adapter id of the long-pressed row, passed on as a one-id string. The
        // item counts as handled even when info is null.
        if (item.getItemId() == R.id.delete_item)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null)
            {
                long itemId = info.id;
                // No redraw is asked for here. A reload only comes through the loader's observer
                // on DataHelper.callLogUri when that Uri is notified.
                DataHelper.getInstance(this.getActivity()).deleteMissedCallLogs(itemId + "");
            }
            return true;
        }
        // Other menu items are reported as unhandled, so normal menu processing goes on for them.
        return false;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args)
    {
        // Each call builds a new loader bound to this fragment. The id is not used.
        return new MissedCallLogLoader(this, getActivity());
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        // This loader always comes from onCreateLoader, so the result is the Cursor or null that
        // MissedCallLogLoader returns.
        Cursor returnedCursor = (Cursor) data;
        // A null or already closed cursor is ignored, and the current one stays in the adapter.
        if (returnedCursor == null || returnedCursor.isClosed())
            return;
        // CursorAdapter.changeCursor closes the cursor it replaces. itemCount was written by the
        // loader before this result was delivered.
        adapter.changeCursor(returnedCursor);
        // A grown result means another page came in; otherwise everything is loaded.
        if (itemCount != lastItemCount)
        {
            // Restores the scroll spot that bindView last recorded, so the list stays where it was
            // once the new cursor is swapped in.
            listView.setSelectionFromTop(firstVisiblePosition, scrollTop);
            lastItemCount = itemCount;
            // The next load asks for 50 more rows. For example, after a first result of 50 rows,
            // page 2 asks for 100.
            loaderPage++;
            allItemsLoaded = false;
        } else
        {
            // Equal counts mean the larger limit found no new rows, e.g. a limit of 150 still
            // returning 120.
            allItemsLoaded = true;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        // Lets go of the cursor the loader is about to close, so the list stops reading it.
        adapter.changeCursor(null);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.take_action)
        {
            // Joins the selected ids with commas, so [12, 40, 7] gives "12,40,7". An empty
            // selection gives an empty string.
            String ids = "";
            for (int ctr = 0; ctr < selectedIds.size(); ctr++)
            {
                if (ids.length() == 0)
                {
                    ids = ids + selectedIds.get(ctr);
                } else
                {
                    ids = ids + "," + selectedIds.get(ctr);
                }
            }
            // With select-all checked, the whole outgoing log is cleared instead of deleting only
            // the listed ids.
            if (selectAllCheckBox.isChecked())
            {
                DataHelper.getInstance(this.getActivity()).clearMissedCallLogs();
            } else
            {
                DataHelper.getInstance(this.getActivity()).deleteMissedCallLogs(ids);
            }
            // The header is hidden and select-all is cleared before exitSelectionMode restores the
            // delete icon. selectedIds is left as it is.
            selectAllHeader.setVisibility(View.GONE);
            selectAllCheckBox.setChecked(false);
            adapter.notifyDataSetChanged();
            exitSelectionMode();
        }
    }

    /**
     * Caches a row's view lookups on the row view's tag, plus the _ID of the row last bound to it.
     */
    static final class ViewHolder
    {
        LinearLayout logItem;
        ImageView typeIcon;
        TextView nameText;
        TextView numberText;
        ImageView contactImage;
        TextView timeText;
        TextView durationText;
        CheckBox checkBox;
        /**
         * Rewritten on every bind. SelectionCheckListener reads it to learn which id a check box
         * stands for.
         */
        long callId;
    }

    /**
     * Binds rows from the cursor columns number, duration, type, date and _ID. Binding the last
     * row asks for the next page.
     */
    final class CallLogAdapter extends CursorAdapter
    {
        /**
         * Contact name per number, filled in by MissedCallNameUpdater. A stored null or empty name
         * means the number has no contact.
         */
        HashMap<String, String> numberToName = new HashMap<>();
        /**
         * Both maps are filled on the main thread by posted tasks, and entries are never removed
         * for the life of this adapter.
         */
        HashMap<String, Bitmap> numberToBitmap = new HashMap<>();
        // Enclosing fragment, for the row helpers in this package.
        final MissedCallLogFragment outer = MissedCallLogFragment.this;

        public CallLogAdapter()
        {
            // Starts with no cursor. The loader supplies one later through changeCursor.
            super(MissedCallLogFragment.this.getActivity(), null, false);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list ask isEnabled for each row instead of treating every
            // row as enabled.
            return false;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor)
        {
            if (cursor == null)
                return;
            // newView always sets this tag, so every view passed in here carries a ViewHolder.
            ViewHolder holder = (ViewHolder) view.getTag();
            needsDateHeader(cursor);
            holder.durationText.setVisibility(View.GONE);
            holder.numberText.setVisibility(View.VISIBLE);
            // Each bind records the first visible row and its top offset, which h restores after
            // the next page arrives.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View top = listView.getChildAt(0);
            scrollTop = top == null ? 0 : top.getTop();
            if (inSelectionMode)
            {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else
            {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
            // Reaching the last row asks the loader for the next page.
            if (cursor.getPosition() == itemCount - 1 && !allItemsLoaded)
            {
                // For example, with itemCount 50, binding position 49 restarts the loader with a
                // limit of 100. If that load again returns 50 rows, allItemsLoaded stops any
                // further requests.
                LoaderManager.getInstance(MissedCallLogFragment.this).restartLoader(0, null, MissedCallLogFragment.this);
            }
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            holder.callId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            // The check state follows selectedIds, not whatever the recycled view last showed.
            if (selectedIds.contains(holder.callId))
            {
                holder.checkBox.setChecked(true);
            } else
                holder.checkBox.setChecked(false);
            // Time of day for this row. It is shown only when the row falls on today.
            String dateString = dateFormat.format(new Date(date));
            // Types 1, 0, 2 and 3 each get their own icon. Any other value keeps the background
            // left by the recycled view.
            if (type == 1)
                holder.typeIcon.setBackgroundResource(R.drawable.sym_call_incoming);
            else if (type == 0)
                holder.typeIcon.setBackgroundResource(R.drawable.sym_call_outgoing);
            else if (type == 2)
                holder.typeIcon.setBackgroundResource(R.drawable.sym_call_missed);
            else if (type == 3)
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            // Day-level format that shadows the field. Today's rows show the time, yesterday's
            // show a word, and others show day, month and year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            // The row's date and both reference days use the same pattern in the default time
            // zone, so the checks below compare whole calendar days.
            String dateStringDay = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            String todayDateStr = dateFormat.format(new Date());
            // "Yesterday" is the day 24 hours before now: 1*24*60*60*1000 = 86,400,000 ms, which
            // fits in an int.
            String yesterdayDateStr = dateFormat.format(new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000));
            if(dateStringDay.equals(todayDateStr))
                holder.timeText.setText(dateString);
            else if(dateStringDay.equals(yesterdayDateStr))
                holder.timeText.setText(MissedCallLogFragment.this.getString(R.string.yesterday));
            else
                holder.timeText.setText(dateStringDay);
            ContactPhotoLoader.lookupContact(MissedCallLogFragment.this.getActivity(), number);
            // Name and photo are filled in after this bind returns, using the holder captured
            // here.
            handler.post(new MissedCallNameUpdater(this, number, holder));
            handler.post(new ContactImageLoader(this, number, holder));
            // A null or non-numeric duration makes parseLong throw NumberFormatException.
            if (type == 3)
                holder.durationText.setText(DensityUtil.formatCallThroughDuration(Long.parseLong(duration)).toString());
            else
                holder.durationText.setText(DensityUtil.formatDuration(Long.parseLong(duration)).toString());
            // New listeners are attached on every bind, so a recycled view always acts for the row
            // it now shows.
            holder.logItem.setOnClickListener(new DialNumberClickListener(this, number, holder, holder));
            holder.logItem.setOnLongClickListener(new MissedCallLongClickListener());
            // Attached last, after this row's check state has been set above.
            holder.checkBox.setOnCheckedChangeListener(new SelectionCheckListener(this));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            ViewHolder holder = new ViewHolder();
            View view = MissedCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.logItem = (LinearLayout) view.findViewById(R.id.log_item);
            boolean headerFlag = needsDateHeader(cursor);
            TextView timeHeaderText = (TextView) view.findViewById(R.id.header);
            holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            // Every row's name starts in the missed-call text colour.
            holder.nameText.setTextColor(MissedCallLogFragment.this.getResources().getColor(R.color.missed_call_text_color));
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            // The type icon starts hidden. bindView sets its background but never its visibility.
            holder.typeIcon.setVisibility(View.GONE);
            holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            LinearLayout updateHeaderLayout = (LinearLayout) view.findViewById(R.id.header_spec);
            holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            // The holder stays with the view when it is recycled, so bindView never repeats these
            // findViewById lookups.
            view.setTag(holder);
            return view;
        }

        // True when the row is the first one or falls on another day than the row before it.
        public final boolean needsDateHeader(Cursor cursor)
        {
            // Steps back one row to compare days, then returns to the starting position, which the
            // caller's later column reads depend on. At position 0, moveToPosition(-1) fails, the
            // previous string stays empty, and the result is true.
            int currentPosition = cursor.getPosition();
            // A local format, separate from the fragment's dateFormat field.
            Format dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            String currentDateStr = "";
            String previousDateStr = "";
            // The long millisecond value is passed as a Number, which SimpleDateFormat.format
            // accepts and formats as a date.
            currentDateStr = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            if (cursor.moveToPosition(currentPosition - 1))
                previousDateStr = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            cursor.moveToPosition(currentPosition);
            // Compares day strings, so calls at 23:59 and 00:01 count as different days.
            if (previousDateStr.equalsIgnoreCase("") || !currentDateStr.equalsIgnoreCase(previousDateStr))
                return true;
            return false;
        }
    }
}
