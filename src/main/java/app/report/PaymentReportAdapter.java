/*
 * Renders PaymentReportItem rows: a shortened description, the amount in USD, the gateway, a day
 * and a clock time from the epoch-millisecond date, and a day header above the row. Rows are
 * recycled through a ViewHolder stored as the view tag. The header is shown for the first row and
 * for any row whose day differs from the previous item's day. Items of one day therefore form a
 * single group only when they sit next to each other in the list.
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

public final class PaymentReportAdapter extends ArrayAdapter<PaymentReportItem>
{
  LayoutInflater inflater;
  List<PaymentReportItem> items;

  public PaymentReportAdapter(Context context, LayoutInflater inflater, ArrayList items)
  {
    super(context, R.layout.recharge_share_report_item, items);
    this.inflater = inflater;
    this.items = items;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
	  ViewHolder mViewHolder = null;
	  View someView = null;
		// A fresh row gets its views looked up once and cached in its tag, including the header
		// views that getView shows or hides for each row.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			someView = inflater.inflate(R.layout.recharge_share_report_item,null);
			
			LinearLayout linearLayout = (LinearLayout)someView.findViewById(R.id.content);
			mViewHolder.headerLayout = (LinearLayout)someView.findViewById(R.id.header_layout);
			mViewHolder.header = (TextView)someView.findViewById(R.id.header);
			mViewHolder.description = (TextView)someView.findViewById(R.id.description);
			mViewHolder.rechargeBy = (TextView)someView.findViewById(R.id.rechargeBy);
			mViewHolder.time = (TextView)someView.findViewById(R.id.time);
			mViewHolder.date = (TextView)someView.findViewById(R.id.date);
			mViewHolder.amount = (TextView)someView.findViewById(R.id.amountView);
			mViewHolder.gateway = (TextView)someView.findViewById(R.id.gateway);
			someView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView
					.getTag();
		
			someView = convertView;
		}
		
		PaymentReportItem item = items.get(position);
		mViewHolder.description.setText(item.description);
		
		// The last slash-separated segment is dropped, so A/B/C becomes A/B; text with no slash is
		// shown whole.
		String des = item.description;
		if(des != null && des.length()>0){
			int index = -1;
			index = item.description.lastIndexOf("/");
			if(index != -1){
				des = item.description.substring(0, index);
				mViewHolder.description.setText(des);
				
			}
		}
		
		// A second segment is dropped unless the original description starts with PAYG: A/B/C ends
		// as A, while PAYG/B/C stays PAYG/B.
		if(des != null && des.length()>0 && !(item.description.startsWith("PAYG"))){
			int index1 = -1;
			index1 = des.lastIndexOf("/");
			if(index1 != -1){
				des = des.substring(0, index1);
				mViewHolder.description.setText(des);
			}
		}

		// amount is shown as stored, so 5 gives Amount: 5 USD.
		mViewHolder.amount.setText("Amount: "+item.amount+" USD");
		mViewHolder.rechargeBy.setText("Recharge By: null");
		// The date and time texts set here are replaced further down by the formatted day and
		// time.
		mViewHolder.date.setText(item.date);
		mViewHolder.time.setText(item.date);
		mViewHolder.gateway.setText(item.gateway);
		
		String date2string = item.date;
		String[] splited = date2string.split(" ");
		String date = item.date;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		// The whole date string is parsed, so it must be a plain decimal long with no spaces, or
		// parseLong throws NumberFormatException.
		calendar.setTimeInMillis(Long.parseLong(date));
		String formattedDate = formatter.format(calendar.getTime());
		Log.e("Report Adapter", "date"+""+date);
		Log.e("Report Adapter", "time"+""+date);
		Log.e("Report Adapter", "formattedDate:"+""+formattedDate);
		
		SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");	                                       

		String prevDate = date;
		String todstring = formatter1.format(new Date());
		if(date.equals(todstring)){
			prevDate = "Today";
		}else{
			String yesterdayDate = formatter1.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
			if(date.equals(yesterdayDate)){
				prevDate = "Yesterday";
			}
		}
		// The displayed day is the yyyy-MM-dd text before the first space of formattedDate.
		prevDate = formattedDate.substring(0,formattedDate.indexOf(" "));
		
		// The time comes first, so the text before the first space is the clock alone; 14:07:09 is
		// parsed back and shown as 2:07PM through h:mma.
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
		
		// The first row always gets a visible header with its own day, whichever branch matches.
		if(position == 0){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String todayDate = format.format(new Date());
			String yesterdayDate = format.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
			if(formattedDate.equals(todayDate))
			{
				mViewHolder.header.setText(formattedDate.substring(0,formattedDate.indexOf(" ")));
				mViewHolder.headerLayout.setVisibility(View.VISIBLE);
				mViewHolder.header.setVisibility(View.VISIBLE);
			}else if (formattedDate.equals(yesterdayDate)){
				mViewHolder.header.setText(formattedDate.substring(0,formattedDate.indexOf(" ")));
				mViewHolder.headerLayout.setVisibility(View.VISIBLE);
				mViewHolder.header.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.header.setText(formattedDate.substring(0,formattedDate.indexOf(" ")));
				mViewHolder.headerLayout.setVisibility(View.VISIBLE);
				mViewHolder.header.setVisibility(View.VISIBLE);
			}
		}
		
		// Other rows compare this item's day with the previous item's. Rows share a header only
		// when the days are equal.
		if(position != 0){
			// Only the previous item's date is cut at its first space before parsing, and both
			// sides are then reduced to their yyyy-MM-dd day for the comparison.
			String prevDateStr = items.get(position-1).date.split(" ")[0];
			String currentDateStr = items.get(position).date.split(" ")[0];
			Calendar calendar1 = Calendar.getInstance();                                      
			calendar1.setTimeInMillis(Long.parseLong(prevDateStr));
			String prevformattedDate = formatter.format(calendar1.getTime());
			Log.e("prevDate", ""+prevDateStr);
			Log.e("currentDate", ""+currentDateStr);
			if(formattedDate.substring(0,formattedDate.indexOf(" ")).equals(prevformattedDate.substring(0,prevformattedDate.indexOf(" ")))){
				mViewHolder.headerLayout.setVisibility(View.GONE);
			}else{
				// The header text is set again before showing, since a recycled row may still hold
				// another day's text.
				mViewHolder.header.setText(formattedDate.substring(0,formattedDate.indexOf(" ")));
				mViewHolder.headerLayout.setVisibility(View.VISIBLE);
			}
		}
		
		return someView;
  }

  /**
   * Per-row cache of every view getView fills, kept as the row's tag.
   */
  private final class ViewHolder
  {
    LinearLayout headerLayout;
    TextView header;
    TextView description;
    TextView rechargeBy;
    TextView date;
    TextView gateway;
    TextView time;
    TextView amount;
  }
}
