package auth.internal;

import android.os.IInterface;

import com.google.android.gms.internal.firebase_auth.zzcq;
import com.google.android.gms.internal.firebase_auth.zzcu;
import com.google.android.gms.internal.firebase_auth.zzcw;
import com.google.android.gms.internal.firebase_auth.zzcy;
import com.google.android.gms.internal.firebase_auth.zzdg;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzdq;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.android.gms.internal.firebase_auth.zzfr;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.PhoneAuthCredential;

/**
 * Remote auth service. AuthServiceProxy sends each method under a fixed number. The deprecated
 * methods take raw strings or credentials. They include the two that the operations call when
 * useLegacyApi is set: signInWithEmailCredential and verifyPhoneNumber.
 */
public interface AuthService extends IInterface {
    @Deprecated
    void createUserWithEmail(String first, String second, String third, AuthCallback callback);

    void deleteAccount(zzcu request, AuthCallback callback);

    @Deprecated
    void fetchSignInMethods(String value, AuthCallback callback);

    /**
     * ReauthenticateWithEmailLinkOperation also uses this on its non-legacy path, so it is not
     * limited to linking.
     */
    void linkEmailCredential(zzds request, AuthCallback callback);

    @Deprecated
    void linkPhoneCredential(String value, PhoneAuthCredential credential, AuthCallback callback);

    void reauthenticateWithCredential(zzdm request, AuthCallback callback);

    void refreshIdToken(zzdu request, AuthCallback callback);

    @Deprecated
    void sendPasswordReset(zzfr request, AuthCallback callback);

    @Deprecated
    void sendSignInLink(String first, String second, AuthCallback callback);

    @Deprecated
    void signInWithEmailCredential(EmailAuthCredential credential, AuthCallback callback);

    void signInWithGoogleCredential(zzcy request, AuthCallback callback);

    @Deprecated
    void signInWithPhoneCredential(PhoneAuthCredential credential, AuthCallback callback);

    @Deprecated
    void startPhoneVerification(String value, zzgc request, AuthCallback callback);

    void unlinkProvider(zzcw request, AuthCallback callback);

    /**
     * ReauthenticateWithCredentialOperation sends its zzgc request here on the legacy path.
     */
    @Deprecated
    void verifyPhoneNumber(zzgc request, AuthCallback callback);

    void signInAnonymously(zzdg request, AuthCallback callback);

    void updateProfile(zzdq request, AuthCallback callback);

    void changeEmail(zzcq request, AuthCallback callback);
}
