/*
 * Declares the binder calls to the remote auth service. Each method sends one request together
 * with an AuthCallback and returns nothing, so the outcome is reported only through that callback.
 * Every method can throw RemoteException when the binder call fails. Several methods are
 * deprecated, and the operations shown fall back to two of them when useLegacyApi is set:
 * signInWithEmailCredential in place of linkEmailCredential, and verifyPhoneNumber in place of
 * reauthenticateWithCredential.
 */
package auth.internal;

import android.os.IInterface;
import android.os.RemoteException;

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

public interface AuthService extends IInterface {
    @Deprecated
    void createUserWithEmail(String first, String second, String third, AuthCallback callback) throws RemoteException;

    void deleteAccount(zzcu request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void fetchSignInMethods(String value, AuthCallback callback) throws RemoteException;

    /**
     * LinkEmailAuthOperation and ReauthenticateWithEmailLinkOperation both use this method. The
     * reauthentication operation then checks the returned uid on its own side.
     */
    void linkEmailCredential(zzds request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void linkPhoneCredential(String value, PhoneAuthCredential credential, AuthCallback callback) throws RemoteException;

    /**
     * The request wraps a zzgc marked returnSecureToken. In legacy mode that inner zzgc goes to
     * verifyPhoneNumber instead.
     */
    void reauthenticateWithCredential(zzdm request, AuthCallback callback) throws RemoteException;

    void refreshIdToken(zzdu request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void sendPasswordReset(zzfr request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void sendSignInLink(String first, String second, AuthCallback callback) throws RemoteException;

    @Deprecated
    void signInWithEmailCredential(EmailAuthCredential credential, AuthCallback callback) throws RemoteException;

    void signInWithGoogleCredential(zzcy request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void signInWithPhoneCredential(PhoneAuthCredential credential, AuthCallback callback) throws RemoteException;

    @Deprecated
    void startPhoneVerification(String value, zzgc request, AuthCallback callback) throws RemoteException;

    void unlinkProvider(zzcw request, AuthCallback callback) throws RemoteException;

    @Deprecated
    void verifyPhoneNumber(zzgc request, AuthCallback callback) throws RemoteException;

    void signInAnonymously(zzdg request, AuthCallback callback) throws RemoteException;

    void updateProfile(zzdq request, AuthCallback callback) throws RemoteException;

    void changeEmail(zzcq request, AuthCallback callback) throws RemoteException;
}
