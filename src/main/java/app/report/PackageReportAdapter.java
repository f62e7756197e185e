/*
 * Turns each PackageReportItem into a list row showing its description, minutes, recharged-by
 * text, and its date split into a day and a clock time. getView either reuses a recycled row
 * through the ViewHolder in its tag or inflates a new row and fills a holder once. The date field
 * holds epoch milliseconds as text and is formatted in the default time zone, as yyyy-MM-dd for
 * the day and h:mma for the time.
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

public final class PackageReportAdapter extends ArrayAdapter<PackageReportItem>
{
  LayoutInflater inflater;
  List<PackageReportItem> items;

  public PackageReportAdapter(Context context, LayoutInflater inflater, ArrayList items)
  {
    // getView inflates its own row layout, so the layout id given here is not the one shown.
    super(context, R.layout.recharge_share_report_item, items);
    this.inflater = inflater;
    this.items = items;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
	  	ViewHolder mViewHolder = null;
		  View someView = null;
			// A new row has its views looked up once and cached in a ViewHolder set as its tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				someView = inflater.inflate(R.layout.recharge_share_report_item_pkg,null);
				
				LinearLayout linearLayout = (LinearLayout)someView.findViewById(R.id.content);
				LinearLayout headerlayout = (LinearLayout)someView.findViewById(R.id.header_layout);
				TextView header = (TextView)someView.findViewById(R.id.header);
				mViewHolder.description = (TextView)someView.findViewById(R.id.description);
				mViewHolder.description.setVisibility(View.VISIBLE);
				mViewHolder.rechargeBy = (TextView)someView.findViewById(R.id.rechargeBy);
				mViewHolder.rechargeBy.setVisibility(View.VISIBLE);
				mViewHolder.time = (TextView)someView.findViewById(R.id.time);
				mViewHolder.date = (TextView)someView.findViewById(R.id.date);
				mViewHolder.amount = (TextView)someView.findViewById(R.id.amountView);
			
				someView.setTag(mViewHolder);
			} else {
				// A recycled row carries the ViewHolder tagged on it when this method inflated it.
				mViewHolder = (ViewHolder) convertView
						.getTag();
			
				someView = convertView;
			}
			/**
			 *  Object type that corresponds to the list position
			 */ 
			PackageReportItem item = items.get(position);
			
			mViewHolder.description.setText(item.description);
			// minutes is appended with no space, so 30 shows as 30MINS.
			mViewHolder.amount.setText(""+item.minutes+"MINS");
			mViewHolder.rechargeBy.setText(item.rechargedBy);
			
			String date2string = item.date;
			String[] splited = date2string.split(" ");
			String date = item.date;
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();                                      
			// All spaces are stripped first, so 12 345 parses as 12345; any text that is then not
			// a decimal long makes parseLong throw NumberFormatException.
			calendar.setTimeInMillis(Long.parseLong(date.replaceAll(" ","")));
			String formattedDate = formatter.format(calendar.getTime());
			Log.e("Report Adapter", "date"+""+splited[0]);
			Log.e("Report Adapter", "time"+""+splited[0]);
			Log.e("Report Adapter", "formattedDate:"+""+formattedDate);

			// The day is the text before the first space, the yyyy-MM-dd part.
			String prevDate = formattedDate.substring(0,formattedDate.indexOf(" "));
			
			SimpleDateFormat timeForm = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");	
			Calendar calendar2 = Calendar.getInstance();                                      
			calendar2.setTimeInMillis(Long.parseLong(date.trim()));
			String formattedTime = timeForm.format(calendar2.getTime());
			// Putting the clock first makes the text before the first space the time alone:
			// 14:07:09 is cut out, parsed back with HH:mm:ss, then formatted with h:mma as 2:07PM.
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
			
			return someView;
  }

  private final class ViewHolder
  {
    TextView description;
    TextView rechargeBy;
    TextView date;
    TextView time;
    TextView amount;
  }
}
