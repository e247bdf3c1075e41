/*
 * Transparent full-screen activity that opens the URL passed in its intent with ACTION_VIEW. When
 * the user comes back from that link, seen as a pause followed by a resume, it queues an
 * incentivized-only reward check and finishes. If opening the URL throws, it logs the error and
 * finishes at once.
 */
package com.veldetix.sdk.reward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class AFRewardActivity extends Activity {
	
	/**
	 * Set on pause so that only a later resume counts as a return from the link, not the first
	 * resume after onCreate.
	 */
	private boolean isPaaused = false;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
         
        String clickUrl = getIntent().getStringExtra(AFRewardManager.REWARD_CLICK_URL_BUNDLE_KEY);
        if( clickUrl != null ){
        	try{
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
        	}
        	catch(Exception e){
        		Log.w("Nudge", e.getMessage());
        		finish();
        	}
        }
        
    }
	
	@Override
	public void onPause() {
		super.onPause();
		isPaaused = true;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		 // Returning from the opened link: check rewards and close this activity
		 if(isPaaused == true){
			 isPaaused = false;
			 // The false argument runs the check on the background pool, so finish() is not
			 // blocked.
			 AFRewardManager.checkRewardItems(this.getApplicationContext(), false, true);
			 finish();
		 }
		 
	}
}
