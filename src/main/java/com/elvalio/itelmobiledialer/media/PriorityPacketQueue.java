/*
 * A bounded, thread-safe reorder buffer between the thread that receives audio packets and the
 * thread that plays them. The receiver should check isUniqueSequence before enqueue, so repeats
 * are dropped; the player blocks in dequeue, which holds back playback after a reset until
 * startDepth packets wait. All methods lock the queue itself, and enqueue and addToTail wake a
 * waiting dequeue. Reset clears both the packets and the record of seen numbers, so a new stream
 * starts fresh.
 */
package com.elvalio.itelmobiledialer.media;

import java.util.BitSet;
import java.util.PriorityQueue;

import media.rtp.MediaPacket;

/**
 * The jitter buffer of received audio: packets come out in RTP sequence order (16-bit, wrapping),
 * each sequence number is taken once, and after a reset playback waits until a few packets are
 * buffered.
 */
public final class PriorityPacketQueue {
    private final int waitMillis;
    private final int capacity;
    private final int startDepth;
    /**
     * Casting the difference to short orders across the 16-bit wrap: for 65535 and 0 the
     * difference 65535 becomes -1, so 65535 sorts before 0.
     */
    private final PriorityQueue<MediaPacket> packets = new PriorityQueue<>(16,
            (a, b) -> (short) (a.getSequence() - b.getSequence()));
    /** The sequence numbers seen since the last reset. */
    private final BitSet seen = new BitSet(65536);
    private boolean buffering = true;

    /**
     * @param waitMillis how long dequeue waits for a packet
     * @param capacity   the most packets held; the oldest go first beyond it
     * @param startDepth the packets buffered before playback starts
     */
    public PriorityPacketQueue(int waitMillis, int capacity, int startDepth) {
        this.waitMillis = waitMillis;
        this.capacity = capacity;
        this.startDepth = startDepth;
    }

    /** Whether this sequence number is new; it counts as seen from now on. */
    public synchronized boolean isUniqueSequence(int sequence) {
        // Only the low 16 bits count, so 65536 and 0 are the same number.
        int index = sequence & 0xFFFF;
        if (seen.get(index)) {
            return false;
        }
        seen.set(index);
        // Forget the far half of the sequence space, so numbers come round again after a wrap.
        seen.clear((index + 32768) & 0xFFFF);
        return true;
    }

    public synchronized void enqueue(MediaPacket packet) {
        packets.add(packet);
        // poll removes the lowest sequence number, that is, the oldest packet, until the size is
        // back within capacity.
        while (packets.size() > capacity) {
            packets.poll();
        }
        notifyAll();
    }

    /** Puts a packet back to be played next, as it came out of the queue. */
    public synchronized void addToTail(MediaPacket packet) {
        // Unlike enqueue, this does not trim to capacity, so a packet put back is never dropped
        // here.
        packets.add(packet);
        notifyAll();
    }

    /** The packet with the lowest sequence number, or null when none came in time. */
    public synchronized MediaPacket dequeue() throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        // While buffering, a packet alone is not enough: with startDepth 3, the first dequeue
        // after a reset waits for three packets, and returns null at the deadline even if one or
        // two are held.
        while (packets.isEmpty() || buffering && packets.size() < startDepth) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // wait can return early or spuriously, so the loop checks again and waits only for the
            // time left until the deadline.
            wait(left);
        }
        // After the first packet goes out, dequeue waits for a single packet until the next reset.
        buffering = false;
        return packets.poll();
    }

    public synchronized void reset() {
        packets.clear();
        seen.clear();
        buffering = true;
    }
}
