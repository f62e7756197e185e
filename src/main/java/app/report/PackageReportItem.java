/*
 * Holds one package report row and also compares two rows by their dates through
 * ReportItem.dateOf, where an unparseable date counts as epoch 0 and sorts behind every later
 * date.
 */
package app.report;

import java.util.Comparator;

public final class PackageReportItem implements Comparator
{
    String description;
    String minutes;
    String rechargedBy;
    String date;
    
    public PackageReportItem() {
    }

    @Override
    public final int compare(Object arg0, Object arg1) {
        
    	 PackageReportItem o1 = (PackageReportItem) arg0;
    	 PackageReportItem o2 = (PackageReportItem) arg1;
        
    	  // Newest first.
    	  return ReportItem.dateOf(o2.date).compareTo(ReportItem.dateOf(o1.date));
    }
}
