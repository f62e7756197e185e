/*
 * Keeps one process-wide instance over a SharedPreferences store and reads the default Google
 * sign-in account from it. getInstance creates that instance lazily under a static lock, and later
 * calls return it whatever context they pass. Reads of the preferences go through an instance
 * lock.
 */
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

public final class SignInCache {
    @GuardedBy("sLk")
    private static SignInCache instance;
    private static final ReentrantLock sLk = new ReentrantLock();
    private final ReentrantLock mLk = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    private SignInCache(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInCache getInstance(Context context) {
        // A null context throws here, before the lock is taken.
        Preconditions.checkNotNull(context);
        sLk.lock();
        try {
            if (instance == null) {
                instance = new SignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            sLk.unlock();
        }
    }

    @Nullable
    private final String readString(String key) {
        this.mLk.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.mLk.unlock();
        }
    }

    @Nullable
    public final GoogleSignInAccount getDefaultAccount() {
        // Two reads happen: the default account id, then the JSON stored under
        // googleSignInAccount:<id>, so id abc is looked up as googleSignInAccount:abc.
        String defaultId = readString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // A null or empty id, a missing JSON entry, or JSON that fails to parse all give null.
        if (!TextUtils.isEmpty(defaultId)) {
            String accountJson = readString("googleSignInAccount" + ":" + defaultId);
            if (accountJson != null) {
                try {
                    account = GoogleSignInAccount.zaa(accountJson);
                } catch (JSONException e) {
                    // an unreadable stored account is treated as absent
                }
            }
        }
        return account;
    }
}
