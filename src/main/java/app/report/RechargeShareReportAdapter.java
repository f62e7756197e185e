/*
 * Renders each ReportItem as a row with its amount in USD, a fixed recharge-by label, and a day
 * and a clock time derived from its date. Rows are recycled through a ViewHolder stored as the
 * view tag. Only the first space-separated token of the date is used; it is read as epoch
 * milliseconds and formatted in the default time zone.
 */
package app.report;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class RechargeShareReportAdapter extends ArrayAdapter<ReportItem>
{
  LayoutInflater inflater;
  List<ReportItem> items;

  public RechargeShareReportAdapter(Context context, LayoutInflater inflater, ArrayList items)
  {
    super(context, R.layout.recharge_share_report_item, items);
    this.inflater = inflater;
    this.items = items;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
	  ViewHolder mViewHolder = null;
	  View someView = null;
		// A new row has the four views getView fills looked up once and cached in its tag.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			someView = inflater.inflate(R.layout.recharge_share_report_item,null);
			
			LinearLayout linearLayout = (LinearLayout)someView.findViewById(R.id.content);
			LinearLayout headerlayout = (LinearLayout)someView.findViewById(R.id.header_layout);
			TextView header = (TextView)someView.findViewById(R.id.header);
			TextView description = (TextView)someView.findViewById(R.id.description);
			mViewHolder.rechargeBy = (TextView)someView.findViewById(R.id.rechargeBy);
			mViewHolder.time = (TextView)someView.findViewById(R.id.time);
			mViewHolder.date = (TextView)someView.findViewById(R.id.date);
			mViewHolder.amount = (TextView)someView.findViewById(R.id.amountView);
		
			someView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView
					.getTag();
		
			someView = convertView;
		}
		/**
		 *  Object type that corresponds to the list position
		 */ 
		ReportItem item = items.get(position);
		
	
		
		// amount is shown as stored, so 5 gives Amount: 5 USD.
		mViewHolder.amount.setText("Amount: "+item.amount+" USD");
		mViewHolder.rechargeBy.setText("Recharge By: null");
	
		String date2string = item.date;
		String[] splited = date2string.split(" ");
		// Text after the first space is ignored, so 12345 abc is read as 12345.
		String date = splited[0];
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();                                      
		// The token must be a plain decimal long; anything else makes parseLong throw
		// NumberFormatException.
		calendar.setTimeInMillis(Long.parseLong(date));
		String formattedDate = formatter.format(calendar.getTime());
		Log.e("Report Adapter", "date"+""+splited[0]);
		Log.e("Report Adapter", "time"+""+splited[0]);
		Log.e("Report Adapter", "formattedDate:"+""+formattedDate);

		// The day shown is the yyyy-MM-dd text before the first space of formattedDate.
		String prevDate = formattedDate.substring(0,formattedDate.indexOf(" "));
		
		// Formatting with the clock first leaves the time alone before the first space: 14:07:09
		// is cut out, parsed back with HH:mm:ss and formatted with h:mma as 2:07PM.
		SimpleDateFormat timeForm = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");	
		Calendar calendar2 = Calendar.getInstance();                                      
		calendar2.setTimeInMillis(Long.parseLong(date));
		String formattedTime = timeForm.format(calendar2.getTime());
		String tempTime = formattedTime.substring(0,formattedTime.indexOf(" "));
		SimpleDateFormat parseTimeForm = new SimpleDateFormat("HH:mm:ss");	
		Date _Time = null;
		try {
			_Time = parseTimeForm.parse(tempTime.trim());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat timeForm1 = new SimpleDateFormat("h:mma");
		String formattedTime1 = timeForm1.format(_Time);
		
		mViewHolder.date.setText(prevDate);
		mViewHolder.time.setText(formattedTime1);
		
		
		if(position == 0){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String todayDate = format.format(new Date());
			if(!formattedDate.equals(todayDate))
			{
				String yesterdayDate = format.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
				formattedDate.equals(yesterdayDate);
			}
		}
		
		return someView;
  }

  /**
   * Caches the four TextViews getView sets, so recycled rows need no findViewById.
   */
  private final class ViewHolder
  {
    TextView amount;
    TextView rechargeBy;
    TextView date;
    TextView time;
  }
}
