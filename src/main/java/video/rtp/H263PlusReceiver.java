/*
 * Builds whole video frames for the VideoPlayer from RTP packets that carry a 2-byte payload
 * header after the 12-byte RTP header, so picture data starts at byte 14. A set P bit marks a
 * frame's first packet, and the RTP marker marks its last. A packet with both set becomes a frame
 * at once; any other packet goes into the FrameFragmentBuffer until a marked packet closes the
 * frame.
 */
package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.VideoFragment;
import com.elvalio.itelmobiledialer.video.player.DecodedVideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusReceiver extends RtpReceiver {

	private FrameFragmentBuffer assembler;
	private DecodedVideoFrame frame;

	private VideoFragment fragment;

	public H263PlusReceiver(VideoPlayer videoPlayer) {
		super();

		frame = null;
		fragment = null;

		player = videoPlayer;
		assembler = new FrameFragmentBuffer();
	}

	@Override
	protected final void processPayload(byte[] buf) {
		Log.d("ProcessData", "H263+");
		assembler.setTimestamp(timestamp);
		// Packets too short for both headers are dropped, but the timestamp has already been
		// passed on.
		if (packetLength < 14)
			return;
		int pBit = (buf[12] & 0x4) >> 2; // 6th bit
		if (pBit == 1) {
			if (!hasMarker()) {
				fragment = new VideoFragment(buf, 14, packetLength - 14);
				fragment.markStart();
				// A new frame starts: what is left of one whose end was lost goes.
				assembler.reset();
				assembler.add(fragment, sequenceNumber);
				return;
			} else {
				// A frame that fits in one packet is built straight from the receive buffer,
				// without the assembler.
				frame = new DecodedVideoFrame(14, buf, packetLength - 14, 0);
			}
		} else {
			fragment = new VideoFragment(buf, 14, packetLength - 14);
			if (hasMarker()) {
				// last packet
				fragment.markEnd();
				assembler.add(fragment, sequenceNumber);
				frame = new DecodedVideoFrame(0, assembler.assemble());
				assembler.reset();

			} else {

				// A middle fragment is held until a marked packet completes the frame.
				assembler.add(fragment, sequenceNumber);
				return;
			}
		}

		if (frame != null) {
			player.enqueueFrame(frame);

		}

		// Playback starts once a frame is delivered and the player is not yet playing.
		if (!VideoPlayer.isPlaying)
			startPlayback();
	}

}
