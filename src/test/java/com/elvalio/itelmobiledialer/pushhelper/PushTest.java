/*
 * Checks the push side under Robolectric. A Firebase data message should start the dialer service
 * once per call id, the registration service should store a token, and the sticky service should
 * schedule its restart alarm. Messages are built in memory and passed straight to
 * onMessageReceived. The token comes from a TokenIssuer receiver registered behind a Play services
 * package installed into the shadow package manager.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.elvalio.itelmobiledialer.pushhelper.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.pushhelper.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import playservices.TokenIssuer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a data-only message carrying a type, number and message. CallID is added only when
     * one is given, and it is the key the receiver deduplicates on.
     */
    private static RemoteMessage push(String type, String callId) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("type", type).addData("number", "bob").addData("message", "hello");
        return callId == null ? push.build() : push.addData("CallID", callId).build();
    }

    @Test
    public void aDataPushStartsTheDialerServiceOncePerCallIdInTheForeground() {
        ReveFirebaseMessagingService receiver = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        // The second message repeats CallID push-1 and starts nothing. The third, with type 3,
        // starts no second service either, so exactly one service intent is queued.
        receiver.onMessageReceived(push("1", "push-1"));
        receiver.onMessageReceived(push("1", "push-1"));
        receiver.onMessageReceived(push("3", "push-2"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The intent the receiver sent is replayed into DialerService; after startCommand the
        // service must have posted a foreground notification.
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }

    /** Play services as the Firebase library looks for it, with the token stand-in answering. */
    private TokenIssuer installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 11_000_000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so the GRANTED
        // flag must sit at the same index as the permission it marks.
        gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(gms);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = gms.packageName;
        receiver.activityInfo.name = TokenIssuer.class.getName();
        // Resolving the token request intent within the Play services package points it at
        // TokenIssuer; the receiver registered next is what handles the broadcast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TokenIssuer.TOKEN_REQUEST).setPackage(gms.packageName), receiver);
        TokenIssuer issuer = new TokenIssuer();
        // RECEIVER_EXPORTED is passed because newer Android levels require an explicit exported
        // flag for receivers registered at runtime.
        app.registerReceiver(issuer, new IntentFilter(TokenIssuer.TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
        return issuer;
    }

    /** The first run asks for a token; once it has come, the messaging service has it stored. */
    @Test
    public void theTokenLandsInThePreferencesOnTheFirstStart() throws Exception {
        TokenIssuer issuer = installPlayServices();
        // First start: the service asks for a token and, as the wait below shows, starts itself
        // again with a plain intent for its own class.
        Robolectric.buildIntentService(FCMRegistrationIntentService.class).create().get().onStartCommand(new Intent(), 0, 1);
        Intent rerun = new Intent(app, FCMRegistrationIntentService.class);
        // filterEquals compares action, data, type, class and categories but ignores extras, so
        // any restart of this class matches.
        waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(rerun::filterEquals));
        // The rerun is executed by hand with start id 2; only after it does the token reach
        // gcm_registration_id.
        Robolectric.buildIntentService(FCMRegistrationIntentService.class, rerun).create().get().onStartCommand(rerun, 0, 2);
        waitFor(() -> !app.getSharedPreferences("MobileDialer", 0).getString("gcm_registration_id", "").isEmpty());
        // issued.get(0) is the first token the issuer handed out, and the stored value must be
        // that same token.
        assertEquals(issuer.issued.get(0), app.getSharedPreferences("MobileDialer", 0).getString("gcm_registration_id", ""));
    }

    @Test
    public void theStickyServiceSetsItsRestartAlarmInTheFuture() {
        // Creating and starting the sticky service is enough to schedule its alarm.
        ServiceController<PushStickyService> service = Robolectric.buildService(PushStickyService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime());
        // The alarm's PendingIntent must have been created immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());

        // Removing the task reschedules the alarm at least 30,000 ms past now on the
        // elapsed-realtime clock.
        service.get().onTaskRemoved(new Intent());
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() >= SystemClock.elapsedRealtime() + 30_000);
    }
}
