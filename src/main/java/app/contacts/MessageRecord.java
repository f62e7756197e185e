package app.contacts;

/**
 * Plain holder; priority starts at 100, content as empty string.
 */
public final class MessageRecord {
    public short messageType = 0;
    public short priority = 100;
    public short deliveryStatus = 0;
    public String content = "";
    public long date;
    public String number;
    public String name;
    public String lookupKey;
    public String imageHash;
}
