/*
 * Fetches a user's package history from the billing server in two HTTP GETs and adds
 * PackageReportItem rows to a list the caller supplies. The first request gets a status and a
 * nonce. The nonce, user name and password are MD5-hashed into the second request, whose
 * <br/>-separated reply is parsed, appended and sorted. The constructor and run() post to the same
 * handler, so the WaitDialog is built before it is shown, and every exit posts a dismiss. The
 * callback gets one code: 1 if the first request failed, 2 if the second failed, 3 for a bad
 * status and 4 for success.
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

public final class PackageHistoryTask implements Runnable
{
	Handler handler;
	/**
	 * Caller's list; results are appended to it, and nothing in this class clears it, so earlier
	 * contents stay.
	 */
	ArrayList<PackageReportItem> items;
	RechargeReportCallback callback;
	int listType;
	/**
	 * Assigned only inside a handler post, so it is touched only on the handler's thread.
	 */
	WaitDialog dialog;
	String userName;
	String password;
	
	/**
	 * Must run before run(): the dialog is assigned by the post queued here, and run() relies on
	 * that post reaching the handler ahead of its own show post.
	 */
	public PackageHistoryTask(final Context context,final Handler handler,final int listType,String userName,String password, final ArrayList<PackageReportItem> items, RechargeReportCallback callback)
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
		
		// Connect and read each wait at most ten seconds; a timeout surfaces as an exception in
		// the catch blocks below and ends the task.
		final BasicHttpParams params = new BasicHttpParams();
		params.setIntParameter("http.connection.timeout", 10000);
		params.setIntParameter("http.socket.timeout", 10000);
		
		// The first request carries an empty nonce; its reply is read as a status token, a comma,
		// then a nonce token.
		final String firstUrl = SIPProvider.getStunInfo().billingUrl.trim() +"api/packageHistoryAPI.jsp?user="+userName+"&nonce=";
		
		Log.e("Thread :71", "first Url (pkg)= " + firstUrl);
		
		final HttpClient client = new DefaultHttpClient(params);
		
		final HttpGet firstReq = new HttpGet(firstUrl);

		String nonceResponse = "";
		try
		{
			final InputStream firstresponse = client.execute(firstReq).getEntity().getContent();
			
			final BufferedReader br = new BufferedReader(new InputStreamReader(firstresponse));
			
			String nonceStr; 
			
			// Lines are joined with no separator, so a multi-line reply becomes one string.
			while ((nonceStr = br.readLine()) != null)
				nonceResponse += nonceStr;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			dismissDialog();
			
			// Code 1 means the nonce request itself failed; the dismiss is queued first.
			callback.onRequestStatus(1);
			
			return;
		}

		final String[] nonceTokens = nonceResponse.split(",");

		// Only the digits of the first token are kept, so a token such as status=106 becomes 106.
		final String statusCode = nonceTokens[0].replaceAll("[^0-9]", "");
		
		
		// Any other status ends the task with code 3, reported before the dismiss is queued.
		if (!statusCode.equals("106"))
		{
			callback.onRequestStatus(3);
			
			dismissDialog();

			return;
		}
		else
		{
			String nonceString = nonceTokens[1];
			
			if (nonceString != null)
			{
				// Everything after the first '=' is the nonce, e.g. nonce=ab12 gives ab12; with no
				// '=' indexOf returns -1 and the whole token is kept.
				int index = nonceString.indexOf("=");
				
				String nonceValue = nonceString.substring(index + 1);
				
				Log.e("Thread :101(pkg) ", "Nonce= " + nonceValue);
				
				// The digest input is nonce, then user name, then password; changing this order
				// changes the hash sent below.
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
				  // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the low two, so
				  // each byte becomes exactly two zero-padded digits: 0x0A gives 10a, then 0a.
				  sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
				}
				
				final String password_MD5Hash = sb.toString();
				
				Log.e("Thread :104(pkg)", "md5= " + password_MD5Hash);
				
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
		         
		         
		         // The second URL repeats the user and nonce and adds the hash and a time window;
		         // to_time and current_time both take the single timestamp read above.
		         StringBuilder dateUrl1 = new StringBuilder();
				
		         dateUrl1.append(SIPProvider.getStunInfo().billingUrl.trim());
		        
		         dateUrl1.append("api/packageHistoryAPI.jsp?user=");
		         dateUrl1.append(userName);
		         dateUrl1.append("&password=");
		         dateUrl1.append(password_MD5Hash);
		         dateUrl1.append("&nonce=");
		         dateUrl1.append(nonceValue);
		         dateUrl1.append("&from_time=1452169501000");
		         dateUrl1.append("&to_time=");
		         dateUrl1.append(current_time);
		         dateUrl1.append("&current_time=");
		         dateUrl1.append(current_time);
		         
		         
		         String finalurl1 = dateUrl1.toString();
				
				Log.e("Thread :109", "second url is(pkg) "+ finalurl1);
				
				final HttpGet getVariables = new HttpGet(finalurl1);
				
				// get package list *** 2nd URL
				
				String finStr = "";
								
				try
				{
					// The same client is reused, so the second request has the same ten-second
					// limits.
					final InputStream getVarResponse = client.execute(getVariables).getEntity().getContent();
					
					final BufferedReader br1 = new BufferedReader(new InputStreamReader(getVarResponse));
					
					String finalStr; 
					
					while ((finalStr = br1.readLine()) != null)
						finStr += finalStr;
					
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					
					dismissDialog();
					
					// Code 2 means the history request failed after the nonce step succeeded.
					callback.onRequestStatus(2);
					
					return;
				}
			
		        Log.e("Thread :", "second response is" + finStr);
		
				final int listType = this.listType;
				final ArrayList<PackageReportItem> items = this.items;
				
				
				// Segment 0 holds the status, segment 1 is skipped, and records start at segment
				// 2.
				final String[] words = finStr.split("<br/>");
				
				
				
				// A body with no "status=" in its first segment counts as a failed status.
				final String[] statusPair = words[0].split("=");
				final String status = statusPair.length > 1 ? statusPair[1] : "";
				
				boolean x = false;
				
				final ArrayList<String> pkgName = new ArrayList<String>();
				final ArrayList<String> groupName = new ArrayList<String>();
				final ArrayList<String> pkgMins = new ArrayList<String>();
				final ArrayList<String> pkgTime = new ArrayList<String>();
				
				Log.i("tavrin", "--------> storing values for listType = " + listType);
				
				// Records are parsed only for status 0; any other value reports code 3.
				if (status.equals("0"))
				{
				
					for ( int i = 2 ; i < words.length; ++i)
					{
						final PackageReportItem item = new PackageReportItem();
						
						Log.e("ReportObjectPackage", " data:" + words[i]);
						
						// Each record needs at least seven comma-separated fields, since indexes
						// 0, 2, 5 and 6 are read.
						final String[] values = words[i].split(",");
						
						// The item stores the raw fields 0, 2, 5 and 6; the trimmed copies below
						// feed only the logging lists.
						item.description = values[0];
						item.rechargedBy = values[2];
						item.minutes = values[5];
						item.date = values[6];
						
						items.add(item);
				
						
						final String minutes = values[0].trim();
						final String name = values[2].trim();
						final String date = values[5].trim();
						final String cost = values[6].trim();
			
						pkgName.add(minutes);
						groupName.add(name);
						pkgMins.add(date);
						pkgTime.add(cost);
						
						
						
						try
						{
							for (int _i = 1; _i < pkgName.size(); _i++)
							{
								Log.e("pkgName",":" + pkgName.get(_i));
								Log.e("groupName:",":" + groupName.get(_i));
								Log.e("pkgMins",":" + pkgMins.get(_i));
								Log.e("pkgTime:",":" + pkgTime.get(_i));
								 
							}
								
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					
					Log.e("list size", items.size()+"");
					// Newest first, now that the list holds the reply.
					Collections.sort(items, new PackageReportItem());
					x = true;
				}
				else
				{
					x = false;
				}				
				
				// x is true only after records were parsed; false reports code 3 and true reports
				// code 4, each after the dismiss is queued.
				if(x == false)
				{
					dismissDialog();
					
					callback.onRequestStatus(3);
				}
				else
				{
					dismissDialog();
					
					callback.onRequestStatus(4);
				}
			}
			else
			{
				callback.onRequestStatus(3);
				
				dismissDialog();
			}
		}
	}
	
	/**
	 * Posting keeps dismiss on the handler's thread, where the dialog was created; it returns at
	 * once, so the callback may be told before the dialog closes.
	 */
	public final void dismissDialog()
	{
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				dialog.dismiss();
			}
		});
	}
}
