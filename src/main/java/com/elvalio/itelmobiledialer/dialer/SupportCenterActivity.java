/*
 * Shows the support center, whose call and chat icons ask the dialer to start a call or an instant
 * message to the support extension from the SIP provider's STUN info. Both icons send a local
 * broadcast on the dialerguiintent action, carrying the extension under startcall or startims,
 * rather than dialling directly. The back and home buttons leave the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class SupportCenterActivity extends Activity 
{
	public static final int defaultCode=0;

	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_support_center);
		((ImageView)findViewById(R.id.support_call)).setOnClickListener( new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The extension is read on each tap, not at creation, so it reflects the STUN info
				// at that moment.
				String supportExtension = SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString();
				Intent guiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				guiIntent.putExtra("startcall", supportExtension);
				LocalBroadcastManager.getInstance(SupportCenterActivity.this).sendBroadcast(guiIntent);
			}
		});
		((ImageView)findViewById(R.id.support_chat)).setOnClickListener( new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				String supportExtension = SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString();
				Intent guiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				guiIntent.putExtra("startims", supportExtension);
				LocalBroadcastManager.getInstance(SupportCenterActivity.this).sendBroadcast(guiIntent);
			}
		});
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.home).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends switch_to_home to RootActivity and then finishes, so this screen leaves
				// the back stack.
				Intent intent = new Intent(SupportCenterActivity.this, RootActivity.class);
				intent.putExtra("switch_to_home", "switch_to_home");
				startActivity(intent);
				finish();
			}
		});
	}
}
