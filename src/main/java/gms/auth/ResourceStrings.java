/*
 * Looks up string resources by name at runtime, in the package that holds the app's
 * common_google_play_services_unknown_issue string, and returns null for names that are not found.
 */
package gms.auth;

import android.content.Context;
import android.content.res.Resources;

import com.ivitta_apps_limited.hya.R;

import javax.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

public final class ResourceStrings {
    private final Resources resources;
    private final String packageName;

    @Nullable
    public final String getStringByName(String name) {
        int resourceId = this.resources.getIdentifier(name, "string", this.packageName);
        // getIdentifier returns 0 when no string resource has that name.
        if (resourceId == 0) {
            return null;
        }
        return this.resources.getString(resourceId);
    }

    public ResourceStrings(Context context) {
        Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        // The package name is taken from a resource id compiled into the app, so lookups search
        // the package that owns the app's R strings.
        this.packageName = this.resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }
}
