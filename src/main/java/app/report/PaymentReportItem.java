package app.report;

import java.util.Comparator;
import java.util.Date;

/**
 * Each item also serves as the Comparator for its list and compares two items by their date
 * strings.
 */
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
        
    	  // Each date is epoch milliseconds, perhaps followed by more after a space. One
    	  // that does not parse counts as the oldest, so every pair has an order.
          Date o1Date = null;
          try {
        	  o1Date = new Date(Long.parseLong(o1.date.trim().split(" ")[0]));
          } catch (NumberFormatException e) {
              o1Date = new Date(0);
          }

          if(o1Date!=null){
          	Date o2Date = null;
          	try {
          		o2Date = new Date(Long.parseLong(o2.date.trim().split(" ")[0]));
          	} catch (NumberFormatException e) {
          	    o2Date = new Date(0);
          	}

          	if(o2Date!=null){
          		// Newest first.
          		return o2Date.compareTo(o1Date);
          	}
          }
          return 0;
    }
}
