/*
 * Receives a broadcast and launches SwapperActivity, which turns the saved swap file on when swap
 * is enabled.
 */
package org.solvelio.swapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SwapperAutoStarter extends BroadcastReceiver {
	
	static final String TAG = "SwapperServiceAutoStarter";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Start Swapper Service");
    	    
        Intent actIntent = new Intent(context, SwapperActivity.class);
        // A receiver's context is not an activity, so the launch needs a new task.
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(actIntent);

        
    }
}
