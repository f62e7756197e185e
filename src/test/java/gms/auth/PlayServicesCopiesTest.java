/*
 * Checks the app's copies of Play services classes against the real library types they serve. The
 * binder test wraps each stub in Remote, which forwards every transaction and exposes no local
 * interface, so asInterface must build the copied proxy and every call crosses a Parcel. A
 * hand-written parcel then drives the callback stub by transaction code. The other tests cover
 * client settings, the Objects helpers, the availability cache, string lookup by name, tagged
 * logging, the resolution starter, binding to a stopped package, wake lock ids, the stored sign-in
 * account and parcel round trips.
 */
package gms.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;

import com.google.android.gms.common.PlayServicesParts;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.zzb;
import com.google.android.gms.common.zzk;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.location.zzad;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.signin.SignInOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.location.parcel.LocationCreator;
import app.location.parcel.StatusCreator;
import app.signin.SignInCache;
import common.connection.ServiceConnectionTracker;
import common.connection.WakeLockUtils;

/** The Play services copies on the served libraries' real classes. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesCopiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Another process's view of a binder: calls go through transact, and no local object is found. */
    private static final class Remote extends Binder {
        /**
         * The binder every transaction is handed on to.
         */
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code, parcels and flags pass through unchanged and the target's answer is returned,
            // so an unhandled code still reads false.
            return target.transact(code, data, reply, flags);
        }
    }

    /**
     * Keeps the arguments of the latest callback; received stays null until one arrives.
     */
    private static final class GmsCallbacksReceiver extends AuthResponses implements IGmsCallbacks {
        List<Object> received;

        @Override
        public void onPostInitComplete(int code, IBinder binder, Bundle bundle) {
            // Keeps the bundle's service string rather than the bundle, and a null bundle would
            // throw here.
            received = Arrays.asList(code, binder, bundle.getString("service"));
        }

        @Override
        public void zza(int code, Bundle bundle) {
        }

        @Override
        public void zza(int code, IBinder binder, zzb info) {
            // Records only whether info was given.
            received = Arrays.asList(code, binder, info != null);
        }
    }

    @Test
    public void eachStubAnswersItsProxyUnderTheSameCode() throws Exception {
        // Compared by identity later, so the wrapper must hand back this array itself, not a copy.
        byte[] certificate = {1, 2, 3};
        CertDataStub certs = new CertDataStub() {
            @Override
            public int getCertificateCount() {
                return 3;
            }

            @Override
            public IObjectWrapper getCertificateWrapper() {
                return ObjectWrapper.wrap(certificate);
            }
        };
        // Given the stub itself, asInterface returns it unchanged, with no proxy.
        assertSame(certs, CertDataStub.asInterface(certs));
        // Through Remote no local interface is found, so a proxy is built and every call goes
        // through transact.
        CertDataInterface certsAcross = CertDataStub.asInterface(new Remote(certs));
        assertTrue(certsAcross instanceof CertDataProxy);
        assertEquals(3, certsAcross.getCertificateCount());
        assertSame(certificate, ObjectWrapper.unwrap(certsAcross.getCertificateWrapper()));

        // A one-element array lets the anonymous stub record the query it was given.
        zzk[] seen = new zzk[1];
        GoogleCertificatesStub verifier = new GoogleCertificatesStub() {
            @Override
            public boolean verifyCertificate(zzk query, IObjectWrapper context) {
                seen[0] = query;
                // Answers true only when the wrapped context is this very application object.
                return ObjectWrapper.unwrap(context) == app;
            }
        };
        assertSame(verifier, GoogleCertificatesStub.asInterface(verifier));
        GoogleCertificatesInterface verifierAcross = GoogleCertificatesStub.asInterface(new Remote(verifier));
        assertTrue(verifierAcross instanceof GoogleCertificatesProxy);
        assertTrue(verifierAcross.verifyCertificate(PlayServicesParts.certificateQuery("com.example", certs), ObjectWrapper.wrap(app)));
        assertTrue(seen[0] != null);
        // The same query with a String wrapped as the context is refused.
        assertFalse(verifierAcross.verifyCertificate(PlayServicesParts.certificateQuery("com.example", certs), ObjectWrapper.wrap("other")));

        GmsCallbacksReceiver callbacks = new GmsCallbacksReceiver();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
        // After the interface token come the code 0, the binder, then 1, which marks that a Bundle
        // follows, the way AIDL writes a non-null parcelable.
        data.writeInt(0);
        data.writeStrongBinder(certs);
        data.writeInt(1);
        Bundle bundle = new Bundle();
        bundle.putString("service", "signin");
        bundle.writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        // Transaction 1 is expected to reach onPostInitComplete with those three values.
        new Remote(callbacks).transact(1, data, reply, 0);
        // Throws if the stub wrote an exception into the reply.
        reply.readException();
        assertEquals(Arrays.asList(0, certs, "signin"), callbacks.received);
        // Code 9 is not handled, so transact answers false.
        assertFalse(callbacks.transact(9, data, reply, 0));
    }

    @Test
    public void theSettingsAndHelpersKeepTheirRules() {
        ClientSettings.Builder builder = new ClientSettings.Builder();
        Set<Scope> scopes = new HashSet<>(Arrays.asList(new Scope("email"), new Scope("profile")));
        builder.addScopes(scopes);
        builder.setClientPackageName("com.example");
        ClientSettings settings = builder.build();
        assertEquals(scopes, settings.getScopes());
        // With no further scopes given, the full scope set is expected to equal the requested one.
        assertEquals(scopes, settings.getAllScopes());
        // With no account set, the default account is named <<default account>> with type
        // com.google.
        assertEquals(new Account("<<default account>>", "com.google"), settings.getAccountOrDefault());
        assertSame(SignInOptions.DEFAULT, settings.getSourceType());
        // A builder given nothing yields an empty scope set, not null.
        assertEquals(0, new ClientSettings.Builder().build().getScopes().size());

        assertTrue(Objects.equal(null, null) && Objects.equal("a", "a") && !Objects.equal("a", null));
        // The prefix comes from the argument's class, so passing a String prints String, not its
        // text.
        Objects.ToStringHelper helper = Objects.toStringHelper("text");
        helper.add("size", 4);
        // A null value is printed as null rather than skipped.
        helper.add("owner", null);
        assertEquals("String{size=4, owner=null}", helper.toString());
        assertThrows(NullPointerException.class, () -> Objects.toStringHelper(null));

        PlayServicesParts.Availability availability = new PlayServicesParts.Availability(2);
        ConnectionResultCache cache = new ConnectionResultCache(availability);
        assertEquals(2, cache.resolveStatusCode(app, client(true, 100)));
        assertEquals(2, cache.resolveStatusCode(app, client(true, 100)));
        // The repeat request for the same client was answered from the cache, so availability was
        // asked only once.
        assertEquals(1, availability.checks);
        // A client that does not need Play services gets 0 even though availability answers 2.
        assertEquals(0, cache.resolveStatusCode(app, client(false, 100)));
        ConnectionResultCache available = new ConnectionResultCache(new PlayServicesParts.Availability(0));
        available.resolveStatusCode(app, client(true, 200));
        // A higher version that was available answers for a lower one.
        assertEquals(0, available.resolveStatusCode(app, client(true, 150)));
        assertThrows(NullPointerException.class, () -> new ConnectionResultCache(null));

        ResourceStrings strings = new ResourceStrings(app);
        assertTrue(strings.getStringByName("common_google_play_services_unknown_issue").length() > 0);
        assertNull(strings.getStringByName("no_such_string"));

        // The tag has 24 characters, and the test expects the constructor to refuse it.
        assertThrows(IllegalArgumentException.class, () -> new TagLogger("a-tag-of-twenty-four-chr", null));
        new TagLogger("Drive", "[pre] ").logError("DriveTest", "failed");
        // The message carries the prefix and is logged under the tag passed to logError, not the
        // one given to the constructor.
        assertEquals("[pre] failed", ShadowLog.getLogsForTag("DriveTest").get(0).msg);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ActivityStarter(activity, new Intent("com.example.RESOLVE")).redirect();
        // redirect starts the intent for a result, with request code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        new ActivityStarter(activity, null).redirect();
        // With a null intent, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Parcel parcel = Parcel.obtain();
        new ClientIdentity(1042, "com.example").writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise the creator would start past the written
        // data.
        parcel.setDataPosition(0);
        assertEquals(new ClientIdentity(1042, "com.example"), new ClientIdentityCreator().createFromParcel(parcel));
    }

    /**
     * A dynamic proxy that answers only requiresGooglePlayServices and getMinApkVersion. Every
     * other method returns null, which throws NullPointerException where the return type is
     * primitive.
     */
    private static Api.Client client(boolean requiresPlayServices, int minApkVersion) {
        return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[] {Api.Client.class},
                (proxy, method, args) -> method.getName().equals("requiresGooglePlayServices") ? requiresPlayServices
                        : method.getName().equals("getMinApkVersion") ? (Object) minApkVersion : null);
    }

    @Test
    public void aStoppedPackageIsNotBoundAndWakeLockIdsCarryTheirName() {
        PackageInfo stopped = new PackageInfo();
        stopped.packageName = "com.example.stopped";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app.getPackageManager()).installPackage(stopped);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent toStopped = new Intent().setComponent(new ComponentName(stopped.packageName, "com.example.Service"));
        // bind returns false for the stopped package and records no connection.
        assertFalse(ServiceConnectionTracker.bind(app, toStopped, connection, 0));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // A component in the app's own package is bound and recorded once.
        ServiceConnectionTracker.bind(app, new Intent().setComponent(new ComponentName(app, "com.example.Service")), connection, 0);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        PowerManager.WakeLock lock = app.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t");
        // The id puts the process id in the upper 32 bits and ORs in the lock's identity hash: pid
        // 1 with hash 5 gives 4294967296 | 5 = 4294967301.
        String bare = String.valueOf(((long) android.os.Process.myPid() << 32) | System.identityHashCode(lock));
        // The name is appended as text, and null leaves the bare number.
        assertEquals(bare + "sync", WakeLockUtils.createWakeLockId(lock, "sync"));
        assertEquals(bare, WakeLockUtils.createWakeLockId(lock, null));
    }

    @Test
    public void theStoredDefaultAccountIsReadBack() {
        // The default-account key names id 1234, whose JSON under googleSignInAccount:1234 holds
        // the email; commit writes synchronously, before the read.
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "1234")
                .putString("googleSignInAccount:1234", "{\"id\":\"1234\",\"email\":\"ann@example.com\",\"expirationTime\":4102444800,"
                        + "\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[\"email\"]}")
                .commit();
        // getDefaultAccount follows the stored id to that account's JSON.
        assertEquals("ann@example.com", SignInCache.getInstance(app).getDefaultAccount().getEmail());
    }

    @Test
    public void theLocationAndStatusParcelsAreReadBack() {
        zzbh fence = new zzbh("home", 3, (short) 1, 51.5, -0.12, 100f, 60_000L, 0, 30_000);
        Parcel parcel = Parcel.obtain();
        // Written, rewound and read back by LocationCreator, with an equal object expected.
        fence.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(fence, new LocationCreator().createFromParcel(parcel));

        Parcel statusParcel = Parcel.obtain();
        new zzad(new Status(7, "network")).writeToParcel(statusParcel, 0);
        statusParcel.setDataPosition(0);
        // StatusCreator returns the wrapper, whose status keeps code 7 and the message network.
        Status status = ((zzad) new StatusCreator().createFromParcel(statusParcel)).getStatus();
        assertEquals(7, status.getStatusCode());
        assertEquals("network", status.getStatusMessage());
    }
}
