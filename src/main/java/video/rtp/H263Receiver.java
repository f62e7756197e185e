/*
 * Builds whole video frames for the VideoPlayer from RTP packets whose 4-byte payload header
 * follows the 12-byte RTP header, so picture data starts at byte 16. A set P bit marks a frame's
 * first packet and the RTP marker its last. A packet with both set becomes a frame at once, and
 * the others are gathered in a FrameFragmentBuffer until a marked packet lets it be assembled.
 */
package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.VideoFragment;
import com.elvalio.itelmobiledialer.video.player.DecodedVideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263Receiver extends RtpReceiver {

	private FrameFragmentBuffer assembler;
	private DecodedVideoFrame frame;
	private VideoFragment fragment;

	public H263Receiver(VideoPlayer videoPlayer) {
		super();

		frame = null;
		fragment = null;

		player = videoPlayer;
		assembler = new FrameFragmentBuffer();
	}

	@Override
	protected final void processPayload(byte[] buf) {
		assembler.setTimestamp(timestamp);
		// Shorter packets cannot hold both headers and are ignored after the timestamp is
		// recorded.
		if (packetLength < 16)
			return;
		int pBit = (buf[12] & 0x4) >> 2; // 6th bit
		if (pBit == 1) {
			if (!hasMarker()) {
				fragment = new VideoFragment(buf, 16, packetLength - 16);
				fragment.markStart();
				// A new frame starts: what is left of one whose end was lost goes.
				assembler.reset();
				assembler.add(fragment, sequenceNumber);
				return;
			} else {
				// A single-packet frame is read straight from the receive buffer.
				frame = new DecodedVideoFrame(16, buf, packetLength - 16, 2);
			}
		} else {
			// intermediate fragments
			fragment = new VideoFragment(buf, 16, packetLength - 16);
			if (hasMarker()) {
				// last packet
				fragment.markEnd();
				assembler.add(fragment, sequenceNumber);
				// assemble joins the fragments in sequence-number order and clears the buffer for
				// the next frame.
				frame = new DecodedVideoFrame(2, assembler.assemble());
				assembler.reset();
			} else {
				assembler.add(fragment, sequenceNumber);
				return;
			}
		}
		if (frame != null)
			player.enqueueFrame(frame);
		// Playback starts once any frame has been queued, unless it is already running.
		if (!VideoPlayer.isPlaying)
			startPlayback();
	}
}
