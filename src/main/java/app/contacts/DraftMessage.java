package app.contacts;

/**
 * Plain holder for one in-app purchase; productId starts empty, amount and token start null.
 */
public final class DraftMessage {
    public String amount;
    public String token;
    public String productId = "";
}
