package app.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Each item also serves as the Comparator for its list and compares two items by their date
 * strings.
 */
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
        
    	  // Both dates must parse as dd-MM-yyyy HH:mm:ss. If either fails, compare returns 0 and
    	  // the pair counts as equal.
    	  SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
          Date o1Date = null;
          try {
        	  o1Date = inputFormat.parse(o1.date);
          } catch (ParseException e) {
              e.printStackTrace();
          }

          if(o1Date!=null){
          	SimpleDateFormat inputFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
          	Date o2Date = null;
          	try {
          		o2Date  =  inputFormat1.parse(o2.date);
          	} catch (ParseException e) {
          	    e.printStackTrace();
          	}

          	if(o2Date!=null){
          		// The parsed Dates only gate the comparison. Ordering is descending on the raw
          		// strings, so the day digits weigh before month and year.
          		return (o2.date.compareTo(o1.date));
          	}
          }
          return 0;
    }
}
