package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

/**
 * The open chat's newest 50 × loaderVersion messages, of the group or of the contact; it reloads
 * when the messages change and tells the chat how many rows it loaded.
 */
final class MessageCursorLoader extends AbstractCursorLoader {
    private final SendMessageActivity activity;

    MessageCursorLoader(Context context, SendMessageActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public Object loadInBackground() {
        DataHelper store = DataHelper.getInstance(getContext());
        int limit = 50 * activity.loaderVersion;
        Cursor cursor = SendMessageActivity.isGroup
                ? store.getGroupMessages(limit, SendMessageActivity.groupId)
                : store.getLatestMessages(limit, SendMessageActivity.contactNumber);
        if (cursor != null) {
            activity.loadedCount = cursor.getCount();
            registerContentObserver(cursor, DataHelper.messagesUri);
        }
        return cursor;
    }
}
