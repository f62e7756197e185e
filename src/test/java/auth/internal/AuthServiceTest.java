/*
 * Tests the auth service client with no real service: an anonymous Binder plays the far side,
 * reads each call's arguments from the parcel in the order SIGNATURES gives for its transaction
 * code, records the code and the arguments, and answers the callback binder passed last. answer
 * builds a reply parcel for a callback code and sends it one-way, but only to a ResponseCallback
 * whose operation has a task callback. run gives an operation a user, a Recorder and a legacy
 * flag, then runs it through TaskApiCalls against a client built as a dynamic proxy whose every
 * method returns the AuthServiceProxy. The tests check outgoing codes and arguments, reply
 * handling, the legacy and request paths, and client options.
 */
package auth.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCalls;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.firebase_auth.AuthMessage;
import com.google.android.gms.internal.firebase_auth.zzcq;
import com.google.android.gms.internal.firebase_auth.zzcu;
import com.google.android.gms.internal.firebase_auth.zzcw;
import com.google.android.gms.internal.firebase_auth.zzcy;
import com.google.android.gms.internal.firebase_auth.zzdg;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzdq;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.android.gms.internal.firebase_auth.zzfr;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import authcore.AuthClientApi;
import binder.ParcelCodec;

/**
 * The auth service client over an in-process binder: the far side reads each call as the service
 * would, by its number, and answers a call's callback as a successful sign-in of user "u1".
 */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    /**
     * The interface token that heads every reply parcel sent to a callback binder.
     */
    private static final String CALLBACKS = "com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks";
    private final Application app = RuntimeEnvironment.getApplication();
    /** What each call number carries: a String, a typed object by its creator, or a binder. */
    private static final Map<Integer, Object[]> SIGNATURES = new HashMap<>();

    static {
        // String.class and IBinder.class are markers; any other entry is a Parcelable.Creator used
        // to read a typed object.
        Object s = String.class;
        Object b = IBinder.class;
        SIGNATURES.put(101, new Object[] {zzcq.CREATOR, b});
        SIGNATURES.put(11, new Object[] {s, s, s, b});
        SIGNATURES.put(111, new Object[] {zzcu.CREATOR, b});
        SIGNATURES.put(1, new Object[] {s, b});
        SIGNATURES.put(129, new Object[] {zzds.CREATOR, b});
        SIGNATURES.put(24, new Object[] {s, PhoneAuthCredential.CREATOR, b});
        SIGNATURES.put(103, new Object[] {zzdm.CREATOR, b});
        SIGNATURES.put(123, new Object[] {zzdu.CREATOR, b});
        SIGNATURES.put(22, new Object[] {zzfr.CREATOR, b});
        SIGNATURES.put(8, new Object[] {s, s, b});
        SIGNATURES.put(122, new Object[] {zzdg.CREATOR, b});
        SIGNATURES.put(29, new Object[] {EmailAuthCredential.CREATOR, b});
        SIGNATURES.put(124, new Object[] {zzcy.CREATOR, b});
        SIGNATURES.put(23, new Object[] {PhoneAuthCredential.CREATOR, b});
        SIGNATURES.put(12, new Object[] {s, zzgc.CREATOR, b});
        SIGNATURES.put(112, new Object[] {zzcw.CREATOR, b});
        SIGNATURES.put(3, new Object[] {zzgc.CREATOR, b});
        SIGNATURES.put(108, new Object[] {zzdq.CREATOR, b});
    }

    /**
     * codes and calls grow together, one entry per transaction, so index i in both lists describes
     * the i-th call.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<List<Object>> calls = new ArrayList<>();
    private final Binder service = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface rejects a parcel whose interface token is not the service
            // descriptor, so a call written for another interface fails here.
            data.enforceInterface(AuthClientImpl.SERVICE_DESCRIPTOR);
            List<Object> args = new ArrayList<>();
            // A code missing from SIGNATURES gives a null array and a NullPointerException here,
            // so every code the proxy sends must be listed.
            for (Object kind : SIGNATURES.get(code)) {
                args.add(kind == String.class ? data.readString() : kind == IBinder.class ? data.readStrongBinder()
                        : ParcelCodec.readTypedObject(data, (Parcelable.Creator<?>) kind));
            }
            codes.add(code);
            calls.add(args);
            // writeNoException tells the proxy that the call itself succeeded before the callback
            // is answered.
            reply.writeNoException();
            // The last argument is always the callback; answering it with code 2 and uid u1 lets a
            // task waiting on it complete.
            answer((IBinder) args.get(args.size() - 1), 2, "u1");
            return true;
        }
    };
    /**
     * The proxy transacts on this in-process Binder, so onTransact runs synchronously on the
     * calling thread and codes is filled by the time each call returns.
     */
    private final AuthServiceProxy proxy = new AuthServiceProxy(service);

    /**
     * Builds a Bundle from alternate key and value arguments, so fields("a", "1") puts a=1; an odd
     * count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Bundle fields(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    /** Sends a reply code to a callback binder: code 2 carries the tokens and the user's account. */
    private static void answer(IBinder callback, int code, String uid) throws RemoteException {
        // Returns without sending anything for a binder that is not a ResponseCallback, or whose
        // operation has no task callback.
        if (!(callback instanceof ResponseCallback) || ((ResponseCallback) callback).operation.taskCallback == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        // Code 2 writes two typed objects, one holding idToken t and one holding localId set to
        // uid; code 5 writes a Status with code 17011; code 9 writes uid as a string; any other
        // code sends only the interface token.
        if (code == 2) {
            ParcelCodec.writeTypedObject(data, new zzff(fields("idToken", "t")));
            ParcelCodec.writeTypedObject(data, new zzfa(fields("localId", uid)));
        } else if (code == 5) {
            ParcelCodec.writeTypedObject(data, new Status(17011, "USER_NOT_FOUND"));
        } else if (code == 9) {
            data.writeString(uid);
        }
        // Sent one-way, so nothing is read back from the fresh reply parcel.
        callback.transact(code, data, Parcel.obtain(), IBinder.FLAG_ONEWAY);
        data.recycle();
    }

    /**
     * Keeps the user passed to onResponse, so tests can compare its uid.
     */
    private static final class Recorder implements AuthClientApi {
        zzp user;

        @Override
        public void onResponse(zzff tokenResponse, zzp user) {
            this.user = user;
        }
    }

    private Task<AuthResult> run(ApiOperation<AuthResult, AuthClientApi> operation, boolean legacy, String uid) throws RemoteException {
        // This uid is the user the operation runs for; the far side always replies with the user
        // given in its answer, which the tests compare against this one.
        operation.user = new zzp(null, uid);
        operation.resultCallback = new Recorder();
        operation.useLegacyApi = legacy;
        // A connected client: its service is the far side here.
        AuthServiceClient client = (AuthServiceClient) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AuthServiceClient.class}, (instance, method, args) -> proxy);
        return TaskApiCalls.run(operation.createCall(), client);
    }

    @Test
    public void eachCallGoesOutWithItsArgumentsInOrderUnderItsNumber() throws Exception {
        // One callback serves every call, so each recorded binder must equal callback.asBinder();
        // its operation has no task callback, so answer sends nothing back for these calls.
        AuthCallback callback = new ResponseCallback(new LinkEmailAuthOperation(new EmailAuthCredential("a@b.c", "pw")));
        EmailAuthCredential email = new EmailAuthCredential("a@b.c", "pw");
        PhoneAuthCredential phone = new PhoneAuthCredential(fields("phone", "+100"));
        // The requests are built once and kept in an array so the recorded arguments can be
        // compared with them; requests[8] is used by two calls.
        AuthMessage[] requests = {new zzcq(fields("email", "n@b.c")), new zzcu(fields("id", "1")), new zzds(email),
                new zzdm(zzgc.of(email, "t1")), new zzdu(fields("refresh", "r")), new zzfr(fields("email", "a@b.c")),
                new zzdg(fields("anon", "1")), new zzcy(fields("google", "g")), zzgc.of(phone, null),
                new zzcw(fields("provider", "p")), new zzdq(fields("name", "N"))};
        proxy.changeEmail((zzcq) requests[0], callback);
        proxy.createUserWithEmail("a", "b", "c", callback);
        proxy.deleteAccount((zzcu) requests[1], callback);
        proxy.fetchSignInMethods("a@b.c", callback);
        proxy.linkEmailCredential((zzds) requests[2], callback);
        proxy.linkPhoneCredential("v", phone, callback);
        proxy.reauthenticateWithCredential((zzdm) requests[3], callback);
        proxy.refreshIdToken((zzdu) requests[4], callback);
        proxy.sendPasswordReset((zzfr) requests[5], callback);
        proxy.sendSignInLink("a@b.c", "https://link", callback);
        proxy.signInAnonymously((zzdg) requests[6], callback);
        proxy.signInWithEmailCredential(email, callback);
        proxy.signInWithGoogleCredential((zzcy) requests[7], callback);
        proxy.signInWithPhoneCredential(phone, callback);
        proxy.startPhoneVerification("+100", (zzgc) requests[8], callback);
        proxy.unlinkProvider((zzcw) requests[9], callback);
        proxy.verifyPhoneNumber((zzgc) requests[8], callback);
        proxy.updateProfile((zzdq) requests[10], callback);

        // One code per proxy method, in the order of the calls above.
        assertEquals(Arrays.asList(101, 11, 111, 1, 129, 24, 103, 123, 22, 8, 122, 29, 124, 23, 12, 112, 3, 108), codes);
        IBinder binder = callback.asBinder();
        // Typed arguments are read back through ParcelCodec, so each recorded copy must equal the
        // object that was sent.
        assertEquals(Arrays.asList(requests[0], binder), calls.get(0));
        assertEquals(Arrays.asList("a", "b", "c", binder), calls.get(1));
        assertEquals(Arrays.asList("v", phone, binder), calls.get(5));
        assertEquals(Arrays.asList(requests[3], binder), calls.get(6));
        assertEquals(Arrays.asList("a@b.c", "https://link", binder), calls.get(9));
        assertEquals(Arrays.asList("+100", requests[8], binder), calls.get(14));
        assertEquals(Arrays.asList(requests[10], binder), calls.get(17));
    }

    @Test
    public void eachReplyCodeReachesItsCallbackWithItsValue() throws Exception {
        // The operation is wired by hand, with a TaskCompletionSource behind CallbackAdapter, so
        // answer reaches its response callback with no transaction to the service.
        LinkEmailAuthOperation operation = new LinkEmailAuthOperation(new EmailAuthCredential("a@b.c", "pw"));
        com.google.android.gms.tasks.TaskCompletionSource<AuthResult> task = new com.google.android.gms.tasks.TaskCompletionSource<>();
        operation.taskCallback = new CallbackAdapter<>(operation, task);
        operation.resultCallback = new Recorder();
        IBinder callback = operation.responseCallback.asBinder();

        // Code 9 carries a verification id, which ends up in the operation's verificationId.
        answer(callback, 9, "verification-7");
        assertEquals("verification-7", operation.verificationId);
        // Code 1 is a token reply, which this operation (type 2) does not expect: it is dropped.
        answer(callback, 1, "u1");
        assertEquals(null, operation.tokenResponse);
        assertTrue(!task.getTask().isComplete());
        // Code 2 completes the task with user u9 and also passes the user to the Recorder.
        answer(callback, 2, "u9");
        assertEquals("u9", task.getTask().getResult().getUser().getUid());
        assertEquals("u9", ((Recorder) operation.resultCallback).user.getUid());

        LinkEmailAuthOperation failing = new LinkEmailAuthOperation(new EmailAuthCredential("a@b.c", "pw"));
        com.google.android.gms.tasks.TaskCompletionSource<AuthResult> failed = new com.google.android.gms.tasks.TaskCompletionSource<>();
        failing.taskCallback = new CallbackAdapter<>(failing, failed);
        // Code 5 carries a Status, and the task fails with an ApiException that holds the status
        // code.
        answer(failing.responseCallback.asBinder(), 5, null);
        assertEquals(17011, ((ApiException) failed.getTask().getException()).getStatusCode());
    }

    @Test
    public void eachOperationTakesTheLegacyOrTheRequestPathAndEndsInTheTask() throws Exception {
        // Each operation runs once on the request path and once on the legacy path.
        Task<AuthResult> linked = run(new LinkEmailAuthOperation(new EmailAuthCredential("a@b.c", "pw")), false, "u1");
        Task<AuthResult> linkedLegacy = run(new LinkEmailAuthOperation(new EmailAuthCredential("a@b.c", "pw")), true, "u1");
        // The user here is U1 while the far side replies with u1, and this task must still end
        // with u1.
        Task<AuthResult> reauthenticated = run(new ReauthenticateWithCredentialOperation(new EmailAuthCredential("a@b.c", "pw"), "t1"), false, "U1");
        Task<AuthResult> reauthenticatedLegacy = run(new ReauthenticateWithCredentialOperation(new EmailAuthCredential("a@b.c", "pw"), "t1"), true, "u1");
        Task<AuthResult> emailLink = run(new ReauthenticateWithEmailLinkOperation(new EmailAuthCredential("a@b.c", "pw")), false, "u1");
        Task<AuthResult> emailLinkLegacy = run(new ReauthenticateWithEmailLinkOperation(new EmailAuthCredential("a@b.c", "pw")), true, "u1");
        // The request and legacy paths each send one call: linking sends 129 then 29,
        // reauthenticating with a credential sends 103 then 3, and the email link sends 129 then
        // 29.
        assertEquals(Arrays.asList(129, 29, 103, 3, 129, 29), codes);
        // The legacy link sends the credential with linkedUid set to the uid of the user the
        // operation runs for.
        assertEquals("u1", ((EmailAuthCredential) calls.get(1).get(0)).getFields().getString("linkedUid"));
        for (Task<AuthResult> task : Arrays.asList(linked, linkedLegacy, reauthenticated, reauthenticatedLegacy, emailLink, emailLinkLegacy)) {
            assertEquals("u1", task.getResult().getUser().getUid());
        }

        // Reauthenticating another user than the one signed in fails with 17024.
        Task<AuthResult> otherUser = run(new ReauthenticateWithEmailLinkOperation(new EmailAuthCredential("a@b.c", "pw")), false, "u2");
        // The reply names u1, not u2, so the task ends with an ApiException instead of a result.
        assertEquals(17024, ((ApiException) otherUser.getException()).getStatusCode());
    }

    @Test
    public void theClientIsBuiltWithItsOptionsAndCredentialsAreRequired() {
        // The builder takes the API key, and createClient must hand the same options back.
        AuthOptions options = new AuthOptionsBuilder("api-key-1").build();
        assertEquals(options, FirebaseAuthApi.createClient(app, options).getApiOptions());
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };
        AuthClientImpl client = (AuthClientImpl) new AuthClientFactory().buildClient(app, Looper.getMainLooper(),
                ClientSettings.createDefault(app), options, callbacks, result -> { });
        // buildClient puts the options' key into the service request's extra arguments under the
        // API_KEY name.
        assertEquals("api-key-1", client.getGetServiceRequestExtraArgs().getString("com.google.firebase.auth.API_KEY"));
        // copy returns a new object that is equal to the original.
        assertTrue(options.copy() != options && options.copy().equals(options));

        // Null credentials and an empty API key are rejected when the object is built.
        assertThrows(NullPointerException.class, () -> new LinkEmailAuthOperation(null));
        assertThrows(NullPointerException.class, () -> new ReauthenticateWithCredentialOperation(null, "t1"));
        assertThrows(IllegalArgumentException.class, () -> new AuthOptionsBuilder(""));
    }
}
