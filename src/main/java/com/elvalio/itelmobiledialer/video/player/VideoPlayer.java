/*
 * Decodes received frames onto a Surface. enqueueFrame fills a bounded queue, prepare creates the
 * decoder, play starts a feeder thread that drains the queue into it, and stopPlayback ends the
 * thread, releases the decoder and empties the queue. When the decoder is missing or has failed,
 * frames are still taken off the queue and counted, just not shown. The decoder field is shared
 * between the synchronized control methods and the feeder thread.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the received video: frames go to Android's H.263 decoder ("video/3gpp"), which draws them
 * on the call screen's surface. Where the device has no such decoder, frames are taken and dropped.
 */
public final class VideoPlayer {
    public static volatile boolean isPlaying;

    private final Surface surface;
    /**
     * Holds at most 30 frames, which bounds both delay and memory when decoding falls behind.
     */
    private final LinkedBlockingQueue<DecodedVideoFrame> frames = new LinkedBlockingQueue<>(30);
    private MediaCodec decoder;
    private Thread feeder;
    /** The frames handed on so far, and the last one. */
    public volatile int framesPlayed;
    public volatile DecodedVideoFrame lastFrame;

    public VideoPlayer(Surface surface) {
        this.surface = surface;
    }

    public void enqueueFrame(DecodedVideoFrame frame) {
        // When the queue is full, the oldest frame is dropped for the new one. For example, the
        // 31st frame pushes out the first.
        if (!frames.offer(frame)) {
            frames.poll();
            frames.offer(frame);
        }
    }

    public synchronized void prepare() {
        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_H263);
            // Configured for the QCIF frame size of 176 by 144, and drawn straight onto the
            // surface, so no output bytes are read back.
            decoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_H263, 176, 144), surface, null, 0);
            decoder.start();
        } catch (IOException | RuntimeException e) {
            Log.w("VideoPlayer", "no H.263 decoder: " + e.getMessage());
            // A null decoder makes the feeder discard frames instead of decoding them.
            decoder = null;
        }
    }

    public synchronized void play() {
        feeder = new Thread(this::feed, "VideoPlayer");
        feeder.start();
    }

    /**
     * Interrupting wakes the feeder from its timed poll, and the thread exits at its next loop
     * check. Clearing the queue means a later play does not show stale frames.
     */
    public synchronized void stopPlayback() {
        if (feeder != null) {
            feeder.interrupt();
            feeder = null;
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        frames.clear();
    }

    private void feed() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // A timed poll, rather than take, lets the loop check the interrupt flag at least
                // every 200 ms even with no frames.
                DecodedVideoFrame frame = frames.poll(200, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                // A local copy, because stopPlayback or a failure can set the field to null
                // between the check and the calls.
                MediaCodec codec = decoder;
                if (codec != null) {
                    try {
                        // Waits at most 10 ms (10000 µs) for an input buffer; if none is free, the
                        // frame is skipped but still counted below.
                        int input = codec.dequeueInputBuffer(10000);
                        if (input >= 0) {
                            codec.getInputBuffer(input).put(frame.data);
                            codec.queueInputBuffer(input, 0, frame.data.length, System.nanoTime() / 1000, 0);
                        }
                        int output = codec.dequeueOutputBuffer(info, 0);
                        if (output >= 0) {
                            // Releasing with render true sends the picture to the surface. At most
                            // one output is taken per input, and the zero timeout never blocks.
                            codec.releaseOutputBuffer(output, true);
                        }
                    } catch (RuntimeException e) {
                        Log.w("VideoPlayer", "the decoder failed: " + e.getMessage());
                        // Any codec error disables decoding for the rest of the call; the codec is
                        // not released here.
                        decoder = null;
                    }
                }
                lastFrame = frame;
                framesPlayed++;
            }
        } catch (InterruptedException e) {
            Log.d("VideoPlayer", "playback ended: " + e.getMessage());
        }
    }
}
