/*
 * Handles connectivity broadcasts. When the intent's no-connectivity extra is false or absent, it
 * creates a SubmitResponseInQue task with a null second argument and executes it, unless isStarted
 * reports that one is already started.
 */
package net.welnebex.android.broadcastrecievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.welnebex.android.service.SubmitResponseInQue;

public class ConnectivityChanged extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		
	    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	    if (!noConnectivity)
	    {
	    	if (!SubmitResponseInQue.isStarted()){		    		
		    		SubmitResponseInQue queTask = new SubmitResponseInQue(context, null);
		    		queTask.execute();		    		
		    }		    	
	    }
		
	}

	
}
