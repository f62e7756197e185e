/*
 * Turns each AuthService call into a binder transaction on the binder given at construction. Typed
 * requests and credentials are written with ParcelCodec.writeTypedObject, strings with
 * Parcel.writeString, and the callback as a binder interface. The deprecated methods all use codes
 * below 30 (1, 3, 8, 11, 12, 22, 23, 24, 29), and the request-object methods use 101 to 129.
 * Changing any number or write order here breaks the exchange unless the receiver changes with it.
 */
package auth.internal;

import android.os.IBinder;
import android.os.Parcel;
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

import binder.BaseProxy;
import binder.ParcelCodec;

/**
 * Client side of AuthService. Each method writes its arguments into the parcel in parameter order,
 * with the callback last. It then sends the parcel under a fixed number. The numbers are all distinct, and
 * together with the write order they must match the receiving side.
 */
public final class AuthServiceProxy extends BaseProxy implements AuthService {
    @Override
    public final void changeEmail(zzcq request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        // The callback travels as a binder interface rather than as copied data, so the service's
        // replies reach the AuthCallback object in this process.
        ParcelCodec.writeStrongInterface(parcel, callback);
        // 101 is the lowest of the request-object codes and sits well above the highest deprecated
        // code, 29.
        this.transactAndRecycle(parcel, 101);
    }

    @Override
    public final void createUserWithEmail(String first, String second, String third, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        // Parcel.writeString accepts null and encodes it as a null marker, so null strings are
        // sent rather than rejected here.
        parcel.writeString(first);
        parcel.writeString(second);
        parcel.writeString(third);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 11);
    }

    @Override
    public final void deleteAccount(zzcu request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 111);
    }

    @Override
    public final void fetchSignInMethods(String value, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        parcel.writeString(value);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 1);
    }

    @Override
    public final void linkEmailCredential(zzds request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        // Both LinkEmailAuthOperation and ReauthenticateWithEmailLinkOperation send a zzds under
        // this code when useLegacyApi is off, and only the callback differs between them.
        this.transactAndRecycle(parcel, 129);
    }

    @Override
    public final void linkPhoneCredential(String value, PhoneAuthCredential credential, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        // The string is written before the credential. If the order changed, the receiver would
        // read the credential from the string's bytes.
        parcel.writeString(value);
        ParcelCodec.writeTypedObject(parcel, credential);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 24);
    }

    @Override
    public final void reauthenticateWithCredential(zzdm request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        // ReauthenticateWithCredentialOperation takes this path when useLegacyApi is off.
        this.transactAndRecycle(parcel, 103);
    }

    @Override
    public final void refreshIdToken(zzdu request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 123);
    }

    @Override
    public final void sendPasswordReset(zzfr request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 22);
    }

    @Override
    public final void sendSignInLink(String first, String second, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        parcel.writeString(first);
        parcel.writeString(second);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 8);
    }

    @Override
    public final void signInAnonymously(zzdg request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 122);
    }

    @Override
    public final void signInWithEmailCredential(EmailAuthCredential credential, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, credential);
        ParcelCodec.writeStrongInterface(parcel, callback);
        // Code 29 is the legacy route that both email operations take in place of code 129.
        this.transactAndRecycle(parcel, 29);
    }

    @Override
    public final void signInWithGoogleCredential(zzcy request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 124);
    }

    @Override
    public final void signInWithPhoneCredential(PhoneAuthCredential credential, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, credential);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 23);
    }

    @Override
    public final void startPhoneVerification(String value, zzgc request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        // The string precedes the zzgc here, while verifyPhoneNumber sends the same zzgc type
        // alone under code 3.
        parcel.writeString(value);
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 12);
    }

    @Override
    public final void unlinkProvider(zzcw request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 112);
    }

    @Override
    public final void updateProfile(zzdq request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        this.transactAndRecycle(parcel, 108);
    }

    @Override
    public final void verifyPhoneNumber(zzgc request, AuthCallback callback) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCodec.writeTypedObject(parcel, request);
        ParcelCodec.writeStrongInterface(parcel, callback);
        // ReauthenticateWithCredentialOperation reaches this code in legacy mode, passing the zzgc
        // unwrapped from its zzdm.
        this.transactAndRecycle(parcel, 3);
    }

    /**
     * The constructor is package-private, so only code in auth.internal can wrap a binder in this
     * proxy. The descriptor constant comes from AuthClientImpl.
     */
    AuthServiceProxy(IBinder binder) {
        super(binder, AuthClientImpl.SERVICE_DESCRIPTOR);
    }
}
