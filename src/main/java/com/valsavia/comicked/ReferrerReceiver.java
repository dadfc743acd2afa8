/*
 * Receives the install referrer broadcast and stores its "referrer" extra in the app's private
 * shared preferences.
 */
package com.valsavia.comicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {
	public static final String TAG = "ReferrerReceiver";
	
	@Override
    public void onReceive(Context context, Intent intent) {
	    String referrer = intent.getStringExtra("referrer");
	    Log.i(TAG, "Received the install referrer: " + referrer);
	    
	    // Cache it in the shared preferences
	    if (referrer != null) {
	    	SharedPreferences settings = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString(Constants.INSTALL_REFERRER, referrer);
	    	// commit writes synchronously before onReceive returns.
	    	editor.commit();
	    }
    }
}
