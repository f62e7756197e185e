/*
 * Holds one received or synthesized payload: the byte buffer plus a sequence number and three
 * indexes. Readers take bytes from dataOffset + startIndex up to dataOffset + endIndex, so both
 * indexes count from dataOffset.
 */
package media.rtp;

public final class MediaPacket {

    private int endIndex;
    private int startIndex;
    private int dataOffset;
    private int sequence;
    private byte[] buffer;

    public MediaPacket(int len) {
        endIndex = 0;
        startIndex = 0;
        dataOffset = 0;
        // -1 marks a packet whose sequence has not been set yet.
        sequence = -1;
        buffer = new byte[len];
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getSequence() {
        return sequence;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
