/*
 * Holds one payment report row's text fields and compares two rows by ReportItem.dateOf. That
 * method reads the first space-separated token as epoch milliseconds and uses 0 when it does not
 * parse.
 */
package app.report;

import java.util.Comparator;

public final class PaymentReportItem implements Comparator
{
	String date;
    String description;
    String amount;
    String gateway;
    
    public PaymentReportItem() {
    	
    }

    @Override
    public final int compare(Object arg0, Object arg1) {
        
    	 PaymentReportItem o1 = (PaymentReportItem) arg0;
    	 PaymentReportItem o2 = (PaymentReportItem) arg1;
        
    	  // Newest first.
    	  return ReportItem.dateOf(o2.date).compareTo(ReportItem.dateOf(o1.date));
    }
}
