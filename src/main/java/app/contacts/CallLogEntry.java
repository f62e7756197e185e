package app.contacts;

/**
 * Plain holder for one call; numeric fields start at 0.
 */
public final class CallLogEntry {
	public String callerName;
	public String number;
	public int callType;
	public long callDate;
	public int duration;
}
