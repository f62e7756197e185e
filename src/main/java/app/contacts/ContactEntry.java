package app.contacts;

/**
 * Plain holder; starred starts at 1, other fields unset.
 */
public final class ContactEntry {

	public String displayName;
	public String phoneNumber;
	public long lastContacted;
	public short starred = 1;

}
