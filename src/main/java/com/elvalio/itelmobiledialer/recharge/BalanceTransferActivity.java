/*
 * Lets the user send part of their balance to another number. The number is typed, taken from a
 * system contact pick (request code 1) or from SubscribedContactsPickerActivity (request code
 * 1001). onClick checks the inputs and hands them to RechargeHelper.startBalanceTransfer along
 * with the stored username and the billing URL. The username is read from the "MobileDialer"
 * preferences in onCreate, so onClick depends on onCreate having run.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;

import java.util.ArrayList;

public class BalanceTransferActivity extends Activity {

	EditText mobileNumberField, amountField, passwordField;
	/**
	 * Built when the activity object is constructed, before onCreate, from the trimmed billing URL
	 * from SIPProvider plus the fund API path and a trailing "?".
	 */
	private String fundUrl = SIPProvider.getStunInfo().billingUrl.trim() + "api/addFundAPI.jsp?";
	private String userName ;

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		switch (reqCode) {
        case (1) : 
            if (resultCode == Activity.RESULT_OK) {  
                Uri contactData = data.getData();
                // For a system contact pick, the returned URI points at one contact, and its
                // HAS_PHONE_NUMBER and _ID columns are read from the first row.
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                c.moveToFirst();  
                String hasNumber = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                
                
                String num = "";
                if (hasNumber.equals("1")) {
                    Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,null, null);
                    // Each row overwrites num, so the contact's last phone number is the one kept.
                    while (numbers.moveToNext()) {
                         num = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    	 // Strips dashes, parentheses and spaces, so "(017) 12-345 678" becomes
                    	 // "01712345678".
                    	 num = num.replaceAll("[-() ]", "");
                    }
                    
                    numbers.close();
                    // A number without the 880 country code gets "88" in front, so "01712345678"
                    // becomes "8801712345678", while one starting with +880 or 880 is used as is.
                    if (num.startsWith("+880") || num.startsWith("880")) {
						mobileNumberField.setText(num);
					} else {
						mobileNumberField.setText("88" + num);
					}
                    
                }
                else 
                {
                	Toast.makeText(getApplicationContext(), "This contact has no phone number", Toast.LENGTH_LONG).show();
                }
                c.close();
                }
            break;
            
        case (1001) :
       	 if(resultCode==RESULT_OK) {
            	 // For a result from SubscribedContactsPickerActivity, exactly one selected number
            	 // is accepted and written without the prefix handling used for contact picks.
            	 ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
             	 String groupname = data.getStringExtra("groupname");
             	 
             	 Log.d("MobileDialer","Selected numbers "+numbers);
             	
             	 if(numbers.size()==1)
             	 {
             		mobileNumberField.setText(numbers.get(0)); 
             	 }
           	     else
           	     {
           	    	Toast.makeText(getApplicationContext(), "Please select only one number", Toast.LENGTH_LONG).show();
           	     }
       	 } else if (resultCode==RESULT_CANCELED) {
       		 Toast.makeText(this, R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
       		 }
       	 break;

           
		}
		
	}

	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.button_phonebook) {
			Intent intent = new Intent(this, SubscribedContactsPickerActivity.class);
			intent.putExtra("showgroupname", true);
			startActivityForResult(intent, 1001);
		} else if (id == R.id.confirm) {
			String mobileNumberValue = mobileNumberField.getText().toString();
			String amountValue = amountField.getText().toString();
			String passwordValue = passwordField.getText().toString();
			String subscribedNumber = this.getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
			Log.e("subscribed_num",""+subscribedNumber);
			
			// The checks run in order, and the first failure shows a toast and returns without a
			// transfer.
			if (mobileNumberValue.length() == 0 || amountValue.length() == 0 || passwordValue.length() == 0) {
				Toast.makeText(this, "Please fill out all the information needed", Toast.LENGTH_LONG).show();
				return;
			}
			
			// A leading "+" is dropped before the self-transfer check, so "+8801…" matches a
			// stored "8801…".
			if (mobileNumberValue.startsWith("+")) {
				mobileNumberValue = mobileNumberValue.substring(1);
			}
			
			// Only the exact text "0" is rejected here, and other amounts are passed on as typed.
			if(amountValue.equalsIgnoreCase("0"))
			{
				Toast.makeText(this, "Amount must be greater than 0", Toast.LENGTH_LONG).show();
				return;
			}
			
			if(mobileNumberValue.equals(subscribedNumber))
			{
				Toast.makeText(this, "You cannot transfer balance to your own number.", Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				RechargeHelper rechargeHelper = new RechargeHelper(this);
				// The sender is userName, not the subscribedNumber read above; both come from the
				// same "username" preference, so they match unless it changed after onCreate.
				rechargeHelper.startBalanceTransfer(fundUrl, userName, passwordValue, mobileNumberValue, amountValue);
				// The fields are cleared as soon as startBalanceTransfer returns.
				mobileNumberField.setText("");
				amountField.setText("");
				passwordField.setText("");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_balance_transfer_amount_selection);
		
		userName = getApplicationContext().getSharedPreferences("MobileDialer", 0).getString("username", "");
		Log.e("mUserName",""+ userName);

		mobileNumberField = (EditText) findViewById(R.id.mobile_number);
		amountField = (EditText) findViewById(R.id.topup_amount);
		passwordField = (EditText) findViewById(R.id.pass);
		
		
		// The same Roboto font from assets is applied to all three input fields.
		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		mobileNumberField.setTypeface(mFont);
		amountField.setTypeface(mFont);
		passwordField.setTypeface(mFont);

		final Handler handler = new Handler();

	}

	public void backPressed(View v) {
		finish();
	}

}
