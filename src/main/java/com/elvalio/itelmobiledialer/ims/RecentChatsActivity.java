package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.ivitta_apps_limited.hya.R;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

/**
 * The IM tab: the newest message of each conversation, one-to-one or group, with its unread count.
 * A tap opens the conversation and counts its messages as read.
 */
public class RecentChatsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object> {
    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_recent_chats);
        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new CursorAdapter(this, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.ims_recent_chat_row, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                DataHelper store = DataHelper.getInstance(context);
                String groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupid"));
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                String name = groupId != null ? store.getGroupName(groupId) : ContactPhotoLoader.getContactName(context, number);
                int unread = groupId != null ? store.getUnreadGroupCount(groupId) : store.getUnreadMessageCount(number);
                ((TextView) view.findViewById(R.id.chat_name)).setText(name != null ? name : number);
                ((TextView) view.findViewById(R.id.chat_message)).setText(EmoticonUtils.getSmiledText(context,
                        cursor.getString(cursor.getColumnIndexOrThrow("messagecontent"))));
                TextView unreadView = view.findViewById(R.id.chat_unread);
                unreadView.setText(getString(R.string.unread_count, unread));
                unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open((Cursor) adapter.getItem(position)));
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private void open(Cursor cursor) {
        DataHelper store = DataHelper.getInstance(this);
        String groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupid"));
        String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        Intent intent = new Intent(this, SendMessageActivity.class);
        if (groupId != null) {
            store.markGroupNotified(groupId);
            String[] members = store.getGroupMembers(groupId);
            intent.putExtra("groupid", groupId).putExtra("groupname", store.getGroupName(groupId))
                    .putExtra("selectednumbers", members != null ? members : new String[0]);
        } else {
            store.markMessagesNotified(number);
            intent.putExtra("number", number);
        }
        startActivity(intent);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new AbstractCursorLoader(this) {
            @Override
            public Object loadInBackground() {
                Cursor cursor = DataHelper.getInstance(getContext()).getRecentConversations();
                if (cursor != null) {
                    registerContentObserver(cursor, DataHelper.messagesUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        adapter.swapCursor(null);
    }
}
