package app.contacts;

/**
 * Plain holder; subject starts empty, recipient and body start null.
 */
public final class DraftMessage {
    public String recipient;
    public String body;
    public String subject = "";
}
