package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.util.AppContextProvider;

import app.contacts.DataHelper;

/**
 * After a contact's profile picture is downloaded, has the lists that show the subscribers and
 * their conversations load again, so they show the new picture.
 */
public final class ImsProfileImageUpdater {

    private ImsProfileImageUpdater() {
    }

    public static void onProfileImageUpdated(String number) {
        android.content.ContentResolver resolver = AppContextProvider.getInstance().getContext().getContentResolver();
        resolver.notifyChange(DataHelper.subscriberUri, null);
        resolver.notifyChange(DataHelper.messagesUri, null);
    }
}
