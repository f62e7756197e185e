package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * Process-wide reader of stored sign-in state, kept in the "com.google.android.gms.signin"
 * preferences file.
 */
public final class SignInCache {
    @GuardedBy("sLk")
    private static SignInCache instance;
    private static final ReentrantLock sLk = new ReentrantLock();
    private final ReentrantLock mLk = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    private SignInCache(Context paramContext) {
        this.prefs = paramContext.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Creates the single instance lazily under sLk, so concurrent first calls still share one
     * object.
     */
    public static SignInCache getInstance(Context paramContext) {
        Preconditions.checkNotNull(paramContext);
        sLk.lock();
        try {
            SignInCache localSignInCache;
            if (instance == null) {
                // Keeps the application context rather than the caller's context, so a short-lived
                // caller context is not held by the static instance.
                localSignInCache = new SignInCache(paramContext.getApplicationContext());
                instance = localSignInCache;
            }
            localSignInCache = instance;
            return localSignInCache;
        } finally {
            sLk.unlock();
        }
    }

    @Nullable
    private final String readString(String paramString) {
        // Every preference read goes through mLk.
        this.mLk.lock();
        try {
            String str = this.prefs.getString(paramString, null);
            return str;
        } finally {
            this.mLk.unlock();
        }
    }

    @Nullable
    public final GoogleSignInAccount getDefaultAccount() {
        String str2 = readString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // A missing or empty default value means no second lookup, and the method returns null.
        if (!TextUtils.isEmpty(str2)) {
            // The account JSON is stored under a second key built from "googleSignInAccount", ":"
            // and the default value.
            String str1 = readString("googleSignInAccount" + ":" + str2);
            if (str1 != null) {
                try {
                    account = GoogleSignInAccount.zaa(str1);
                } catch (JSONException e) {
                    // an unreadable stored account is treated as absent
                }
            }
        }
        return account;
    }
}
