package app.contacts;

/**
 * Plain holder; rowId, flags and timestamp start at 0, name null.
 */
public final class ContactRecord {
    public short flags = 0;
    public long rowId = 0;
    public long timestamp;
    public String name;
    public boolean synced = false;
}
