/*
 * Collects the fragments of one video frame in RTP sequence-number order and joins their data into
 * one byte array. add stores each fragment and sets the start and end flags, isComplete reports
 * whether both flags are set, and assemble concatenates the fragments and then resets. The
 * timestamp is stored separately and survives reset.
 */
package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.VideoFragment;

public final class FrameFragmentBuffer {
	private boolean hasStart;
	private boolean hasEnd;
	private int totalLength;
	private int count;
	private long timestamp;
	private VideoFragment[] fragments;
	private int[] offsets;

	public FrameFragmentBuffer() {
		hasStart = false;
		hasEnd = false;
		totalLength = 0;
		count = 0;
		timestamp = -1L;
		// A frame can hold up to 400 fragments; when a further one arrives, add drops the partial
		// frame.
		fragments = new VideoFragment[400];
		offsets = new int[400];
	}

	public final boolean isComplete() {
		return hasStart && hasEnd;
	}

	public final void setTimestamp(long time) {
		timestamp = time;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final byte[] assemble() {
		// totalLength is the sum of getLength over the added fragments, while each copy uses the
		// length of getData.
		byte[] result = new byte[totalLength];
		int startPoint = 0;
		for (int i = 0; i < count; i++) {
			byte[] fragmentData = fragments[i].getData();
			System.arraycopy(fragmentData, 0, result, startPoint,
					fragmentData.length);
			startPoint += fragmentData.length;
		}
		reset();
		return result;
	}

	public final void add(VideoFragment videoFragment, int sequenceNumber) {
		if (count >= fragments.length) {
			// too many fragments for one frame: drop the partial frame
			reset();
		}
		totalLength += videoFragment.getLength();
		fragments[count] = videoFragment;
		offsets[count] = sequenceNumber;
		count++;
		// Because of the else-if, a fragment flagged as both start and end sets only hasStart.
		if (videoFragment.isStart()) {
			hasStart = true;
		} else if (videoFragment.isEnd()) {
			hasEnd = true;
		}
		// keep fragments ordered by sequence number (insertion step, XOR swap); the 16-bit
		// difference keeps 65535 before 0 when a frame spans the wrap
		for (int i = count - 1; i > 0 && (short) (offsets[i - 1] - offsets[i]) > 0; i--) {
			// Example: offsets 5 then 3 give (short) 2 > 0, so the two entries swap.
			int small = i - 1;
			VideoFragment tempFragment = fragments[small];
			fragments[small] = fragments[i];
			fragments[i] = tempFragment;
			offsets[i] = offsets[i] ^ offsets[small];
			offsets[small] = offsets[i] ^ offsets[small];
			offsets[i] = offsets[i] ^ offsets[small];
		}
	}

	/**
	 * Entries are not cleared from the arrays; later adds overwrite them from index 0.
	 */
	public final void reset() {
		Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
		totalLength = 0;
		count = 0;
		hasStart = false;
		hasEnd = false;
	}
}
