/*
 * Retry button handler: it starts a fresh ServiziActivity and finishes the retry screen, which
 * removes that screen from the back stack.
 */
package it.telrelio.mobile.servizionline.activity;

import android.content.Intent;
import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final RetryConnection activity;
	
	RetryClickListener(RetryConnection activity){
		this.activity= activity;
	}
	
	 @Override
	 public void onClick(View view) {	    	

    	// ServiziActivity.onResume reads and clears this flag, then loads appUrl once more.
    	ServiziActivity.reloadOnResume=true;
    	
    	// relaunch the servizi activity
    	Intent toServiziActivity = new Intent(activity, ServiziActivity.class);
		activity.startActivity(toServiziActivity);//call the ServiziActivity
	 	activity.finish();		
    }
}
