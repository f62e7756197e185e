/*
 * Carries one complete frame's bytes and its payload format number for the player's queue.
 */
package com.elvalio.itelmobiledialer.video.player;

/**
 * A whole received video frame, ready for the decoder, and the payload format it came in (2 for
 * H.263 in RFC 2190 packets, 0 for RFC 4629).
 */
public final class DecodedVideoFrame {
    public final byte[] data;
    public final int format;

    public DecodedVideoFrame(int offset, byte[] buffer, int length, int format) {
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        this.format = format;
    }

    /**
     * Keeps the caller's array without copying, so the caller must not reuse it afterwards.
     */
    public DecodedVideoFrame(int format, byte[] data) {
        this.data = data;
        this.format = format;
    }
}
