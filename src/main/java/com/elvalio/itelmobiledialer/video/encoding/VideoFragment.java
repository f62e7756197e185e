/*
 * Holds one received packet's bytes for frame reassembly, with flags saying whether it opens or
 * closes a frame.
 */
package com.elvalio.itelmobiledialer.video.encoding;

/** One packet's piece of a video frame; the bytes are copied, as the receiver reuses its buffer. */
public final class VideoFragment {
    private final byte[] data;
    private boolean start;
    private boolean end;

    /**
     * The copy lets the caller reuse its buffer right away. The offset and length must lie within
     * that buffer.
     */
    public VideoFragment(byte[] buffer, int offset, int length) {
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
    }

    public void markStart() {
        start = true;
    }

    public void markEnd() {
        end = true;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isEnd() {
        return end;
    }

    public int getLength() {
        return data.length;
    }

    /**
     * Returns the internal array itself, so writing into it changes this fragment.
     */
    public byte[] getData() {
        return data;
    }
}
