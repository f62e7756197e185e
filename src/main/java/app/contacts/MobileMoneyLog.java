/*
 * A mutable record with public fields. The numbers default to 0 and the strings to null until they
 * are set.
 */
package app.contacts;

/** One mobile-money transaction as DataHelper stores it in mobilemoneylog. */
public class MobileMoneyLog {
    public int transactionId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
