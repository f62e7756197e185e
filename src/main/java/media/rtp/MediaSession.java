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
    private int byteSequence;
    private boolean lastWasLow;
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
        int bufferLength = SIPProvider.getStunInfo().jitterBufferLength;

        audioPlayer = AudioPlayer.getInstance(provider);


        bypassActive = false;
        if (SIPProvider.getStunInfo().enableSocialBypass != 1) {
            receiver = new PacketReceiver(provider, audioPlayer, this, null);
            receiver.start();
        }
    }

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
        MediaPacket mediaPacket = new MediaPacket(len + 10);


        byte[] recvData = packet.getData();
        System.arraycopy(recvData, 0, mediaPacket.getBuffer(), 0, packet.getLength());

        Log.i("MediaDataRecv", "got audio " + len);

        if (bypassActive) provider.setRemoteMediaAddress(packet.getSocketAddress());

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


            if (xorRtp != 0) {
                for (int i = 1; i < len; i++) {
                    mediaPacket.getBuffer()[i] ^= mediaPacket.getBuffer()[0];
                }
            }

            if (oneByteSequence != 0) {
                if (len < 1) {
                    Log.i("MediaDataRecv", "got short packet " + len);
                    return;
                }
                Log.i("MediaDataRecv", "UseOneByteSequence");
                int seqByte = mediaPacket.getBuffer()[len - 1];
                int seqInt = this.byteSequence;

                int innerByte = (int) seqByte & 0x000000FF;

                if (innerByte <= 20) {
                    seqInt++;
                    lastWasLow = true;
                } else if (innerByte <= 50 && lastWasLow) {
                    seqInt++;
                    byteSequence = seqInt;
                    lastWasLow = false;
                }
                int decodedPacket = seqInt - 1;

                len++;
                mediaPacket.getBuffer()[len - 1] = (byte) (decodedPacket & 0xFF);
            }

            if (len < 2) {
                Log.i("MediaDataRecv", "got short packet " + len);
                return;
            }

            seq = (((int) (mediaPacket.getBuffer()[len - 1] << 8) & 0x0000ff00) | ((int) mediaPacket.getBuffer()[len - 2] & 0x000000FF));

        } else {

            seq = (((int) (mediaPacket.getBuffer()[2] << 8) & 0x0000ff00) | ((int) mediaPacket.getBuffer()[3] & 0x000000FF));

        }

        // add to receiver queue...

        if (audioPlayer.isNewSequence(seq)) {
            if (SIPProvider.getStunInfo().randomOutgoingPacket) {

                byte[] Value = mediaPacket.getBuffer();

                int HeadIndex = 3 & 0;

                int TempHead = Value[HeadIndex];

                Value[HeadIndex] = Value[HeadIndex + 2];
                Value[HeadIndex + 2] = (byte) TempHead;

                int startIndex1 = 0;

                // each embedded packet is prefixed by its length byte
                while (startIndex1 < len) {
                    int HeadCalc = Value[startIndex1] & 0x000000FF;

                    Log.i("MediaDataRecv", "randomoutgoingg robin lenght " + HeadCalc);

                    if (HeadCalc < 2 || startIndex1 + 1 + HeadCalc > len) {
                        break;
                    }

                    MediaPacket mediaPacket1 = new MediaPacket(HeadCalc);

                    System.arraycopy(Value, startIndex1 + 1, mediaPacket1.getBuffer(), 0, HeadCalc);

                    startIndex1 = startIndex1 + HeadCalc + 1;

                    int sequence = (((int) (mediaPacket1.getBuffer()[HeadCalc - 1] << 8) & 0x0000ff00) | ((int) mediaPacket1.getBuffer()[HeadCalc - 2] & 0x000000FF));

                    mediaPacket1.setStartIndex(0);
                    mediaPacket1.setEndIndex(HeadCalc - rtpHeaderLength - 2);
                    mediaPacket1.setDataOffset(rtpHeaderLength);
                    mediaPacket1.setSequence(sequence);

                    try {
                        audioPlayer.enqueue(mediaPacket1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                int startIndex1 = 0;
                int dataOffset = rtpHeaderLength;
                int endIndex1 = len - rtpHeaderLength;

                if (byteSaverEnabled) {
                    endIndex1 = endIndex1 - 2;
                } else {

                    if (endIndex1 <= 0) {
                        Log.i("MediaDataRecv", "got short packet " + len);
                        return;
                    }

                    int oppi = buf[dataOffset];

                    if ((oppi & 0x20) > 0) {
                        int lastbyte = buf[dataOffset + endIndex1 - 1] & 0x000000FF;
                        if (lastbyte > endIndex1) {
                            Log.i("MediaDataRecv", "got invalid padding " + lastbyte);
                            return;
                        }
                        endIndex1 = endIndex1 - lastbyte;
                    }

                    startIndex1 = 12;
                }


                mediaPacket.setStartIndex(startIndex1);
                mediaPacket.setEndIndex(endIndex1);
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
        int bufferLength = SIPProvider.getStunInfo().jitterBufferLength;

        audioPlayer.resetQueue();
        audioPlayer.playRbt();

        if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !bypassActive) {
            // no do nothing
        } else {
            if (receiver != null) {
                receiver.resumeWith(provider.mediaSocket);
            } else {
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
