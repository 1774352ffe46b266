/*
 * Shows a text dump of the per-interface traffic counters held by a NetCounterModel taken from the
 * application's netcounterApp. On resume it sets update policy 1, starts the service and registers
 * as model and operation listener. On pause it sets policy 0, calls startService again and
 * unregisters. Each modelChanged rebuilds the whole text and hands it to the UI thread.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.Counter;
import net.welnebex.android.netcounter.model.IModel;
import net.welnebex.android.netcounter.model.IModelListener;
import net.welnebex.android.netcounter.model.IOperation;
import net.welnebex.android.netcounter.model.Interface;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.ui.embee_pay.R;

public class MainActivity extends Activity
							implements 
								IModelListener, 
								IOperation {
	private NetCounterApplication mApp;
	/**
	 * Taken from the application adapter in onCreate and used by every lifecycle and listener
	 * method.
	 */
	private NetCounterModel mModel  = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        setContentView ( R.layout.netcounter_demo );
        
        // The cast requires the application class to be WelneBex.
        mApp = ((WelneBex)getApplication()).netcounterApp;
		mModel = mApp.getAdapter(NetCounterModel.class);
    }
    
	@Override
	public void modelLoaded(IModel object) {
	}
	
    @Override
	protected void onPause () {
		super.onPause ();
		
		// The policy is switched before startService, so the service starts with the paused
		// setting.
		NetCounterApplication.setUpdatePolicy(0);
		mApp.startService();
		// Unregistering here stops modelChanged from writing to this screen while it is paused.
		mModel.removeModelListener(this);
		mModel.removeOperationListener(this);
	}
	
    @Override
	protected void onResume () {
		super.onResume ();
		
		NetCounterApplication.setUpdatePolicy(1);
		mApp.startService();
		mModel.addModelListener(this);
		mModel.addOperationListener(this);
	}
	
	@Override
	public void operationEnded() {
	}

	@Override
	public void operationStarted() {
	}
	
	@Override
	public void modelChanged(IModel object) {
		List<Interface> intrs = mModel.getInterfaces();
		String msg = "";
		for ( Interface intr : intrs ) {
			// One heading line per interface, followed by one line per counter.
			msg += intr.getPrettyName() + "\n";
			
			for ( Counter counter : intr.getCounters() ) {
				// Element 0 of getBytesAsString is printed as Tx and element 1 as Rx, giving lines
				// such as "---- <type> Tx=<a>, Rx=<b>".
				msg += String.format("---- %s Tx=%s, Rx=%s \n", counter.getTypeAsString(), counter.getBytesAsString()[0], counter.getBytesAsString()[1]);
			}
		}
		
		// A final copy is needed so the anonymous Runnable can capture the text.
		final String msg2 = msg;
        // The TextView is updated through runOnUiThread, whichever thread delivered the change.
        runOnUiThread(new Runnable() {
			public void run() {
				TextView txtDetail = (TextView)findViewById(R.id.txtDetail);
				txtDetail.setText(msg2);
			}
		});
	}
}
