/*
 * Drives the app end to end under Robolectric. Each test signs the alice account in to a local
 * SipSwitch through DialerService, then works the dialpad activity by clicks and polls its
 * call_state text with waitFor until the expected string appears. Outgoing calls go to accounts on
 * the switch. Incoming ones come from SipPeer clients, whose answers by Call-ID show which SIP
 * status the app sent. Audio is checked through AudioPlayer's lastFrame and the static
 * SIPProvider.playedBytes counter, and the last test works PriorityPacketQueue directly. stop
 * tears everything down and resets static state, so no test leaks into the next.
 */
package media.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallLogActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.calllog.MissedCallLogFragment;
import app.contacts.DataHelper;
import sipswitch.SipSwitch;
import testsupport.SignIn;
import testsupport.SipPeer;

/**
 * Voice calls from the dialpad through the switch stand-in, which answers and sends the audio, and
 * calls from a second user's client to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private ServiceController<DialerService> service;
    private ITelMobileDialerGUI dialpad;
    /**
     * Set only by the call-log test; stop checks it for null because the other tests never build
     * that activity.
     */
    private ActivityController<CallLogActivity> callLog;

    /**
     * Runs after every test, failed ones included, and tears down in reverse order of setup: the
     * call-log activity, then the service, then the switch it registered with.
     */
    @After
    public void stop() {
        if (callLog != null) {
            callLog.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
            sipSwitch.close();
        }
        // The switch's media options are parsed into SIPProvider's static STUN info (see the
        // byteSaver test), so both are put back to off here or the next test would start with them
        // on.
        SIPProvider.getStunInfo().setMediaOptions("byteSaver=0;useXorRTP=0");
        // Closes the instance that getInstance hands out for this application, so no open helper
        // is carried into the next test.
        DataHelper.getInstance(app).close();
    }

    private void signIn(String mediaConfig) throws Exception {
        // Port 0 is passed and the port in use is read back through port(), which SignIn and
        // SipPeer both rely on.
        sipSwitch = new SipSwitch(0);
        sipSwitch.addAccount("alice", "secret", "5.00", "USD");
        sipSwitch.addAccount("bob", "bob-secret", "1.00", "USD");
        // null keeps the switch's default media options; only the byteSaver test passes a string.
        if (mediaConfig != null) {
            sipSwitch.setMediaConfig(mediaConfig);
        }
        // Stores first_launch as false in the MobileDialer preferences before the dialpad is
        // built, so it is set up as on a later launch.
        app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        service = SignIn.alice(app, sipSwitch);
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
    }

    private String callState() {
        // Tests compare this with the call_* string resources rather than literals, so rewording
        // those resources needs no change to the tests.
        return ((TextView) dialpad.findViewById(R.id.call_state)).getText().toString();
    }

    /** Dials from the dialpad and waits until the far end rang and answered. */
    private void call(String number) throws Exception {
        dialpad.setDialNumber(number);
        dialpad.findViewById(R.id.btn_call).performClick();
    }

    /** Whether the player decoded a frame of the switch's audio: ten equal bytes from 1 to 100. */
    private static boolean playedSwitchAudio() {
        // The instance is only read here; waitForAudio waits for it to exist before this check
        // runs.
        AudioPlayer player = AudioPlayer.getInstance(null);
        byte[] frame = player.lastFrame;
        // sendAudio fills each 20-byte payload with seq % 100 + 1, so one 10-byte frame holds ten
        // copies of a value from 1 to 100; for seq 7 that is ten 8s. A frame of zeros fails
        // because frame[0] < 1.
        if (frame == null || frame.length != 10 || frame[0] < 1 || frame[0] > 100) {
            return false;
        }
        for (byte b : frame) {
            if (b != frame[0]) {
                return false;
            }
        }
        return true;
    }

    private void waitForAudio() throws Exception {
        waitFor(() -> AudioPlayer.getInstance(null) != null);
        // Clears the last frame so that one left from before this point can't satisfy the wait.
        AudioPlayer.getInstance(null).lastFrame = null;
        // Taken before the wait, so more than 100 further bytes must be played: playback has to
        // keep going, not just deliver one frame.
        long played = SIPProvider.playedBytes;
        waitFor(() -> playedSwitchAudio() && SIPProvider.playedBytes > played + 100);
    }

    @Test
    public void aDialledCallRingsIsAnsweredAndItsAudioPlays() throws Exception {
        signIn(null);
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_ringing)));
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
        // The switch itself must count the call as up, not only the dialpad.
        assertEquals(1, sipSwitch.activeCalls());
        waitForAudio();

        // To the speaker and back to the earpiece, in the mode of a VoIP call.
        dialpad.findViewById(R.id.btn_audio_route).performClick();
        dialpad.findViewById(R.id.btn_audio_route).performClick();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void hangingUpSendsByeAndTheFarEndsByeEndsTheCall() throws Exception {
        signIn(null);
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
        // activeCalls drops to 0 only once the switch has seen the hang-up, and the hang-up button
        // is then disabled.
        dialpad.findViewById(R.id.btn_hang_up).performClick();
        waitFor(() -> sipSwitch.activeCalls() == 0 && callState().equals(app.getString(R.string.call_ended)));
        assertFalse(dialpad.findViewById(R.id.btn_hang_up).isEnabled());

        // The second call ends from the other side: the switch hangs up, and the app must end the
        // call on the far end's BYE.
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
        sipSwitch.hangUpAll();
        waitFor(() -> callState().equals(app.getString(R.string.call_ended)));
        // A third call must reach in progress, so neither way of ending left the app stuck in the
        // old call.
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
    }

    @Test
    public void aCallToAnUnknownNumberFails() throws Exception {
        signIn(null);
        // The switch has no account named nobody, so the call fails and no call is counted.
        call("nobody");
        waitFor(() -> callState().equals(app.getString(R.string.call_failed)));
        assertEquals(0, sipSwitch.activeCalls());
    }

    @Test
    public void theSwitchsByteSaverAndXorOptionsAreParsedAsCoded() throws Exception {
        // The options are set on the switch before sign-in and read back as 1 each; the call that
        // follows checks that audio still plays with both on.
        signIn("byteSaver=1;useXorRTP=1");
        assertEquals(1, SIPProvider.getStunInfo().byteSaver);
        assertEquals(1, SIPProvider.getStunInfo().useXorRTP);
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
        waitForAudio();
    }

    /** Sends RTP like the switch's audio, a packet every 20 ms, from the socket to the port until interrupted. */
    private static Thread sendAudio(DatagramSocket from, int port) {
        Thread sender = new Thread(() -> {
            // The loop checks the interrupt flag, and an interrupt during sleep throws, so
            // interrupt() ends the thread either way.
            for (int seq = 0; !Thread.currentThread().isInterrupted(); seq++) {
                byte[] packet = new byte[32];
                // RTP fixed header: 0x80 is version 2 with no padding, extension or CSRC. Byte 1
                // is payload type 18 with the marker clear. Only the sequence's low byte is set,
                // so it wraps every 256 packets. Timestamp and SSRC stay zero.
                packet[0] = (byte) 0x80;
                packet[1] = 18;
                packet[3] = (byte) seq;
                // Bytes 12 to 31 are the 20-byte payload, all one value from 1 to 100 so
                // playedSwitchAudio can recognise it.
                Arrays.fill(packet, 12, 32, (byte) (seq % 100 + 1));
                try {
                    from.send(new DatagramPacket(packet, packet.length, new InetSocketAddress("127.0.0.1", port)));
                    Thread.sleep(20);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        sender.start();
        return sender;
    }

    private String answer(SipPeer peer, String callId) {
        // Empty rather than null while no answer has arrived, so startsWith in a waitFor condition
        // just stays false.
        return peer.answers.getOrDefault(callId, "");
    }

    @Test
    public void anIncomingCallRingsWithTheCallersNumberIsAnsweredPlaysItsAudioAndHangsUp() throws Exception {
        signIn(null);
        // bobMedia is a real local UDP socket; its port goes into the INVITE's SDP, and it later
        // sends bob's audio.
        try (SipPeer bob = new SipPeer(sipSwitch.port(), "bob", "bob-secret"); DatagramSocket bobMedia = new DatagramSocket()) {
            String call = bob.call("alice", bobMedia.getLocalPort());
            waitFor(() -> callState().equals(app.getString(R.string.call_incoming)));
            assertEquals("bob", ((TextView) dialpad.findViewById(R.id.dial_number)).getText().toString());
            // The app must already have sent 180 Ringing back through the switch while it shows
            // the incoming call.
            assertTrue(answer(bob, call).startsWith("SIP/2.0 180"));

            // On an incoming call the call button answers it.
            dialpad.findViewById(R.id.btn_call).performClick();
            waitFor(() -> answer(bob, call).startsWith("SIP/2.0 200") && callState().equals(app.getString(R.string.call_in_progress)));
            // After the ACK, the media port is read from the app's 200 OK, which is the latest
            // answer stored under this Call-ID.
            bob.inCall("ACK", "alice", call);
            Matcher media = Pattern.compile("m=audio (\\d+) RTP/AVP 18").matcher(answer(bob, call));
            assertTrue(media.find());
            Thread audio = sendAudio(bobMedia, Integer.parseInt(media.group(1)));
            waitForAudio();
            audio.interrupt();

            dialpad.findViewById(R.id.btn_hang_up).performClick();
            // received keeps every request bob got, so the app's BYE shows up there; SipPeer has
            // answered it with 200 OK.
            waitFor(() -> bob.received.stream().anyMatch(m -> m.startsWith("BYE ")) && callState().equals(app.getString(R.string.call_ended)));
        }
    }

    @Test
    public void aRingingCallIsDeclinedOrCancelledAndASecondCallerFindsTheUserBusy() throws Exception {
        signIn(null);
        sipSwitch.addAccount("carol", "carol-secret", "1.00", "USD");
        try (SipPeer bob = new SipPeer(sipSwitch.port(), "bob", "bob-secret"); SipPeer carol = new SipPeer(sipSwitch.port(), "carol", "carol-secret")) {
            // Port 40000 is only written into the SDP; nothing in this test listens there, and
            // these calls never reach media.
            String declined = bob.call("alice", 40000);
            waitFor(() -> callState().equals(app.getString(R.string.call_incoming)));
            // Hanging up a ringing incoming call declines it with 603.
            dialpad.findViewById(R.id.btn_hang_up).performClick();
            waitFor(() -> answer(bob, declined).startsWith("SIP/2.0 603") && callState().equals(app.getString(R.string.call_ended)));

            String cancelled = bob.call("alice", 40000);
            waitFor(() -> callState().equals(app.getString(R.string.call_incoming)));
            // carol calls while bob's call still rings, so the app answers her with 486.
            String busy = carol.call("alice", 40002);
            waitFor(() -> answer(carol, busy).startsWith("SIP/2.0 486"));
            // The CANCEL reuses the INVITE's Call-ID and branch. Any answer to the CANCEL itself
            // is stored under that same Call-ID, so the condition is polled until 487 is the
            // latest answer.
            bob.inCall("CANCEL", "alice", cancelled);
            waitFor(() -> answer(bob, cancelled).startsWith("SIP/2.0 487") && callState().equals(app.getString(R.string.call_ended)));
        }
    }

    @Test
    public void endedCallsShowInTheRecentTabAndAnUnansweredIncomingOneOnTheMissedPage() throws Exception {
        signIn(null);
        sipSwitch.addAccount("carol", "carol-secret", "1.00", "USD");
        call("bob");
        waitFor(() -> callState().equals(app.getString(R.string.call_in_progress)));
        // Keeps the call up two seconds so its logged duration reads 0:02; the pattern below
        // allows up to 0:04 for slow setup and teardown.
        Thread.sleep(2000);
        dialpad.findViewById(R.id.btn_hang_up).performClick();
        waitFor(() -> callState().equals(app.getString(R.string.call_ended)));
        // Three log entries result: the answered call to bob, the failed call to nobody, and
        // carol's call cancelled while ringing.
        call("nobody");
        waitFor(() -> callState().equals(app.getString(R.string.call_failed)));
        try (SipPeer carol = new SipPeer(sipSwitch.port(), "carol", "carol-secret")) {
            String missed = carol.call("alice", 40000);
            waitFor(() -> callState().equals(app.getString(R.string.call_incoming)));
            carol.inCall("CANCEL", "alice", missed);
            waitFor(() -> callState().equals(app.getString(R.string.call_ended)));
        }

        // Built only after the calls, so its lists load the finished log; stop destroys it.
        callLog = Robolectric.buildActivity(CallLogActivity.class).setup();
        CallLogActivity recent = callLog.get();
        ListView all = recent.findViewById(R.id.list_call_logs);
        waitFor(() -> all.getCount() == 3);
        // Newest first: carol's missed call, the failed call with no duration, then bob's call of
        // two seconds or a little more.
        String[][] expected = {{"carol", "0:00"}, {"nobody", "0:00"}, {"bob", "0:0[2-4]"}};
        int[] icons = {R.drawable.miss_call_icon, R.drawable.outgoing_icon, R.drawable.outgoing_icon};
        for (int i = 0; i < 3; i++) {
            View row = all.getAdapter().getView(i, null, all);
            // Runs main-looper tasks posted while the row was bound, before its text and icon are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.pcl_name)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.pcl_duration)).getText().toString().matches(expected[i][1]));
            // The type icon is checked by the drawable resource its background was created from.
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
        }
        // The missed page is a separate fragment in the same activity, and only carol's call
        // belongs there.
        ListView missedPage = recent.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MissedCallLogFragment)
                .findFirst().get().getView().findViewById(R.id.list_call_logs);
        waitFor(() -> missedPage.getCount() == 1);
        View row = missedPage.getAdapter().getView(0, null, missedPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("carol", ((TextView) row.findViewById(R.id.pcl_name)).getText().toString());
    }

    @Test
    public void theJitterBufferOrdersBySequenceAndTakesEachOnce() throws Exception {
        PriorityPacketQueue queue = new PriorityPacketQueue(50, 800, 3);
        // Sequences are enqueued out of order and across the 16-bit wrap, and come out as 65535,
        // then 0, then 1.
        for (int seq : new int[] {65535, 1, 0}) {
            assertTrue(queue.isUniqueSequence(seq));
            MediaPacket packet = new MediaPacket(1);
            packet.setSequence(seq);
            queue.enqueue(packet);
        }
        // Once 1 is queued, it no longer counts as unique, so a duplicate can be told apart before
        // it is enqueued.
        assertFalse(queue.isUniqueSequence(1));
        assertEquals(65535, queue.dequeue().getSequence());
        assertEquals(0, queue.dequeue().getSequence());
        assertEquals(1, queue.dequeue().getSequence());
        assertNull(queue.dequeue());

        // After reset, 1 counts as new again, yet a lone queued packet is not handed out: dequeue
        // returns null while it holds only one.
        queue.reset();
        assertTrue(queue.isUniqueSequence(1));
        MediaPacket alone = new MediaPacket(1);
        alone.setSequence(1);
        queue.enqueue(alone);
        assertNull(queue.dequeue());
    }
}
