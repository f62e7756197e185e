/*
 * Drives the chat screen end to end: alice is signed into the app's DialerService against a local
 * SipSwitch, and bob answers and sends from a SipPeer on the same switch. Each test opens
 * SendMessageActivity or RecentChatsActivity through Robolectric and acts on its views. It then
 * waits until bob's received list and the DataHelper message store agree on the outcome. Opened
 * screens collect in screens so @After can tear them down before the service, the peer, the switch
 * and the shared store close. The helpers status, bobGot and row read the store, bob's inbox and
 * freshly bound list rows, so tests need no layout pass.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import app.contacts.DataHelper;
import app.contacts.MessageRecord;
import profileserver.ProfileServer;
import sipswitch.SipSwitch;
import testsupport.SignIn;
import testsupport.SipPeer;

/** The chat, as alice in the app and bob on his own SIP client, through the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataHelper store = DataHelper.getInstance(app);
    private SipSwitch sipSwitch;
    private ServiceController<DialerService> service;
    private SipPeer bob;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void signInAliceAndBob() throws Exception {
        // The chat screen finishes as soon as it is created when external storage is not mounted
        // (see withoutExternalStorageTheChatClosesAtOnce), so every other test starts with it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sipSwitch = new SipSwitch(0);
        // carol has an account on the switch but no client ever registers as carol, which is what
        // aMessageToAUserNotRegisteredFails relies on.
        sipSwitch.addAccount("alice", "secret", "5.00", "USD");
        sipSwitch.addAccount("bob", "bob-secret", "1.00", "USD");
        sipSwitch.addAccount("carol", "carol-secret", "1.00", "USD");
        // After this call alice is signed in and the DialerService is running; bob signs in from
        // his own client on the same port.
        service = SignIn.alice(app, sipSwitch);
        bob = new SipPeer(sipSwitch.port(), "bob", "bob-secret");
    }

    @After
    public void stop() {
        // Screens go first, while the service they talk to is still up.
        screens.forEach(screen -> screen.pause().stop().destroy());
        // The service is destroyed here only while SIPProvider.registered is true;
        // blankTextIsNotSentAndNothingIsSentUnregistered destroys it itself partway through.
        if (SIPProvider.registered) {
            service.destroy();
        }
        bob.close();
        sipSwitch.close();
        store.close();
    }

    /**
     * The caller's extras become the launch intent, with its class set to the chat screen, and
     * setup() runs the screen up to resumed.
     */
    private SendMessageActivity openChat(Intent extras) {
        ActivityController<SendMessageActivity> chat = Robolectric.buildActivity(SendMessageActivity.class,
                extras.setClass(app, SendMessageActivity.class)).setup();
        screens.add(chat);
        return chat.get();
    }

    /**
     * Typing into message_out and clicking send is the same path a user takes; idling the main
     * looper runs whatever the click posted before the caller checks the result.
     */
    private void send(SendMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_out)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The delivery state of the newest message with that text in the chat with number, or -1. */
    private int status(String number, String text) {
        // Keeps the delivery status of the last matching row the cursor returns, so if a text
        // appears more than once the later row wins; no match leaves -1, which also means the text
        // was never stored. The values the tests expect match SIP response codes, for example 404
        // when carol is not registered.
        try (Cursor cursor = store.getLatestMessages(50, number)) {
            int found = -1;
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("messagecontent")).equals(text)) {
                    found = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
                }
            }
            return found;
        }
    }

    private boolean bobGot(String text) {
        // A SIP message body follows the first blank line, so ending with CRLF CRLF plus the text
        // means the body is exactly that text.
        return bob.received.stream().anyMatch(m -> m.endsWith("\r\n\r\n" + text));
    }

    /**
     * The row is bound with a null convertView straight from the adapter, so it is a fresh view
     * and needs no layout pass of the ListView.
     */
    private static View row(SendMessageActivity chat, int position) {
        ListView list = chat.messageList;
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void textGoesBothWaysAndShowsInTheOpenChat() throws Exception {
        // An intent carrying only the number opens the one-to-one chat with bob.
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));
        send(chat, "hello bob");
        // Both sides have to agree: bob's client holds the body, and alice's store marks the
        // message 200.
        waitFor(() -> bobGot("hello bob") && status("bob", "hello bob") == 200);

        // The empty second argument adds no extra headers; bob keeps the Call-ID so he can read
        // alice's answer to this message.
        String callId = bob.sendMessage("alice", "", "hi alice");
        assertTrue(bob.answer(callId).startsWith("SIP/2.0 200"));
        // Row 0 is alice's own message, shown in the outgoing layout with its delivery status, and
        // row 1 is bob's reply in the incoming layout.
        waitFor(() -> chat.messageList.getAdapter().getCount() == 2);
        assertEquals("Sent", ((TextView) row(chat, 0).findViewById(R.id.delivery_status)).getText().toString());
        assertEquals("hi alice", ((TextView) row(chat, 1).findViewById(R.id.message_he)).getText().toString());
        // Bob's reply reached a chat that was open on his number, so nothing is counted as unread.
        assertEquals(0, store.getUnreadMessageCount("bob"));
    }

    @Test
    public void aChatOpenedFromAnotherAndClosedLeavesTheFirstOnItsOwnNumber() throws Exception {
        ActivityController<SendMessageActivity> first = Robolectric.buildActivity(SendMessageActivity.class,
                new Intent(app, SendMessageActivity.class).putExtra("number", "bob")).setup();
        screens.add(first);
        // Pausing the first screen before building the second follows the Android order when one
        // activity starts another.
        first.pause();
        ActivityController<SendMessageActivity> second = Robolectric.buildActivity(SendMessageActivity.class,
                new Intent(app, SendMessageActivity.class).putExtra("number", "carol")).setup();
        second.pause();
        // On going back, Android resumes the first screen before it stops and destroys the second,
        // and this test follows that order, so whatever the second screen does when it is
        // destroyed happens after the first is showing again.
        first.resume();
        // The second screen is not added to screens because it is already destroyed here.
        second.stop().destroy();
        send(first.get(), "still you, bob");
        // The message must reach bob and not carol, the number of the screen that closed last.
        waitFor(() -> bobGot("still you, bob"));
    }

    /** An image row shows no caption left from the captioned file row bound before it. */
    @Test
    public void anImageRowTakesNoCaptionFromTheRowBefore() throws Exception {
        MessageRecord captioned = new MessageRecord();
        captioned.number = "bob";
        // A file row whose multimediaContent carries a caption; type 1 rows use the incoming
        // layout elsewhere in these tests.
        captioned.messageContent = "[file]:/nowhere/a.txt";
        captioned.multimediaContent = "look at this";
        captioned.messageType = 1;
        captioned.callerId = "file-1";
        captioned.date = 1_700_000_000_000L;
        store.insertMessage(captioned);
        // The chat lists messages in the order they were stored.
        Thread.sleep(5);
        MessageRecord image = new MessageRecord();
        image.number = "bob";
        // Type 0 renders in the outgoing layout, as the lookup of message_multimedia_me below
        // shows.
        image.messageContent = "sendFILE:{{{/nowhere/b.jpg:::::}}}";
        image.messageType = 0;
        image.callerId = "file-2";
        image.date = 1_700_000_001_000L;
        store.insertMessage(image);
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));
        waitFor(() -> chat.messageList.getAdapter().getCount() == 2);
        // Row 0 is bound first and its view is thrown away, so any state the captioned row leaves
        // in the adapter is in place when row 1 binds.
        row(chat, 0);
        ViewGroup shown = row(chat, 1).findViewById(R.id.message_multimedia_me);
        // The first child of the multimedia box is the caption, and it must be hidden.
        assertEquals(View.GONE, shown.getChildAt(0).getVisibility());
    }

    @Test
    public void withoutExternalStorageTheChatClosesAtOnce() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Only create() runs here, because the screen finishes inside onCreate and cannot be
        // carried on through setup().
        ActivityController<SendMessageActivity> chat = Robolectric.buildActivity(SendMessageActivity.class,
                new Intent(app, SendMessageActivity.class).putExtra("number", "bob")).create();
        assertTrue(chat.get().isFinishing());
        // Destroyed here and not added to screens, since @After would try to pause and stop a
        // screen that was never started.
        chat.destroy();
    }

    @Test
    public void aMessageToAUserNotRegisteredFails() throws Exception {
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "carol"));
        send(chat, "are you there");
        // carol's account exists on the switch but has no registered client, so the send ends in
        // 404, one row and the "Failed" label, all three checked in one wait.
        waitFor(() -> status("carol", "are you there") == 404 && chat.messageList.getAdapter().getCount() == 1
                && "Failed".equals(((TextView) row(chat, 0).findViewById(R.id.delivery_status)).getText().toString()));
    }

    @Test
    public void blankTextIsNotSentAndNothingIsSentUnregistered() throws Exception {
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));
        // A text of spaces only is neither sent nor cleared from the field.
        send(chat, "   ");
        assertEquals("   ", ((EditText) chat.findViewById(R.id.message_out)).getText().toString());

        // With the service gone alice is no longer registered, and a send only shows the
        // dialer_not_registered toast.
        service.destroy();
        send(chat, "hello");
        assertEquals(app.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
        // Gives a stray send time to reach bob before checking that nothing arrived; status -1
        // also shows the text was never stored.
        Thread.sleep(300);
        assertTrue(bob.received.isEmpty());
        assertEquals(-1, status("bob", "hello"));
    }

    @Test
    public void theImTabListsConversationsWithUnreadCountsAndOpensThem() throws Exception {
        // No chat with bob is open, so his message is counted as unread.
        bob.sendMessage("alice", "", "are you free?");
        waitFor(() -> store.getUnreadMessageCount("bob") == 1);

        ActivityController<RecentChatsActivity> imTab = Robolectric.buildActivity(RecentChatsActivity.class).setup();
        screens.add(imTab);
        RecentChatsActivity tab = imTab.get();
        ListView list = tab.findViewById(android.R.id.list);
        // The list fills in the background, so the test waits for its single conversation row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.chat_name)).getText().toString());
        assertEquals("are you free?", ((TextView) row.findViewById(R.id.chat_message)).getText().toString());
        // The unread count shows on the row as "1 new".
        assertEquals("1 new", ((TextView) row.findViewById(R.id.chat_unread)).getText().toString());

        // Clicking the row starts the chat with bob and resets his unread count to 0.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(tab).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob", opened.getStringExtra("number"));
        assertEquals(0, store.getUnreadMessageCount("bob"));
    }

    @Test
    public void aGroupIsCreatedRenamedTrimmedAndLeft() throws Exception {
        // selectednumbers, groupname and create_group together make the screen create a group
        // instead of opening a one-to-one chat.
        SendMessageActivity chat = openChat(new Intent().putExtra("selectednumbers", new String[] {"bob", "carol"})
                .putExtra("groupname", "Team").putExtra("create_group", true));
        // Typing stays disabled until the switch has made the group.
        assertFalse(chat.findViewById(R.id.message_out).isEnabled());
        // groupId is a static field of SendMessageActivity that is set once the group exists; it
        // is read again after the wait.
        waitFor(() -> SendMessageActivity.groupId != null && "Team".equals(store.getGroupName(SendMessageActivity.groupId)));
        String id = SendMessageActivity.groupId;
        // The switch adds the creator, so the members are alice plus the two chosen.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob", "carol")), sipSwitch.group(id).members);
        assertTrue(chat.findViewById(R.id.message_out).isEnabled());
        // Bob learns of the group through a message whose X-Group header carries the new id.
        assertTrue(bob.received.stream().anyMatch(m -> id.equals(SipPeer.header(m, "X-Group"))));

        chat.findViewById(R.id.textViewChangeGroupName).performClick();
        // Idling lets the click's fragment transaction commit, so the fragment tagged "dialog" can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = chat.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.editTextGroupName)).setText("Friends");
        dialog.getView().findViewById(R.id.buttonOK).performClick();
        waitFor(() -> "Friends".equals(store.getGroupName(id)));
        // The new name shows in the title view as well as in the store.
        assertEquals("Friends", ((TextView) chat.findViewById(R.id.name)).getText().toString());

        chat.findViewById(R.id.textViewRemovePeople).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // showonlygroupmembers makes the picker list only the group's members, here for choosing
        // whom to remove.
        assertTrue(picker.getBooleanExtra("showonlygroupmembers", false));
        // The numbers sent back are the ones to remove, here only carol.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectednumbers", new ArrayList<>(Arrays.asList("carol"))));
        waitFor(() -> new HashSet<>(Arrays.asList("alice", "bob")).equals(new HashSet<>(Arrays.asList(store.getGroupMembers(id)))));
        // The count in the header follows the store: alice and bob, 2 participants.
        assertEquals("2 participants", ((TextView) chat.findViewById(R.id.number)).getText().toString());

        send(chat, "hi team");
        waitFor(() -> bobGot("hi team"));
        waitFor(() -> {
            // Group messages are stored under the group id; the last row is the one just sent and
            // must reach status 200.
            try (Cursor cursor = store.getGroupMessages(50, id)) {
                return cursor.moveToLast() && cursor.getInt(cursor.getColumnIndex("deliverystatus")) == 200;
            }
        });

        chat.findViewById(R.id.textViewLeaveChat).performClick();
        // Leaving removes every local member row of the group, and on the switch only bob stays.
        waitFor(() -> store.getGroupMemberCount(id) == 0);
        assertEquals(new HashSet<>(Arrays.asList("bob")), sipSwitch.group(id).members);
        assertTrue(chat.isFinishing());
    }

    /** Opens the attachment page of that button, laid out as the screen would, and gives its view. */
    private static View page(SendMessageActivity chat, int button, Class<? extends Fragment> type) throws InterruptedException {
        // The click makes the screen show the pager holding that attachment page.
        chat.findViewById(button).performClick();
        // Robolectric runs no layout pass of its own: lay the pager out as the screen would.
        View pager = chat.findViewById(R.id.ims_options_pager);
        // 720 by 400 is only a fixed size to lay the pager out in; its pages are created during
        // measure and layout, not before.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 400);
        // The pager adds its pages as fragments of the activity, so the wait ends once one of the
        // requested class exists.
        waitFor(() -> chat.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return chat.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    @Test
    public void aPickedFileAndAPhotoGoThroughTheFileServerAndComeBack() throws Exception {
        // The try-with-resources closes the file server even when an assertion fails.
        try (ProfileServer files = new ProfileServer(0)) {
            files.addAccount("alice", "secret");
            StunInfo settings = SIPProvider.getStunInfo();
            // StunInfo is the settings object SIPProvider hands out, so the chat uploads and
            // downloads through this local server.
            settings.fileServerUrl = files.url();
            File sent = new File(app.getExternalFilesDir(null), "note.txt");
            Files.write(sent.toPath(), "hello, bob".getBytes());
            SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));

            // The first click opens the file page and clicking its view starts the file picker for
            // a result.
            page(chat, R.id.button_file_attach, ImportFileFragment.class).performClick();
            Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
            shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sent)));
            // A picked file is stored with this sendFILE:{{{path:::::}}} content.
            String content = "sendFILE:{{{" + sent.getPath() + ":::::}}}";
            // Right after the pick the row is stored with status 100, before the upload has
            // finished; 200 follows once the upload is done and bob has the message.
            assertEquals(100, status("bob", content));
            waitFor(() -> status("bob", content) == 200);

            ((ViewGroup) page(chat, R.id.button_camera, ImageCaptureFragment.class)).getChildAt(0).performClick();
            Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
            // The camera app writes the photo where the page asked it to.
            File photo = new File(SendMessageActivity.capturedFilePath);
            assertEquals(photo.getName(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
            // A 4 by 4 JPEG stands in for the photo, written to the file the page named.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            // With EXTRA_OUTPUT set, a camera app returns no data, so the result intent is null.
            shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
            // Each upload announces the stored file name to bob in an X-File header: one for the
            // text file, one for the photo.
            waitFor(() -> bob.received.stream().filter(m -> SipPeer.header(m, "X-File") != null).count() == 2);
            waitFor(() -> chat.messageList.getAdapter().getCount() == 2);

            // The text file was uploaded and confirmed first, so the first announced name is its
            // own.
            String announced = bob.received.stream().map(m -> SipPeer.header(m, "X-File")).filter(f -> f != null).findFirst().get();
            // Bob sends the same name back in an X-File header with an empty body, and alice
            // downloads the file.
            bob.sendMessage("alice", "X-File: " + announced + "\r\n", "");
            // Downloads land in the app's external "received" folder under the announced name.
            File received = new File(app.getExternalFilesDir("received"), announced);
            waitFor(() -> status("bob", "[file]:" + received.getPath()) == 200);
            // The file alice got back must match the one she sent byte for byte.
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        }
    }

    @Test
    public void theLocationPageSendsWhereTheUserIs() throws Exception {
        // Granting fine location and enabling GPS with a last known fix lets the page read a
        // position without waiting for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.75);
        here.setLongitude(90.5);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));

        // Clicking the location page's view sends the current position straight away.
        page(chat, R.id.button_location, GoogleMapFragment.class).performClick();
        // The text sent is "location:{{" latitude "," longitude "}}", here 23.75 and 90.5.
        waitFor(() -> bobGot("location:{{23.75,90.5}}"));
        // The location button stays selected while its page is shown.
        assertTrue(chat.findViewById(R.id.button_location).isSelected());
    }

    @Test
    public void forwardingOpensTheChosenBuddysChatWithTheText() throws Exception {
        MessageRecord incoming = new MessageRecord();
        incoming.number = "bob";
        incoming.messageContent = "meet at 5";
        // Type 1 rows use the incoming layout, whose message view is R.id.he.
        incoming.messageType = 1;
        incoming.callerId = "m1";
        incoming.date = System.currentTimeMillis();
        store.insertMessage(incoming);
        SendMessageActivity chat = openChat(new Intent().putExtra("number", "bob"));
        waitFor(() -> chat.messageList.getAdapter().getCount() == 1);

        // A long click on the message opens the screen's messagePopup.
        row(chat, 0).findViewById(R.id.he).performLongClick();
        assertTrue(chat.messagePopup.isShowing());
        ((ViewGroup) chat.messagePopup.getContentView()).getChildAt(1).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // SELECT_SINGLE_BUDDY makes the picker return one number, in "selectednumber".
        assertTrue(picker.getBooleanExtra("SELECT_SINGLE_BUDDY", false));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectednumber", "carol"));
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals("carol", opened.getStringExtra("number"));
        // The chosen buddy's chat opens with the forwarded text in the "compose" extra.
        assertEquals("meet at 5", opened.getStringExtra("compose"));
    }
}
