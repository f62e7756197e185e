/*
 * Holds one process-wide application Context, set once through setContext and read later by code
 * that has no Context of its own, such as DensityUtil.createImageFile.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.ivitta_apps_limited.hya.R;

/**
 * The application's context for code that has none of its own, and the name of the app's folder
 * for its files. DialerApplication sets it when the process starts.
 */
public final class AppContextProvider {
    private static final AppContextProvider instance = new AppContextProvider();
    private Context context;

    public static AppContextProvider getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so no Activity is held after it is destroyed.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        // Null until setContext has run.
        return context;
    }

    public String getStorageFolderName() {
        // Throws if no context is set yet; spaces are removed, so "My App" gives "MyApp".
        return context.getString(R.string.app_name).replace(" ", "");
    }
}
