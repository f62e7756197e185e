package app.contacts;

/**
 * Plain holder for one call-log row; type, duration and date start at 0, number null.
 */
public final class ContactRecord {
    public short type = 0;
    public long duration = 0;
    public long date;
    public String number;
    public boolean synced = false;
}
