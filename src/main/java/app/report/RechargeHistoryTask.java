/*
 * Fetches a user's recharge history from the billing server in two plain-text GETs and adds
 * ReportItem rows to a list the caller supplies. The first reply gives a status and a nonce. With
 * the expected status, the nonce, user name and password are MD5-hashed and sent with a time
 * window. The <br/>-separated reply is parsed into amount and date items and sorted. The
 * WaitDialog is created and shown through posts to one handler and closed by posting
 * HistoryDismissTask. The callback gets 1 or 2 when the first or second request fails, 3 for an
 * unexpected status and 4 on success.
 */
package app.report;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public final class RechargeHistoryTask implements Runnable
{
	Handler handler;
	ArrayList<ReportItem> items;
	RechargeReportCallback callback;
	int listType;
	WaitDialog dialog;
	String userName;
	String password;
	
	/**
	 * Must run before run(): the dialog is assigned by the post queued here, ahead of run()'s show
	 * post on the same handler.
	 */
	public RechargeHistoryTask(final Context context,final Handler handler,final int listType,String userName,String password, final ArrayList<ReportItem> items, RechargeReportCallback callback)
	{
		this.items = items;
		this.callback = callback;
		this.userName = userName;
		this.password = password;
		
		this.handler = handler;
		this.listType = listType;
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				dialog = new WaitDialog(context);
			}
		});
	}

	@Override
	public final void run()
	{
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				dialog.show();
			}
		});
		
		// Connect and read each time out after ten seconds; a timeout lands in the catch blocks
		// and ends the task.
		final BasicHttpParams params = new BasicHttpParams();
		params.setIntParameter("http.connection.timeout", 10000);
		params.setIntParameter("http.socket.timeout", 10000);

	
		final String firstUrl = SIPProvider.getStunInfo().billingUrl.trim()+"api/rechargeHistoryAPI.jsp?user="+userName+"&nonce=";
		
		Log.e("Thread :71", "first Url = " + firstUrl);
		
		final HttpClient client = new DefaultHttpClient(params);
		
		final HttpGet firstReq = new HttpGet(firstUrl);

		String nonceResponse = "";
		try
		{
			final InputStream firstresponse = client.execute(firstReq).getEntity().getContent();
			
			final BufferedReader br = new BufferedReader(new InputStreamReader(firstresponse));
			
			String nonceStr; 
			
			// Lines are joined with no separator before the reply is split on commas.
			while ((nonceStr = br.readLine()) != null)
				nonceResponse += nonceStr;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// Code 1 means the nonce request failed; the dismiss is queued first.
			handler.post(new HistoryDismissTask(this));
			
			callback.onRequestStatus(1);
			
			return;
		}

		final String[] nonceTokens = nonceResponse.split(",");

		// Only digits survive, so a first token such as status=110 becomes 110.
		final String statusCode = nonceTokens[0].replaceAll("[^0-9]", "");
		
		
		// Any other status reports code 3 and then queues the dismiss.
		if (!statusCode.equals("110"))
		{
			callback.onRequestStatus(3);
			
			handler.post(new HistoryDismissTask(this));

			return;
		}
		else
		{
			String nonceString = nonceTokens[1];
			
			if (nonceString != null)
			{
				// The nonce is the text after the first '='; with no '=' indexOf is -1 and the
				// whole token is kept.
				int index = nonceString.indexOf("=");
				
				String nonceValue = nonceString.substring(index + 1);
				
				Log.e("Thread :101 ", "Nonce= " + nonceValue);
				
				
				// The digest input is nonce, then user name, then password, in that order.
				final String strToMD5 = nonceValue + userName + password;

				Log.e("http", "String to be md5 " + nonceValue + userName + "****");
				
				MessageDigest md = null;
				
				try
				{
					md = MessageDigest.getInstance("MD5");
					md.update(strToMD5.getBytes("UTF-8"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
								
				final byte[] digest = md.digest();
				
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < digest.length; ++i) {
				  // Each byte becomes two zero-padded hex digits: 0x0A | 0x100 is 10a, and
				  // substring(1,3) keeps 0a.
				  sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
				}
				
				final String password_MD5Hash = sb.toString();
				
				Log.e("Thread :104", "md5= " + password_MD5Hash);
				
				
				
				
				
				// Tell the format of input.
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				long milliSeconds = System.currentTimeMillis();
		          	          
		        String current_time = String.valueOf(milliSeconds);
		        
		        Log.e("current_time", "current_time" + current_time);

		          
		        String pre_time = null;
		          
		         try {
		        	
		        	 long milliSeconds1;
		          	// Date is a string which needs to convert into milli seconds from 1.1.1970 and that parsed string will be using date and also format we already defined.
		             
		            milliSeconds1 = sdf.parse("1971-01-01 06:00:00").getTime();
		             
		          	// Now print time in milli.
		            Log.e("pre_time", "Date in milli :: " + milliSeconds1);
		            
		             
		            pre_time = String.valueOf(milliSeconds1);
		             
		         } catch (ParseException e) {
		        	 e.printStackTrace();
		         }
		         
		         
	        	// fromTime is fixed; toTime and currentTime both take the single timestamp read
	        	// above.
	        	StringBuilder dateUrl = new StringBuilder();
				
	        	
		        dateUrl.append(SIPProvider.getStunInfo().billingUrl.trim());
		        
		        dateUrl.append("api/rechargeHistoryAPI.jsp?user=");
		        dateUrl.append(userName);
		        dateUrl.append("&password=");
		        dateUrl.append(password_MD5Hash);
		        dateUrl.append("&nonce=");
		        dateUrl.append(nonceValue);
		        dateUrl.append("&fromTime=1510704000000");
		        dateUrl.append("&toTime=");
		        dateUrl.append(current_time);
		        dateUrl.append("&currentTime=");
		        dateUrl.append(current_time);
		         
		        
	        	String finalurl = dateUrl.toString();
	        	
	        	Log.e("Thread :109", "second url is "+ finalurl);
				
				final HttpGet getVariables = new HttpGet(finalurl);
				
				String historyResponse = "";
				try
				{
					final InputStream getVarResponse = client.execute(getVariables).getEntity().getContent();
					final BufferedReader br= new BufferedReader(new InputStreamReader(getVarResponse));
					
					String getVarString; 
					
					while ((getVarString = br.readLine()) != null)
						historyResponse += getVarString;
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					
					// Code 2 means the history request failed after the nonce step; nothing is
					// added to the list.
					handler.post(new HistoryDismissTask(this));
					
					callback.onRequestStatus(2);
					
					return;
				}
			
		        Log.e("Thread :", "second response is" + historyResponse);
		
				final int listType = this.listType;
				final ArrayList<ReportItem> items = this.items;
				
				
				// No status is checked in this reply: segment 0 is skipped and every later segment
				// is read as a record.
				final String[] words = historyResponse.split("<br/>");
				
				final ArrayList<String> amount_array = new ArrayList<String>();
				final ArrayList<String> time_array = new ArrayList<String>();
				
				Log.i("tavrin", "--------> storing values for listType = " + listType);
				
				for (int i = 1; i < words.length; ++i)
				{
					final ReportItem item = new ReportItem();
					
					Log.e("ReportObject", " data:" + words[i]);
					
					// Each record needs at least two comma-separated fields, amount first and date
					// second; the item keeps them untrimmed.
					final String[] values = words[i].split(",");
					
					Log.e("valuesReceived", "" + values);
					
					item.date = values[1];
					item.amount = values[0];
					
					items.add(item);
			
					
					final String amount = values[0].trim();
					final String time = values[1].trim();
	
					// These lists feed only the log loop below, which prints every record so far
					// on each pass.
					amount_array.add(amount);
					time_array.add(time);
					
								
					try
					{
						for (int _i = 0; _i < amount_array.size(); _i++)
						{
							Log.e("amount",":" + amount_array.get(_i));
							Log.e("time",":" + time_array.get(_i));		
						} 
							
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
				}
				
				Log.e("list size", "" + items.size());
				// Newest first, now that the list holds the reply.
				Collections.sort(items, new ReportItem());
				
				// Success path: the dismiss is queued, then code 4 is sent from this worker
				// thread.
				handler.post(new HistoryDismissTask(this));
				
				callback.onRequestStatus(4);
			}
			else
			{
				callback.onRequestStatus(3);
				
				handler.post(new HistoryDismissTask(this));
			}
		}
	}
}
