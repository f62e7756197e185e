/*
 * Runs the new and old profile screens, ProfilePictureHelper's picture and chat-file transfers,
 * and their broadcasts against one local ProfileServer. The server serves both the profile and the
 * file URL of SIPProvider's StunInfo. Credentials live in the "MobileDialer" shared preferences,
 * which signIn rewrites before each test and again when a test needs a clean start. Transfers
 * report back through toasts, local broadcasts or DialerService callbacks, which RecordingService
 * captures. The default locale and FileProvider's static folder cache are reset so that one test's
 * state does not leak into the next.
 */
package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import profileserver.ProfileServer;

/** The profile screen, profile pictures and chat files against the profile and file server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private ProfileServer server;

    @Before
    public void startServer() throws Exception {
        server = new ProfileServer(0);
        server.addAccount("alice", "secret");
        StunInfo settings = SIPProvider.getStunInfo();
        // One server answers both the profile and file calls, with alice/secret as its only
        // account.
        settings.profileServerUrl = server.url();
        settings.fileServerUrl = server.url();
        signIn("secret");
    }

    @After
    public void stopServer() {
        server.close();
        Locale.setDefault(locale);
    }

    private void signIn(String password) {
        // clear() drops everything else stored under "MobileDialer", leaving only the user name
        // and password.
        context.getSharedPreferences("MobileDialer", 0).edit().clear()
                .putString("username", "alice").putString("password", password).commit();
    }

    private static UserProfileActivity fillAndSave(String name) throws InterruptedException {
        UserProfileActivity screen = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.userName)).setText(name);
        ((EditText) screen.findViewById(R.id.userEmail)).setText("alice@example.org");
        ((TextView) screen.findViewById(R.id.userDateOfBirth)).setText("15 March 1990");
        // Selecting a gender and clicking save uploads the profile.
        screen.findViewById(R.id.male).performClick();
        screen.findViewById(R.id.profileSave).performClick();
        // The wait matches both "Profile upload done" and "Profile upload failed", so callers
        // check which one came.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Profile upload"));
        return screen;
    }

    @Test
    public void aSavedProfileIsWhatTheScreenFetchesBack() throws Exception {
        fillAndSave("Alice Liddell");
        assertEquals("Profile upload done", ShadowToast.getTextOfLatestToast());

        // Rewriting the preferences leaves the next screen only the credentials, so the name,
        // email and date it shows come from the server.
        signIn("secret");
        UserProfileActivity again = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        EditText name = again.findViewById(R.id.userName);
        waitFor(() -> name.getText().toString().equals("Alice Liddell"));
        assertEquals("alice@example.org", ((EditText) again.findViewById(R.id.userEmail)).getText().toString());
        assertEquals("15 March 1990", ((TextView) again.findViewById(R.id.userDateOfBirth)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheScreenSaysSo() throws Exception {
        List<String> fetched = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The profile fetch reports its outcome under this extra; a refused fetch reports
                // "failed".
                fetched.add(intent.getStringExtra("com.elvalio.itelmobiledialer.message.get_profile_successful"));
            }
        }, new IntentFilter("PROFILE_INTENT_FILTER"));
        signIn("wrong");
        // With the wrong password the save is refused too.
        fillAndSave("Mallory");
        assertEquals("Profile upload failed", ShadowToast.getTextOfLatestToast());
        // The refused fetch of the profile is told too.
        waitFor(() -> fetched.contains("failed"));
    }

    @Test
    public void thePickedBirthDateIsWrittenInTheFormatSaveReads() throws Exception {
        // The picked date must not follow the French locale, since save reads the English form.
        Locale.setDefault(Locale.FRANCE);
        UserProfileActivity screen = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        screen.findViewById(R.id.userDateOfBirth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March.
        dialog.updateDate(1990, 2, 15);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("15 March 1990", ((TextView) screen.findViewById(R.id.userDateOfBirth)).getText().toString());
    }

    @Test
    public void anUploadedPictureDownloadsByteForByte() throws Exception {
        File picked = new File(context.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 300 by 300 PNG at quality 100 is the picked picture.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfilePictureHelper helper = new ProfilePictureHelper(context);
        // The upload reports its result only by a toast, so the test waits for the first toast.
        helper.uploadProfilePicture(new ImageView(context), "alice", "secret", context, Uri.fromFile(picked), null);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(context.getString(R.string.uploading_successful), ShadowToast.getTextOfLatestToast());

        List<String> updated = new ArrayList<>();
        // A finished download sends a local broadcast whose image_updated extra is the user name,
        // here "alice".
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updated.add(intent.getStringExtra("image_updated"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        File downloaded = new File(context.getFilesDir(), "alice.jpg");
        // The download URL is the server's profilePictureHandler.do path; the last argument names
        // whose picture it is.
        helper.startImageDownload(downloaded, server.url() + "app/profilePictureHandler.do", "alice", "secret", "alice");
        waitFor(() -> updated.contains("alice"));
        // Once uploaded, the picture is kept as the user's own.
        byte[] uploaded = Files.readAllBytes(ProfilePictureHelper.getProfileImageFile(null).toPath());
        assertArrayEquals(uploaded, Files.readAllBytes(downloaded.toPath()));
    }

    /** Records what the file transfers report to the service. */
    public static class RecordingService extends DialerService {
        final List<String> finished = new ArrayList<>();

        @Override
        public void onFileUploadFinished(String toUser, String toGroup, String fileName, String filePath, String extraTag,
                                         String groupId, boolean ok) {
            // Tests split this line on spaces, so it reads back correctly only while the names and
            // path contain none.
            finished.add(ok + " " + toUser + " " + fileName + " " + filePath);
        }

        @Override
        public void onFileDownloadFinished(String fileName, Boolean ok, boolean notify) {
            finished.add(ok + " " + fileName);
        }
    }

    @Test
    public void aChatFileUploadEndsInOnFileUploadFinishedAndDownloadsBack() throws Exception {
        File sent = new File(context.getFilesDir(), "note.txt");
        Files.write(sent.toPath(), "hello, bob".getBytes());
        // Only create() is run, so the service is built without being started or bound.
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        ProfilePictureHelper helper = new ProfilePictureHelper(context);
        // Sends to user bob with empty group and extra fields; the service receives the result
        // callback.
        helper.startFileUpload("alice", "secret", "bob", "", sent.getPath(), "", service);
        waitFor(() -> service.finished.size() == 1);
        String[] upload = service.finished.get(0).split(" ");
        assertEquals("true", upload[0]);
        assertEquals("bob", upload[1]);
        // upload[2], the file name passed to the callback, is the name the download below uses.
        assertEquals(sent.getPath(), upload[3]);

        File received = new File(context.getFilesDir(), "received.txt");
        // false is the notify flag, so the download only reports to the callback.
        helper.startFileDownload("alice", "secret", upload[2], received, "received.txt", false, service);
        waitFor(() -> service.finished.size() == 2);
        assertEquals("true received.txt", service.finished.get(1));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        // None of the requests the server got carried the password as given.
        assertFalse(server.passwordsSent().contains("secret"));
        // onDestroy is called by hand because the service was built without a controller to
        // destroy it.
        service.onDestroy();
    }

    @Test
    public void theOldProfileScreensPhotoIsTakenWithoutAnErrorToast() throws Exception {
        // Cleared before and after, so this test does not see folders cached by an earlier test,
        // and tests after it do not see its own.
        forgetFileProviderFolders();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Without a resolvable camera app the capture intent would not be started; this
        // ResolveInfo gives it one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_camera).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A camera result with a null intent is what an app that wrote to the given output
        // returns; it must not bring any toast.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
        forgetFileProviderFolders();
    }

    /** FileProvider keeps the folders of the first test that used it, but each test has its own. */
    private static void forgetFileProviderFolders() throws ReflectiveOperationException {
        // sCache is a private static field of FileProvider, so it is read with a null instance
        // after setAccessible.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    @Test
    public void theOldProfileScreenKeepsTheBirthDateAndGoesHome() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView birthDate = profile.findViewById(R.id.tv_birth_date);
        birthDate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_of_birth)).updateDate(1990, 2, 15);
        // The old screen shows the date as year-month-day, here "1990-03-15".
        dialog.findViewById(R.id.date_of_birth_save).performClick();
        assertEquals("1990-03-15", birthDate.getText().toString());

        // Reopening the picker shows the date kept from the first pick, month still 2 counted from
        // 0.
        birthDate.performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_of_birth);
        assertEquals(1990, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(15, picker.getDayOfMonth());

        // The home button starts RootActivity with switch_to_home and finishes the profile screen.
        profile.findViewById(R.id.home).performClick();
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra("switch_to_home"));
        assertTrue(profile.isFinishing());
    }
}
