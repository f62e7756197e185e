package app.report;

import java.util.Comparator;
import java.util.Date;

/**
 * Each item also serves as the Comparator for its list and compares two items by their date
 * strings.
 */
public final class ReportItem implements Comparator
{
	    String amount;
	    String date;
	    
	    public ReportItem() {
	    }
	
	    /**
	     * A date as the reports carry it: epoch milliseconds, perhaps followed by more after a
	     * space. One that does not parse counts as the oldest, so every pair has an order.
	     */
	    static Date dateOf(String date) {
	        try {
	            return new Date(Long.parseLong(date.trim().split(" ")[0]));
	        } catch (NumberFormatException e) {
	            return new Date(0);
	        }
	    }

	    @Override
	    public final int compare(Object arg0, Object arg1) {
	        
	    	 ReportItem o1 = (ReportItem) arg0;
	         ReportItem o2 = (ReportItem) arg1;
	        
	    	  // Newest first.
	    	  return dateOf(o2.date).compareTo(dateOf(o1.date));
	    }
}
