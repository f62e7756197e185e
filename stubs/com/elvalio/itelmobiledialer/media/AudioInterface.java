package com.elvalio.itelmobiledialer.media;

/**
 * Stand-in for the app's G.729 codec, which is native code that no registry here serves. It keeps
 * the codec's shape and no more: each 10-byte frame becomes 80 samples, byte i giving samples
 * 8i to 8i+7 at (byte << 8); a 2-byte SID frame (comfort noise) becomes 80 samples of silence.
 */
public final class AudioInterface {
    private static final AudioInterface instance = new AudioInterface();

    private AudioInterface() {
    }

    public static AudioInterface getInstance() {
        return instance;
    }

    /** Decodes the frame at in[offset..offset+length) into pcm[0..80); frameIndex is unused. */
    public void decode(byte[] in, int offset, int length, short[] pcm, int frameIndex) {
        for (int i = 0; i < 80; i++) {
            pcm[i] = length < 10 ? 0 : (short) (in[offset + i / 8] << 8);
        }
    }
}
