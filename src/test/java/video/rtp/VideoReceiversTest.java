/*
 * Feeds hand-made packets to the H.263 and H.263+ receivers by setting their buffer, length and
 * sequence fields and calling processPayload, with no socket involved. Both share one VideoPlayer
 * whose lastFrame is cleared before each receiver and awaited with waitFor, and each receiver is
 * stopped before the next one runs.
 */
package video.rtp;

import static org.junit.Assert.assertArrayEquals;
import static testsupport.Waiting.waitFor;

import com.elvalio.itelmobiledialer.video.encoding.VideoFragment;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the H.263 receivers put a frame together from its RTP fragments. */
@RunWith(RobolectricTestRunner.class)
public class VideoReceiversTest {

    /** Hands the receiver one RTP packet whose payload, after its header, is the given bytes. */
    private static void receive(RtpReceiver receiver, int header, int sequence, boolean start, boolean marker, byte... payload) {
        byte[] packet = new byte[header + payload.length];
        // The top bit of byte 1 is the RTP marker bit, set here on a frame's last packet.
        packet[1] = (byte) (marker ? 0x80 : 0);
        // Byte 12 is the first byte after the 12-byte fixed RTP header. It carries 0x4 on a packet
        // flagged as a start.
        packet[12] = (byte) (start ? 0x4 : 0);
        System.arraycopy(payload, 0, packet, header, payload.length);
        receiver.buffer = packet;
        receiver.packetLength = packet.length;
        receiver.sequenceNumber = sequence;
        receiver.processPayload(packet);
    }

    @Test
    public void aFrameIsItsOwnFragmentsInOrderAcrossTheSequenceWrap() throws Exception {
        VideoPlayer player = new VideoPlayer(null);
        RtpReceiver[] receivers = {new H263Receiver(player), new H263PlusReceiver(player)};
        // The payload begins 4 bytes after the 12-byte RTP header for the first receiver, and 2
        // bytes after it for the second.
        int[] headers = {16, 14};
        for (int i = 0; i < receivers.length; i++) {
            // Clearing the frame makes the wait below see this receiver's frame, not the previous
            // receiver's.
            player.lastFrame = null;
            // The end of the first frame is lost; the next frame spans 65535 to 0.
            receive(receivers[i], headers[i], 65530, true, false, (byte) 9);
            receive(receivers[i], headers[i], 65534, true, false, (byte) 1);
            receive(receivers[i], headers[i], 65535, false, false, (byte) 2);
            receive(receivers[i], headers[i], 0, false, true, (byte) 3);
            waitFor(() -> player.lastFrame != null);
            // The orphan byte 9 is dropped when the new start arrives. Bytes 1, 2 and 3 stay in
            // order across the wrap from 65535 to 0.
            assertArrayEquals(new byte[] {1, 2, 3}, player.lastFrame.data);
            receivers[i].stopReceiving();
        }
    }
}
