/*
 * Turns each received datagram into a MediaPacket for the AudioPlayer. It strips transport extras,
 * works out the sequence number under the current StunInfo settings, drops repeats the player's
 * queue has already seen, and enqueues the payload. It owns a PacketReceiver unless social bypass
 * is enabled. reconfigure rereads the settings, resets the queue, starts ringback and resumes the
 * receiver on provider.mediaSocket. The static counters are statistics shared across threads, so
 * their accessors are synchronized.
 */
package media.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;

public final class MediaSession {

    private static volatile int queuedMillis = 0;
    private static volatile int decodedFrameCount = 0;
    SIPProvider provider = null;
    private AudioPlayer audioPlayer = null;
    private PacketReceiver receiver = null;
    private boolean bypassActive;
    /**
     * Rollover state for one-byte sequences, kept across packets by onPacketReceived.
     */
    private int byteSequence;
    private boolean lastWasLow;
    /**
     * These settings are copied from StunInfo at construction and again by reconfigure; a nonzero
     * value enables the matching step in onPacketReceived.
     */
    private int xorRtp;
    private int duplicateOutgoing;
    private int oneByteSequence;
    private boolean byteSaverEnabled = false;
    private int rtpHeaderLength;

    public MediaSession(SIPProvider provider) {

        this.provider = provider;

        byteSaverEnabled = SIPProvider.getStunInfo().byteSaver > 0;

        xorRtp = SIPProvider.getStunInfo().useXorRTP;
        duplicateOutgoing = SIPProvider.getStunInfo().duplicateOutgoingPacket;
        oneByteSequence = SIPProvider.getStunInfo().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();

        audioPlayer = AudioPlayer.getInstance(provider);


        bypassActive = false;
        // With social bypass on, no receiver is created here, and stopReceiving, stopReceiver and
        // reconfigure leave receiving alone until setBypassActive(true).
        if (SIPProvider.getStunInfo().enableSocialBypass != 1) {
            receiver = new PacketReceiver(provider, audioPlayer, this, null);
            receiver.start();
        }
    }

    /**
     * AudioPlayer's thread calls this with the frame count of the packet played before a gap.
     */
    public synchronized static void addQueuedMillis(int millis) {
        queuedMillis += millis;
    }

    public synchronized static void incrementFrameCount() {
        decodedFrameCount++;
    }

    public synchronized static void resetQueuedMillis() {
        queuedMillis = 0;
    }

    public synchronized static void resetFrameCount() {
        decodedFrameCount = 0;
    }

    public void stopReceiving() {
        AudioPlayer.lastSequence = -1;
        audioPlayer.stopPlayback();

        if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !bypassActive) {
            // do nothing.
        } else {
            if (receiver != null) receiver.paused = true;

        }
    }

    public void onPacketReceived(DatagramPacket packet) {
        int len = packet.getLength();
        // The ten spare bytes let the one-byte-sequence step append a byte past the received
        // length.
        MediaPacket mediaPacket = new MediaPacket(len + 10);


        byte[] recvData = packet.getData();
        // Copies from index 0, which matches PacketReceiver's zero-offset receive buffer.
        System.arraycopy(recvData, 0, mediaPacket.getBuffer(), 0, packet.getLength());

        Log.i("MediaDataRecv", "got audio " + len);

        // While bypass is active, the remote media address follows whichever address the latest
        // packet came from.
        if (bypassActive) provider.setRemoteMediaAddress(packet.getSocketAddress());

        // Anything longer than 212 bytes is discarded without being played.
        if (len > (12 + 200)) {

            Log.i("MediaDataRecv", "got dummy " + len);
            return;
        }

        byte[] buf = mediaPacket.getBuffer();

        // with byte saver the sequence number is carried in the last two bytes

        int seq = 0;

        if (byteSaverEnabled) {

            // a trailing ff fe fd ... signature is padding and is cut off
            if (duplicateOutgoing != 0) {

                // Strips a trailing run that ends in ff fe, where each earlier byte is one less
                // than the next. For a packet ending fc fd fe ff, index reaches 3 and len drops by
                // 4; a bare fe ff drops 2.
                if (len >= 2 && (mediaPacket.getBuffer()[len - 1] & 0x00ff) == 0xff) {

                    if ((mediaPacket.getBuffer()[len - 2] & 0x00ff) == 0xfe) {

                        int index = 1;

                        while (true) {

                            if (len - 2 - index >= 0
                                    && (mediaPacket.getBuffer()[len - 2 - index] & 0x00ff) == 0xfe - index) {
                                index++;
                            } else {
                                len -= (index + 1);
                                break;
                            }
                        }
                    }
                }

            }


            // Undoes the XOR: every byte after the first is XORed with the first byte, which
            // itself stays unchanged.
            if (xorRtp != 0) {
                for (int i = 1; i < len; i++) {
                    mediaPacket.getBuffer()[i] ^= mediaPacket.getBuffer()[0];
                }
            }

            // Rebuilds a 16-bit sequence from the single byte sent: an appended high byte counts
            // rollovers, and the original last byte becomes the low byte. Values up to 20 are
            // credited to the next period without committing it, so late high values still map to
            // the old period; a value from 21 to 50 that follows a low one commits it. With
            // byteSequence 5, byte 10 gives 5*256+10 = 1290, byte 30 then gives 1310 and sets
            // byteSequence to 6, and byte 60 still gives 5*256+60.
            if (oneByteSequence != 0) {
                if (len < 1) {
                    Log.i("MediaDataRecv", "got short packet " + len);
                    return;
                }
                Log.i("MediaDataRecv", "UseOneByteSequence");
                int seqByte = mediaPacket.getBuffer()[len - 1];
                int seqInt = this.byteSequence;

                int innerByte = seqByte & 0x000000FF;

                if (innerByte <= 20) {
                    seqInt++;
                    lastWasLow = true;
                } else if (innerByte <= 50 && lastWasLow) {
                    seqInt++;
                    byteSequence = seqInt;
                    lastWasLow = false;
                }
                int decodedPacket = seqInt - 1;

                // len grows by one, so the read below takes the appended byte as the high byte.
                len++;
                mediaPacket.getBuffer()[len - 1] = (byte) (decodedPacket & 0xFF);
            }

            if (len < 2) {
                Log.i("MediaDataRecv", "got short packet " + len);
                return;
            }

            // Little-endian from the last two bytes: a packet ending 34 12 yields 0x1234.
            seq = ((mediaPacket.getBuffer()[len - 1] << 8) & 0x0000ff00) | (mediaPacket.getBuffer()[len - 2] & 0x000000FF);

        } else {

            // Standard RTP header layout: the sequence sits in bytes 2 and 3, high byte first.
            seq = ((mediaPacket.getBuffer()[2] << 8) & 0x0000ff00) | (mediaPacket.getBuffer()[3] & 0x000000FF);

        }

        // add to receiver queue...

        if (audioPlayer.isNewSequence(seq)) {
            // Multiplexed form: after bytes 0 and 2 are swapped, the buffer is a run of
            // length-prefixed packets, each ending in its own two sequence bytes, and each is
            // enqueued separately. A length byte of 14 at index 0 covers bytes 1 to 14, and the
            // next length byte is at 15. Walking stops at a length below 2 or one that runs past
            // len.
            if (SIPProvider.getStunInfo().randomOutgoingPacket) {

                byte[] data = mediaPacket.getBuffer();

                int headIndex = 0;

                int tempHead = data[headIndex];

                data[headIndex] = data[headIndex + 2];
                data[headIndex + 2] = (byte) tempHead;

                int packetStart = 0;

                // each embedded packet is prefixed by its length byte
                while (packetStart < len) {
                    int packetLength = data[packetStart] & 0x000000FF;

                    Log.i("MediaDataRecv", "randomoutgoingg robin lenght " + packetLength);

                    if (packetLength < 2 || packetStart + 1 + packetLength > len) {
                        break;
                    }

                    MediaPacket embeddedPacket = new MediaPacket(packetLength);

                    System.arraycopy(data, packetStart + 1, embeddedPacket.getBuffer(), 0, packetLength);

                    packetStart = packetStart + packetLength + 1;

                    int sequence = ((embeddedPacket.getBuffer()[packetLength - 1] << 8) & 0x0000ff00) | (embeddedPacket.getBuffer()[packetLength - 2] & 0x000000FF);

                    embeddedPacket.setStartIndex(0);
                    // The payload excludes the header in front and the two sequence bytes at the
                    // end.
                    embeddedPacket.setEndIndex(packetLength - rtpHeaderLength - 2);
                    embeddedPacket.setDataOffset(rtpHeaderLength);
                    embeddedPacket.setSequence(sequence);

                    try {
                        audioPlayer.enqueue(embeddedPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                int startIndex = 0;
                int dataOffset = rtpHeaderLength;
                int endIndex = len - rtpHeaderLength;

                // Byte-saver packets end in the two sequence bytes, which are not audio.
                if (byteSaverEnabled) {
                    endIndex = endIndex - 2;
                } else {

                    if (endIndex <= 0) {
                        Log.i("MediaDataRecv", "got short packet " + len);
                        return;
                    }

                    int firstByte = buf[dataOffset];

                    // When bit 0x20 of the byte at dataOffset is set, the last byte gives a count
                    // of bytes to trim: endIndex 40 with last byte 4 becomes 36, and a count above
                    // endIndex rejects the packet.
                    if ((firstByte & 0x20) > 0) {
                        int lastbyte = buf[dataOffset + endIndex - 1] & 0x000000FF;
                        if (lastbyte > endIndex) {
                            Log.i("MediaDataRecv", "got invalid padding " + lastbyte);
                            return;
                        }
                        endIndex = endIndex - lastbyte;
                    }

                    // In this form the decoded payload starts 12 bytes past dataOffset.
                    startIndex = 12;
                }


                mediaPacket.setStartIndex(startIndex);
                mediaPacket.setEndIndex(endIndex);
                mediaPacket.setDataOffset(dataOffset);
                mediaPacket.setSequence(seq);


                try {
                    audioPlayer.enqueue(mediaPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // discard duplicate..
            Log.i("MediaDataRecv", "got duplciate " + len + " " + seq);
        }

    }

    /**
     * Closes and forgets the receiver, so a later reconfigure builds a new one.
     */
    public void stopReceiver() {
        if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !bypassActive) {
            // do nothing. receiver should be closed properly..
        } else {
            if (receiver != null) {
                receiver.close();
                receiver = null;
            }
        }
    }

    public void reconfigure() {
        byteSaverEnabled = SIPProvider.getStunInfo().byteSaver > 0;
        xorRtp = SIPProvider.getStunInfo().useXorRTP;
        duplicateOutgoing = SIPProvider.getStunInfo().duplicateOutgoingPacket;
        oneByteSequence = SIPProvider.getStunInfo().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getStunInfo().getRtpHeaderLength();

        audioPlayer.resetQueue();
        audioPlayer.playRbt();

        if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !bypassActive) {
            // no do nothing
        } else {
            if (receiver != null) {
                receiver.resumeWith(provider.mediaSocket);
            } else {
                // A new receiver starts paused, so resumeWith is what makes it read from the
                // socket.
                receiver = new PacketReceiver(provider, audioPlayer, this, provider.mediaSocket);
                receiver.start();

                receiver.resumeWith(provider.mediaSocket);
            }
        }
    }

    public synchronized static int getQueuedMillis() {

        return queuedMillis;
    }

    public synchronized static int getFrameCount() {
        return decodedFrameCount;
    }

    public void restartAudio() {
        audioPlayer.restart();
    }

    public void setBypassActive(boolean active) {
        bypassActive = active;
    }


    public void enableBluetooth() {
        audioPlayer.enableBluetooth();
    }

    public void enableSpeakerphone() {
        audioPlayer.enableSpeakerphone();
    }

    public void disableBluetooth() {
        audioPlayer.disableBluetooth();
    }

    public void disableSpeakerphone() {
        audioPlayer.disableSpeakerphone();
    }
}
