/*
 * Plays received voice on a dedicated thread at urgent-audio priority. Packets handed in through
 * enqueue wait in a PriorityPacketQueue. run takes them out, cuts each payload into fixed-size
 * codec frames, and pushes each decoded 80-sample block into one streaming AudioTrack. A gap in
 * sequence numbers is covered by repeating the last decoded frame. The same track and decoder also
 * play a ringback clip: playRbt loads it, and the receiver thread feeds it one chunk at a time
 * through playRbtChunk. Only one instance exists and its thread starts in the constructor, so
 * getInstance is the way to reach it.
 */
package media.rtp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AudioFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This AudioPlayer is a singleton class, so that it's always possible to
 * obtain an instance from AudioPlayer.getInstance() and wouldn't have to keep it
 * or pass it around.
 */
@SuppressLint("NewApi")
public final class AudioPlayer extends Thread {

    private final float maxVolume = AudioTrack.getMaxVolume();
    private SIPProvider provider;
    private AudioInterface audioInterface;
    private AudioTrack audioTrack;
    private PriorityPacketQueue packetQueue;
    private volatile boolean running = false;
    private static AudioPlayer instance;

    /**
     * Counts consecutive packets that arrived after a sequence gap. Once it reaches
     * MAX_SEQUENCE_RECOVERY (2), further gaps are played without filling, and any in-order packet
     * resets it to 0.
     */
    private int recoveryCount = 0;
    /**
     * Copy of the last frame handed to decodeFrame, repeated by run to fill a gap; its length is
     * 10 or 2 bytes, depending on which frame size came last.
     */
    byte[] lastFrame;

    /**
     * Read position in rbtData; playRbtChunk moves it 10 bytes per call and wraps it to 0 at the
     * end of the clip.
     */
    private int rbtOffset = 0;
    private int rbtLength = 0;
    /**
     * These two timestamps only feed the per-packet timing log in run.
     */
    private long lastPlayTime = 0;
    private long loopStart = 0;

    private AudioManager audioManager;
    /**
     * Set only by playRbt, so stopPlayback restores whatever the last playRbt saved.
     */
    private int previousAudioMode;

    /**
     * Sequence of the last packet fully played, or -1 after a stop, so the next packet is taken
     * without a gap check. It is static and volatile because MediaSession resets it from another
     * thread.
     */
    public static volatile int lastSequence = -1;

    private int frameIndex = 0;
    /**
     * 80 samples at 8000 Hz is 10 ms of mono audio, the amount each decode call fills and each
     * write sends.
     */
    private short[] pcmBuffer = new short[160 / 2];

    /**
     * Frames decoded from the previous packet; run adds this to MediaSession's queued-millis
     * counter when the next packet shows a gap.
     */
    private int frameCount;

    boolean lowVolumeDevice;

    private AudioPlayer(SIPProvider provider) {
        super("Media data Player");

        this.provider = provider;

        audioManager = (AudioManager) provider.getContext().getSystemService(Context.AUDIO_SERVICE);

        audioInterface = AudioInterface.getInstance();
        // An 8 kHz mono 16-bit stream on the voice-call stream, with a buffer twice the platform
        // minimum.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) * 2,
                AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(maxVolume, maxVolume);

        packetQueue = new PriorityPacketQueue(100, 800, 3);

        lowVolumeDevice = isSpecialDevice();

        // The thread starts before getInstance returns, so run is already dequeuing when the first
        // enqueue happens.
        start();

    }

    /**
     * True if the manufacturer matches, or if the model equals one of the listed names, ignoring
     * case; decodeFrame then halves playback gain.
     */
    public static boolean isSpecialDevice() {
        String[] devices = {"PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506","PGN409"};

        Log.d("Device Model", "Device Model: " + Build.MODEL);

        if (Build.MANUFACTURER.equalsIgnoreCase("Condor"))
            return true;

        for (int i = 0; i < devices.length; i++) {
            if (devices[i].equalsIgnoreCase(Build.MODEL))
                return true;
        }

        return false;
    }


    /**
     * Scales the first 80 samples in place and clamps instead of overflowing: a sample above
     * 32767/multiplier or below -32768/multiplier is set to the limit. With multiplier 2, 20000
     * becomes 32767 and 1000 becomes 2000. With 0.5 the limits lie outside the 16-bit range, so
     * every sample is simply halved. The compound multiply truncates the product back to short.
     */
    public static void applyGain(short[] data, double multiplier) {

        Log.i("gain", "player gain " + multiplier);

        double minLimit = (-32768) / multiplier;
        double maxLimit = 32767 / multiplier;

        int offset = 0;
        int length = 80;

        int itemp = 0;

        for (int i = 0; i < length; i++) {

            itemp = i + offset;

            if (data[itemp] > maxLimit) data[itemp] = 32767;
            else if (data[itemp] < minLimit) data[itemp] = -32768;
            else data[itemp] *= multiplier;
        }

    }

    /**
     * Synchronized so two first callers cannot build two players; the provider is used only by the
     * first call, and later arguments are ignored.
     */
    public synchronized static AudioPlayer getInstance(SIPProvider provider) {
        if (instance == null) {
            instance = new AudioPlayer(provider);
        }
        return instance;
    }

    /**
     * Decodes one codec frame into pcmBuffer, applies gain and writes it if the track is playing.
     * The play state changes only after the write, so a frame arriving while the track is paused
     * is dropped, and playback resumes from the next frame.
     */
    private void decodeFrame(byte[] buffer, int offset, int length) {

        // The frame itself is kept, for repeating it in place of a lost packet.
        lastFrame = Arrays.copyOfRange(buffer, offset, offset + length);

        // While playback is suspended the frame is still saved as lastFrame, so gap filling keeps
        // working, but nothing is counted or played.
        if (AudioFlags.playbackSuspended) {
            return;
        }

        MediaSession.incrementFrameCount();


        audioInterface.decode(buffer, offset, length, pcmBuffer, frameIndex);
        frameIndex++;

        // A listed device always gets 0.5; otherwise orgVoiceGain is applied only when it is above
        // 1.
        if (lowVolumeDevice) {
            applyGain(pcmBuffer, 0.5d);
        } else if (SIPProvider.getStunInfo().orgVoiceGain > 1) {
            applyGain(pcmBuffer, SIPProvider.getStunInfo().orgVoiceGain);
        }

        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.write(pcmBuffer, 0, 80);

        // playbackPaused is read for every frame, so a pause or resume takes effect on the next
        // decoded frame.
        if (provider.playbackPaused) {
            audioTrack.pause();
        } else {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
        }

        frameIndex = 0;
    }

    /**
     * Prepares ringback: rebuilds the track if it is missing or uninitialized, clears and starts
     * it, reads the whole rbt.g729 asset into rbtData, and switches the audio mode to in-call
     * unless playback is suspended. A read failure leaves rbtData null, which makes playRbtChunk
     * do nothing.
     */
    public final void playRbt() {

        frameIndex = 0;

        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {

            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT) * 2,
                    AudioTrack.MODE_STREAM);
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.play();

            InputStream is = null;
            try {
                is = provider.getContext().getAssets().open("rbt.g729");
                // available() is taken as the full asset length, and a single read fills the
                // array.
                rbtLength = is.available();

                rbtData = new byte[rbtLength];
                is.read(rbtData);

            } catch (IOException e) {
                e.printStackTrace();
                rbtData = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Saved before the mode switch so stopPlayback can put it back.
            previousAudioMode = audioManager.getMode();
            Log.wtf("MobileDialer","robin testing here first "+previousAudioMode);
            if (!AudioFlags.playbackSuspended) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }

    }

    byte[] rbtData;


    /**
     * Pauses the track, clears lastSequence and restores the saved audio mode, but only while the
     * track is initialized; the queue is reset in every case.
     */
    public void stopPlayback() {
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.pause();
            lastSequence = -1;

            audioManager.setMode(previousAudioMode);
        }

        resetQueue();
    }


    /**
     * Decodes the 10 bytes at rbtOffset and writes the 80 samples. The blocking stream write paces
     * the receiver thread, which calls this in a loop while ringback plays. With a 100-byte clip
     * the offsets run 0, 10, ..., 90 and then wrap to 0, so the clip loops.
     */
    public void playRbtChunk() {
        if (rbtData == null)
            return;

        audioInterface.decode(rbtData, rbtOffset, FRAME_SIZE_BYTES, pcmBuffer, frameIndex);

        audioTrack.write(pcmBuffer, 0, 80);

        if (rbtOffset < rbtLength - FRAME_SIZE_BYTES) rbtOffset += FRAME_SIZE_BYTES;
        else rbtOffset = 0;


        frameIndex = 0;
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();
    }

    /**
     * Stop followed by flush drops any queued audio before playing again, and the packet queue is
     * emptied so stale packets are not played.
     */
    public void restart() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.play();
        }

        resetQueue();
    }

    /**
     * SCO is started before routing is switched on, and disableBluetooth undoes the two steps in
     * reverse order.
     */
    public void enableBluetooth() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void disableBluetooth() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Endless consumer loop: take a packet, check its sequence against lastSequence, possibly
     * replace it with repeated frames, then decode its payload frame by frame.
     */
    public void run() {
        running = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (running) {
            loopStart = System.currentTimeMillis();


            MediaPacket mediaPacket = null;
            try {
                mediaPacket = packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null from the queue, or a dequeue exception, just restarts the loop.
            if (mediaPacket == null) {
                Log.w("PlayerThread", "No data to play. continuing..");
                continue;
            }

            int seqToPlay = mediaPacket.getSequence();
            int offsetToPlay = mediaPacket.getDataOffset();
            int startIndex = mediaPacket.getStartIndex();
            int endIndex = mediaPacket.getEndIndex();

            Log.v("PlayerThread", "popping sequence to play : " + seqToPlay);


            // A gap is any sequence other than last+1, including an older or a repeated one; -1
            // means there is no reference yet.
            if (AudioPlayer.lastSequence != -1 && seqToPlay != AudioPlayer.lastSequence + 1) {
                MediaSession.addQueuedMillis(frameCount);
                Log.w("PlayerThread", "Missing packet assumed: " + (AudioPlayer.lastSequence + 1));

                // here we add lostPacketRecovery..
                if (recoveryCount < MAX_SEQUENCE_RECOVERY) {
                    try {
                        // The real packet goes back to the queue, so it comes up again after the
                        // filler has played.
                        packetQueue.addToTail(mediaPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    int missingSeq = AudioPlayer.lastSequence + 1;

                    isNewSequence(missingSeq);

                    // The filler matches the real packet's frame count. With startIndex 0 and
                    // endIndex 20, lossfactor is 2, and with a 10-byte lastFrame the filler buffer
                    // holds 20 bytes made of two copies.
                    int missingCount = endIndex - startIndex;
                    int lossfactor = missingCount / FRAME_SIZE_BYTES;
                    missingCount = startIndex + (lastFrame.length * lossfactor);

                    // A negative size cannot back an array, so the loop moves on to the next
                    // packet.
                    if (missingCount < 0) continue;

                    mediaPacket = new MediaPacket(missingCount);
                    mediaPacket.setSequence(missingSeq);


                    int currIndexCounter = startIndex;
                    while (lossfactor > 0) {

                        System.arraycopy(lastFrame, 0, mediaPacket.getBuffer(), currIndexCounter, lastFrame.length);
                        currIndexCounter += lastFrame.length;
                        lossfactor--;
                    }

                    // The repeated frames are what this pass decodes.
                    mediaPacket.setStartIndex(startIndex);
                    mediaPacket.setEndIndex(currIndexCounter);
                    mediaPacket.setDataOffset(0);
                    // offsetToPlay and endIndex are local copies, so they are overwritten to match
                    // the filler. lastSequence becomes missingSeq once the filler has played, and
                    // the requeued packet then follows in order.
                    offsetToPlay = 0;
                    endIndex = currIndexCounter;

                    // we are good to continue decoding..
                }

                // Counted for every gap, filled or not, so the third gap in a row is played as it
                // is.
                recoveryCount++;
            } else recoveryCount = 0;


            frameCount = 0;

            // Adds the payload length, filler included.
            SIPProvider.playedBytes += (endIndex - startIndex);

            boolean run = true;

            while (run) {
                // Whole 10-byte frames come first, then 2-byte frames, and a single leftover byte
                // is ignored: 25 bytes decode as 10, 10, 2, 2 and drop the last byte. The indexes
                // are compared without dataOffset, which is added only for the buffer position.
                if (startIndex + FRAME_SIZE_BYTES - 1 < endIndex) {

                    decodeFrame(mediaPacket.getBuffer(), offsetToPlay + startIndex, FRAME_SIZE_BYTES);

                    startIndex += FRAME_SIZE_BYTES;
                    frameCount++;
                } else if (startIndex + LAST_FRAME_SIZE_BYTES - 1 < endIndex) {
                    decodeFrame(mediaPacket.getBuffer(), offsetToPlay + startIndex, LAST_FRAME_SIZE_BYTES);
                    startIndex += LAST_FRAME_SIZE_BYTES;
                    frameCount++;
                } else {
                    run = false;

                    // Only a packet walked to its end updates lastSequence.
                    lastSequence = mediaPacket.getSequence();
                    lastPlayTime = System.currentTimeMillis();

                    Log.v("PlayerThread", "Playing time: " + (lastPlayTime - loopStart));
                    break;
                }
            }
        }
    }


    /**
     * Codec frame sizes in bytes
     */
    private static final int FRAME_SIZE_BYTES = 10;
    private static final int LAST_FRAME_SIZE_BYTES = 2;


    /*
     * used when there is a missing packet in the sequence..
     */
    private static final int MAX_SEQUENCE_RECOVERY = 2;


    public void enqueue(MediaPacket mediaPacket) {
        packetQueue.enqueue(mediaPacket);
    }

    /**
     * Delegates to the queue; MediaSession drops a packet when this returns false.
     */
    public boolean isNewSequence(int seq) {
        return packetQueue.isUniqueSequence(seq);
    }

    public void resetQueue() {
        packetQueue.reset();
    }

    public void enableSpeakerphone() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void disableSpeakerphone() {
        audioManager.setSpeakerphoneOn(false);
    }
}
