package app.contacts;

/**
 * Plain holder for one top-up log row; numeric fields start at 0.
 */
public final class CallLogEntry {
	public String amount;
	public String number;
	public int topupId;
	public long date;
	public int status;
}
