package app.contacts;

/**
 * Plain holder for one SMS log row; type starts at 1, other fields unset.
 */
public final class ContactEntry {

	public String number;
	public String content;
	public long date;
	public short type = 1;

}
