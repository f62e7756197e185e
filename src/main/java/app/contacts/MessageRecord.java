package app.contacts;

/**
 * Plain holder for one chat message, its fields named for the columns they fill; deliveryStatus
 * starts at 100, multimediaContent as empty string.
 */
public final class MessageRecord {
    public short messageType = 0;
    public short deliveryStatus = 100;
    public short notification = 0;
    public String multimediaContent = "";
    public long date;
    public String groupId;
    public String number;
    public String messageContent;
    public String callerId;
}
