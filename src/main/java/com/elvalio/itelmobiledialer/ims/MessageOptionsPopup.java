package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

import app.contacts.DataHelper;

/**
 * The menu of a long-pressed message: copy its text, forward it to a buddy or to a contact's
 * number, or delete it. SendMessageActivity's statics say which message.
 */
public class MessageOptionsPopup extends PopupWindow {
    private final SendMessageActivity activity;

    public MessageOptionsPopup(SendMessageActivity activity) {
        super(activity);
        this.activity = activity;
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(R.color.bubble_he);
        menu.addView(item(R.string.copy, this::copy));
        menu.addView(item(R.string.forward, () -> SendMessageActivity.pickSingleBuddy = true));
        menu.addView(item(R.string.forward_to_contact, () -> activity.startActivityForResult(
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 100)));
        menu.addView(item(R.string.delete, this::delete));
        setContentView(menu);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private TextView item(int label, Runnable action) {
        TextView item = new TextView(activity);
        item.setText(label);
        item.setPadding(32, 24, 32, 24);
        item.setTextColor(activity.getResources().getColor(R.color.signup_black_text_color));
        item.setOnClickListener(v -> {
            action.run();
            dismiss();
        });
        return item;
    }

    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.copiedMessage));
    }

    private void delete() {
        DataHelper store = DataHelper.getInstance(activity);
        if (SendMessageActivity.isGroup) {
            store.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.longPressDate);
        } else {
            store.deleteMessage(SendMessageActivity.longPressNumber, SendMessageActivity.longPressDate);
        }
    }
}
